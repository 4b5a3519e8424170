package com.velledex.cacheengine.preference;

import com.velledex.core.SettingsStore;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Dagger members injector that sets the settings field from its provider on each injection.
 */
public final class DnsPreferenceMembersInjector implements MembersInjector<DnsPreference> {
    private Provider<SettingsStore> settings;

    @Override
    public void injectMembers(DnsPreference instance) {
        injectDnsField(instance, this.settings.get());
    }

    public static void injectDnsField(DnsPreference instance, SettingsStore preferences) {
        instance.settings = preferences;
    }
}
