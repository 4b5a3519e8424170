/*
 * Dagger members injector that sets a VersionDialogPreference's preferencesManager from its
 * provider. injectMembers fetches a value on each call and delegates to the static helper, which
 * can also be called directly.
 */
package com.velledex.cacheengine.preference;

import com.velledex.common.storage.base.StorageManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class VersionDialogPreferenceMembersInjector implements MembersInjector<VersionDialogPreference> {
    private Provider<StorageManager> preferencesManager;

    @Override
    public void injectMembers(VersionDialogPreference instance) {
        injectPreferencesManager(instance, this.preferencesManager.get());
    }

    public static void injectPreferencesManager(VersionDialogPreference instance, StorageManager preferencesManager2) {
        instance.preferencesManager = preferencesManager2;
    }
}
