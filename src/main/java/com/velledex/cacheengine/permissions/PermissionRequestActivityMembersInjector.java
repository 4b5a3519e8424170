/*
 * Dagger members injector for PermissionRequestActivity's preferences field. injectMembers takes a
 * value from the provider on each call; injectPreferences assigns a given instance directly.
 */
package com.velledex.cacheengine.permissions;

import com.velledex.core.Preferences;

import dagger.MembersInjector;

import javax.inject.Provider;

public 
final class PermissionRequestActivityMembersInjector implements MembersInjector<PermissionRequestActivity> {
    private  Provider<Preferences> preferencesProvider;

    public PermissionRequestActivityMembersInjector(Provider<Preferences> preferencesProvider) {
        this.preferencesProvider = preferencesProvider;
    }

    public static MembersInjector<PermissionRequestActivity> create(Provider<Preferences> preferencesProvider) {
        return new PermissionRequestActivityMembersInjector(preferencesProvider);
    }

    public void injectMembers(PermissionRequestActivity instance) {
        instance.preferences = this.preferencesProvider.get();
    }

    public static void injectPreferences(PermissionRequestActivity instance, Preferences preferences) {
        instance.preferences = preferences;
    }
}
