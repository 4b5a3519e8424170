package com.velledex.cacheengine.vpn;

import android.app.Activity;
import android.content.Intent;

import com.velledex.cacheengine.manager.ServiceManagerDelegate;
import com.velledex.cacheengine.manager.ServiceStateChecker;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.core.ServiceState2;
import com.velledex.util.ServiceStarter;

/**
 * VPN checks the VPN screens run when they resume.
 */
final class VpnChecks {

    /**
     * Static helpers only; never instantiated.
     */
    private VpnChecks() {
    }

    /**
     * True when the user has given the VPN consent, so the VPN can start without a prompt.
     */
    static boolean canStartVpn(Activity activity, ServiceManagerDelegate serviceManagerState, Preferences prefs) {
        // Only the consent decides the result; it is false as well when another app's VPN is in
        // the way.
        return VpnCacheManager.isVpnPrepared(activity, serviceManagerState);
    }

    /**
     * Starts the VPN service again when it is enabled and consented to but not running.
     */
    static void ensureVpnRunning(Activity activity, ServiceManagerDelegate serviceManagerState, Preferences prefs,
            ServiceStateChecker platformRestrictions, NetworkProbe clientContext) {
        // Any state other than STARTED, starting ones included, leads to a start request. The
        // consent check comes last, so prepareVpn runs only when the first two pass.
        if (prefs.getBoolean(PreferenceKey.ENABLED)
                && serviceManagerState.getState() != ServiceState2.STARTED
                && canStartVpn(activity, serviceManagerState, prefs)) {
            ServiceStarter.startServiceCompat(activity, new Intent(activity, clientContext.getLoaderClass()),
                    platformRestrictions);
        }
    }
}
