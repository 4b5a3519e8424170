package com.velledex.cacheengine.vpn;

import android.content.Context;

import com.velledex.cache2.ConnectionContext;
import com.velledex.cache2.ConnectionStateManager;
import com.velledex.cache4.AgentSettings;
import com.velledex.cache4.BillingSettings;
import com.velledex.cache4.ReportCallback;
import com.velledex.cacheengine.NetworkSettingsManager;
import com.velledex.cacheengine.manager.BaseCacheService;
import com.velledex.cacheengine.manager.CacheManager;
import com.velledex.cacheengine.manager.MmcReporter;
import com.velledex.cacheengine.manager.PauseHandler;
import com.velledex.cacheengine.manager.ServiceManagerDelegate;
import com.velledex.cacheengine.manager.TrafficStateListener;
import com.velledex.common.cache3.StoreFactory;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.core.NetworkCallbacks;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.core.TrialManager;
import com.velledex.f.mitm.MitmDetector;
import com.velledex.proxyserver.ProxyConnectionManager;
import com.velledex.proxyserver.ProxyTestCallback;

/**
 * The service state of the VPN build: BaseCacheService's pause and resume decisions for
 * VpnCacheService.
 */
public class VpnCacheManager extends BaseCacheService {
    /** The manager the graph made last, for the static calls of the VPN screens. */
    private static volatile VpnCacheManager current;

    private final NetworkSettingsManager networkSettingsManager;

    public VpnCacheManager(Context context, TrafficStateListener trafficStateListener, Preferences prefs,
            AgentSettings agentStats, ConnectionStateManager connectionMonitor, ConnectionContext wifiInfo,
            NetworkCallbacks state, NetworkProbe logService, StoreFactory cache, BillingSettings billingStateMaintainer,
            PauseHandler simRestrictionListener, ProxyTestCallback proxyConnectionPool, ReportCallback mobiReportConfig,
            MmcReporter mmcReporter, MitmDetector mitmDetector, ProxyConnectionManager nioConnectionPool,
            NetworkSettingsManager networkSettingsManager, TrialManager trialManager, CacheManager statsChecker) {
        // Everything except networkSettingsManager goes straight to BaseCacheService.
        super(context, trafficStateListener, prefs, agentStats, connectionMonitor, wifiInfo, state, logService, cache,
                billingStateMaintainer, simRestrictionListener, proxyConnectionPool, mobiReportConfig, mmcReporter,
                mitmDetector, nioConnectionPool, trialManager, statsChecker);
        this.networkSettingsManager = networkSettingsManager;
        // The newest manager replaces any earlier one, so the static calls always act on the last
        // one built.
        current = this;
    }

    @Override
    public Class<?> getServiceClass() {
        return VpnCacheService.class;
    }

    /**
     * True when the user has already given this app the VPN consent and no other app's VPN is in
     * the way.
     */
    public static boolean isVpnPrepared(Context context, ServiceManagerDelegate serviceManagerState) {
        try {
            // A null result is read as no consent prompt needed. A VpnException counts as not
            // prepared and is not passed on.
            return BaseVpnCacheService.prepareVpn(context, serviceManagerState.getState()) == null;
        } catch (VpnException e) {
            return false;
        }
    }

    /**
     * Forgets the stored SSID, BSSID and access point, so the next network event treats the
     * network as new (after the VPN consent has been answered).
     */
    public static void clearNetworkIdentifiers() {
        // Read once into a local, so all three writes reach the same manager even if a new one is
        // published meanwhile.
        final VpnCacheManager manager = current;
        // Does nothing until a manager has been built.
        if (manager != null) {
            manager.settings.setString(PreferenceKey.SSID, null);
            manager.settings.setString(PreferenceKey.BSSID, null);
            // The access point id is reset to 0 along with the SSID and BSSID.
            manager.settings.setLong(PreferenceKey.NETWORK_ACCESS_POINT_ID, 0L);
        }
    }
}
