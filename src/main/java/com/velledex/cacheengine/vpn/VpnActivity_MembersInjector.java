package com.velledex.cacheengine.vpn;

import com.velledex.core.Preferences;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Fills the @Inject fields of VpnActivity.
 */
public final class VpnActivity_MembersInjector implements MembersInjector<VpnActivity> {
    private final Provider<Preferences> moboSharedPrefsProvider;

    /**
     * Private; instances are made only through create().
     */
    private VpnActivity_MembersInjector(Provider<Preferences> moboSharedPrefsProvider) {
        this.moboSharedPrefsProvider = moboSharedPrefsProvider;
    }

    public static MembersInjector<VpnActivity> create(Provider<Preferences> moboSharedPrefsProvider) {
        return new VpnActivity_MembersInjector(moboSharedPrefsProvider);
    }

    @Override
    public void injectMembers(VpnActivity instance) {
        // Takes one Preferences from the provider on each injection. The field is written
        // directly, so it must be visible from this package.
        injectMoboSharedPrefs(instance, moboSharedPrefsProvider.get());
    }

    public static void injectMoboSharedPrefs(VpnActivity instance, Preferences moboSharedPrefs) {
        instance.moboSharedPrefs = moboSharedPrefs;
    }
}
