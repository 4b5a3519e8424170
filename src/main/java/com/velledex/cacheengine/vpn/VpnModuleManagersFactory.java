/*
 * Dagger factory for the ManagerHolder binding, repeating VpnModule.provideManagers inline. get
 * returns an anonymous holder that owns a VpnServiceManager, a SoftwareUpdateManager and a
 * SecureWifiHeadsUpNotificationBroadcastReceiver.
 */
package com.velledex.cacheengine.vpn;

import com.velledex.cacheengine.app.wifisecurity.SecureWifiHeadsUpNotificationBroadcastReceiver;
import com.velledex.cacheengine.manager.ManagerHolder;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.cacheengine.manager.SoftwareUpdateManager;
import com.velledex.cacheengine.wifisecurity.BaseSecureWifiHeadsUpNotificationBroadcastReceiver;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class VpnModuleManagersFactory implements Factory<ManagerHolder> {
    private final VpnModule module;

    private VpnModuleManagersFactory(VpnModule vpnModule) {
        this.module = vpnModule;
    }

    @Override
    public final ManagerHolder get() {
        final VpnModule vpnModule = this.module;
        // Each get call makes a fresh holder, and its field initializers create the three managers
        // at that moment. The factory caches nothing, so two calls yield two independent sets of
        // managers.
        return (ManagerHolder) Preconditions.checkNotNull(new ManagerHolder() {
            private final VpnModule enclosingModule = vpnModule;
            private ServiceManager serviceManager = new VpnServiceManager();
            private SoftwareUpdateManager updateManager = new SoftwareUpdateManager();
            private BaseSecureWifiHeadsUpNotificationBroadcastReceiver wifiReceiver = new SecureWifiHeadsUpNotificationBroadcastReceiver();

            // Each getter returns the holder's own field, so repeated calls on one holder give the
            // same object.
            @Override
            public final ServiceManager getServiceManager() {
                return this.serviceManager;
            }

            @Override
            public final SoftwareUpdateManager getSoftwareUpdateManager() {
                return this.updateManager;
            }

            @Override
            public final BaseSecureWifiHeadsUpNotificationBroadcastReceiver getWifiReceiver() {
                return this.wifiReceiver;
            }
        }, "Cannot return null from a non-@Nullable @Provides method");
    }

    public static VpnModuleManagersFactory create(VpnModule vpnModule) {
        return new VpnModuleManagersFactory(vpnModule);
    }
}
