/*
 * Dagger members injector for SimpleDataSaversPreferenceFragment. injectMembers casts the instance
 * and fills moboSharedPrefs and dataSaverSettings from their two providers, and each static setter
 * assigns one of those fields directly.
 */
package com.velledex.cacheengine.app.datasaver;

import com.velledex.cacheengine.NetworkSettingsManager;
import com.velledex.core.Preferences;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SimpleDataSaversPreferenceFragmentMembersInjector implements MembersInjector {
    @Override
    public final void injectMembers(Object instance) {
        // Any instance of another type makes this cast throw ClassCastException.
        SimpleDataSaversPreferenceFragment mObject = (SimpleDataSaversPreferenceFragment) instance;
        mObject.moboSharedPrefs = moboSharedPrefsProvider.get();
        mObject.dataSaverSettings = dataSaverSettingsProvider.get();
    }

    /**
     * Assigns the field with no provider involved.
     */
    public static void setMoboSharedPrefs(SimpleDataSaversPreferenceFragment instance, Preferences moboSharedPrefs) {
        instance.moboSharedPrefs = moboSharedPrefs;
    }

    public static void setDataSaverSettings(SimpleDataSaversPreferenceFragment instance, NetworkSettingsManager dataSaverSettings) {
        instance.dataSaverSettings = dataSaverSettings;
    }
    private Provider<Preferences> moboSharedPrefsProvider;
    private Provider<NetworkSettingsManager> dataSaverSettingsProvider;
}
