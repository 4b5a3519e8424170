/*
 * Dagger members injector for VpnPromptActivity that writes three fields directly: the
 * preferences, the NetworkProbe and the ServiceManagerDelegate. injectMembers fills all three from
 * its providers, reading each once per call. Each static helper sets one field from a value
 * already in hand.
 */
package com.velledex.cacheengine.vpn;

import com.velledex.cacheengine.manager.ServiceManagerDelegate;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.core.Preferences;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class VpnPromptActivity_MembersInjector implements MembersInjector<VpnPromptActivity> {
    private Provider<Preferences> prefsProvider;
    private Provider<NetworkProbe> clientContextProvider;
    private Provider<ServiceManagerDelegate> serviceManagerStateProvider;

    @Override
    public final void injectMembers(VpnPromptActivity vpnPromptActivity) {
        // Direct assignment works only because these activity fields are not private and the
        // injector shares their package.
        vpnPromptActivity.moboSharedPrefs = this.prefsProvider.get();
        vpnPromptActivity.clientContext = this.clientContextProvider.get();
        vpnPromptActivity.serviceManagerState = this.serviceManagerStateProvider.get();
    }

    public static void injectMoboSharedPrefs(VpnPromptActivity vpnPromptActivity, Preferences preferences) {
        vpnPromptActivity.moboSharedPrefs = preferences;
    }

    public static void injectClientContext(VpnPromptActivity vpnPromptActivity, NetworkProbe networkProbe) {
        vpnPromptActivity.clientContext = networkProbe;
    }

    public static void injectServiceManagerState(VpnPromptActivity vpnPromptActivity, ServiceManagerDelegate serviceManagerDelegate) {
        vpnPromptActivity.serviceManagerState = serviceManagerDelegate;
    }
}
