/*
 * Dagger members injector that fills the activity's preferences field. injectMembers takes a value
 * from the provider on each call; injectPreferences assigns a given instance directly, bypassing
 * the provider.
 */
package com.velledex.cacheengine.permissions;

import com.velledex.core.Preferences;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class GpsSettingsPromptActivityMembersInjector implements MembersInjector<GpsSettingsPromptActivity> {

    private Provider<Preferences> preferencesProvider;

    public GpsSettingsPromptActivityMembersInjector(Provider<Preferences> preferencesProvider) {
        this.preferencesProvider = preferencesProvider;
    }

    public static MembersInjector<GpsSettingsPromptActivity> create(Provider<Preferences> preferencesProvider) {
        return new GpsSettingsPromptActivityMembersInjector(preferencesProvider);
    }

    @Override
    public final void injectMembers(GpsSettingsPromptActivity instance) {
        instance.preferences = this.preferencesProvider.get();
    }

    public static void injectPreferences(GpsSettingsPromptActivity instance, Preferences preferences) {
        instance.preferences = preferences;
    }
}
