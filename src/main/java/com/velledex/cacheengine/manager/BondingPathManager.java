/*
 * Decides which Android networks, Wi-Fi and cellular, the agent holds, and which one sockets are
 * bound to, so traffic can be split across both or moved from one to the other. The constructor
 * reads the bonding, load-balancing, threshold and double-tap settings from preferences, registers
 * Wi-Fi and cache-state receivers, and then asks for the networks those settings call for. Wi-Fi
 * state and RSSI broadcasts pass through onWifiNetworkInfo and onRssiChanged, and these may
 * request or release cellular. Each inner NetworkRequester wraps one transport's platform callback
 * and a state machine (INACTIVE, REQUESTING, AVAILABLE, RELEASING), and reports back to the
 * manager through onNetworkAvailable and getOtherNetwork. The canBind methods attach sockets to
 * whichever Network a requester currently holds.
 */
package com.velledex.cacheengine.manager;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cache2.ConnectionContext;
import com.velledex.cache2.ConnectionStateManager;
import com.velledex.f.pool.ConnectionPool;
import com.velledex.cache4.AgentSettings;
import com.velledex.cache4.ReportCallback;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.common.util.LicenseFeatures;
import com.velledex.core.Diagnostics;
import com.velledex.core.Encryption;
import com.velledex.core.NetworkCallbacks;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.core.ServiceState2;
import com.velledex.core.ServiceStateListener;
import com.velledex.q.error.WrappedException;
import com.velledex.platform.BroadcastHelper;
import com.velledex.proxyserver.ProxyConnectionManager;
import com.velledex.util.ConnectivityPoller;
import com.velledex.util.ConnectivityUtils;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

public final class BondingPathManager extends BondingConnectionManager implements CommandCallback, ServiceStateListener {
    /**
     * Static, so it is shared by every instance in the process. reportStats returns early once it
     * is non-null, so the Wi-Fi broadcast receiver is registered at most once.
     */
    private static BroadcastReceiver wifiStateReceiver;
    /**
     * Static handle that reportStats sets before it first calls onWifiNetworkInfo.
     * onWifiNetworkInfo and onRssiChanged dereference it, so it must be set before either of them
     * runs.
     */
    private static WifiManager wifiManager;
    public NetworkInfoListener listener;
    /**
     * Guards connectionType, so onConnectionChange reads the old value and writes the new one as a
     * single step.
     */
    protected final Object connectionLock = new Object();
    protected Context context;
    protected ReportCallback eventBus;
    /**
     * Passed, together with statsCollector, to the captive-portal check that starts when the Wi-Fi
     * connection comes up.
     */
    protected ServiceStateChecker pathSettings;
    protected NetworkProbe statsCollector;
    protected AgentSettings proxyConfig;
    protected CacheStateReceiver stateReceiver;
    /**
     * Computed once in the constructor from the SDK level. The apply methods use it to choose
     * between applying a setting and only warning through clearBondingNotification.
     */
    protected boolean bondingSupported;
    /**
     * The last type reported to onConnectionChange. The requesters are told about a new type only
     * when it differs from this value.
     */
    protected ConnectionType connectionType;
    /**
     * Filled by reflection in the constructor. It stays null when the platform does not declare
     * the method.
     */
    protected Method setThreadStatsUidMethod;
    /**
     * Requester to obtain a handle to the cellular network
     */
    private NetworkRequester cellRequest;
    private NetworkRequester wifiRequest;
    private SystemEventListener stateCallback;
    private ConnectionContext connectionReporter;
    private NetworkCallbacks trafficPolicy;
    /**
     * Time of the last dev-overlay update. onIdle uses it to limit updates to about one per
     * second.
     */
    private long lastLogMillis;

    /**
     * Leaves every field at its default, so bondingSupported is false and both requesters are
     * null.
     */
    BondingPathManager() {
    }

    @Inject
    @SuppressLint("protectedApi")
    public BondingPathManager(Context context, Preferences settings, CacheManager notifier,
                              ReportCallback eventBus, ConnectionStateManager connectionMetrics,
                              ConnectionContext connectionReporter, NetworkCallbacks trafficPolicy,
                              NetworkProbe statsCollector, AgentSettings proxyConfig, ServiceStateChecker pathSettings,
                              UsageRecorder statsReporter) {
        // Becomes loadBalanceState. Its enabled flag decides, in onWifiGood, whether a strong
        // Wi-Fi signal may release cellular.
        ConnectionPool initialState = new ConnectionPool();
        NetworkRequester wifiRequest = new NetworkRequester(NetworkCapabilities.TRANSPORT_WIFI);
        NetworkRequester cellRequest = new NetworkRequester(NetworkCapabilities.TRANSPORT_CELLULAR);
        this.context = context;
        this.settings = settings;
        this.notifier = notifier;
        this.eventBus = eventBus;
        this.connectionMetrics = connectionMetrics;
        this.connectionReporter = connectionReporter;
        this.trafficPolicy = trafficPolicy;
        this.statsReporter = statsReporter;
        this.stateCallback = new SystemEventListener(this);
        // Subscribes the SystemEventListener to the report callback before any settings are
        // applied.
        eventBus.onSuccess(this.stateCallback);
        loadBalanceState = initialState;
        // Must be set before the apply calls below, because each of them branches on
        // bondingSupported.
        bondingSupported = updateNextConnectionType();
        // The requester fields are assigned before requestNetworkRefresh and reportStats run,
        // because both of those dereference wifiRequest and cellRequest.
        this.wifiRequest = wifiRequest;
        this.cellRequest = cellRequest;
        // Each apply call is passed false, so none of them triggers its own network refresh. A
        // single requestNetworkRefresh runs after all the settings have been loaded.
        applyBondingEnabled(LicenseFeatures.isWifiLoadBalancingEnabled(settings), false);
        applyLoadBalancingPercent(settings.getString(PreferenceKey.WIFI_LOADBAL_PERCENT), false);
        applyWifiThreshold(settings.getInt(PreferenceKey.WIFI_LOADBAL_WIFITHRESHOLD), false);
        setCellularHosts(MoboConfigInstance.get().getGlobal().getWifiBonding().getCellularOnlyAgents());
        singleNetworkMode = settings.getBoolean(PreferenceKey.WIFI_RSSI_AUTOSWITCH);
        setDoubleTapActive(LicenseFeatures.isDoubleTapEnabled(settings), false);
        // The minimum-RSSI preference is stored as a string. Integer.parseInt throws
        // NumberFormatException on a value that is not numeric, which stops the construction.
        applyWaitTime(Integer.parseInt(settings.getString(PreferenceKey.DOUBLE_TAP_MINRSSI)), false);
        this.pathSettings = pathSettings;
        // The refresh comes before reportStats, so the networks are requested under the loaded
        // settings before the first Wi-Fi reading can request or release cellular.
        requestNetworkRefresh();
        reportStats();
        try {
            // Looks up a method that TrafficStats does not expose publicly. If the lookup fails,
            // only a warning is logged and construction continues with the field null.
            setThreadStatsUidMethod = TrafficStats.class.getDeclaredMethod("setThreadStatsUid", int.class);
            setThreadStatsUidMethod.setAccessible(true);
        } catch (NoSuchMethodException ex) {
            log.warn("No traffic stats method");
        }
        this.statsCollector = statsCollector;
        this.proxyConfig = proxyConfig;
        // When a connection comes up, this listener starts a captive-portal check, but only for
        // Wi-Fi. On both connect and disconnect it sends a ConnectivityPoller intent within the
        // package, with the event name as its argument.
        addListener(new ProxyConnectionManager.ConnectionTypeListener() {
            @Override
            public void onConnected(ConnectionType type, List<InetAddress> dnsList) {
                if (type == ConnectionType.WIFI) {
                    CaptivePortalCheckTaskService.triggerCheck(BondingPathManager.this.context,
                            BondingPathManager.this.pathSettings, BondingPathManager.this.statsCollector, "PathMan");
                }
                BroadcastHelper.broadcastToPackage(BondingPathManager.this.context, ConnectivityPoller.createIntent(BondingPathManager.this.context, ConnectivityPoller.PATH_MANAGER_ACTION, "onConnected"));
            }

            @Override
            public void onPrimaryConnectionChanged(ConnectionType type) {

            }

            @Override
            public void onDisconnected(ConnectionType type) {
                BroadcastHelper.broadcastToPackage(BondingPathManager.this.context, ConnectivityPoller.createIntent(BondingPathManager.this.context, ConnectivityPoller.PATH_MANAGER_ACTION, "onDisconnected"));
            }
        });
        stateReceiver = new CacheStateReceiver(this);
        // Registered last, after every field it could reach has been assigned, using the filter
        // that the receiver itself defines.
        context.registerReceiver(stateReceiver, stateReceiver.stateFilter);
    }

    // True when the platform supports requesting and binding to a specific network (API 22+)
    protected static boolean updateNextConnectionType() {
        // Also used as a guard inside the requester methods and onNetworkAvailable, apart from the
        // value cached in bondingSupported.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    @Override
    public void setWifiRequestLimit(int percentage) {
        // Public entry point. Unlike the constructor path, it passes true, so a changed threshold
        // re-requests networks at once.
        applyWifiThreshold(percentage, true);
    }

    /**
     * Shared by the constructor (refresh false) and the public setter (refresh true). On devices
     * without bonding support the value is dropped and only the warning path runs.
     */
    private void applyWifiThreshold(int percentage, boolean refresh) {
        if (bondingSupported) {
            super.setWifiRequestLimit(percentage);
            if (refresh) {
                requestNetworkRefresh();
            }
        } else {
            clearBondingNotification();
        }
    }

    @Override
    public void setWifiBondingPercent(String max) {
        applyLoadBalancingPercent(max, true);
    }

    /**
     * Same pattern as applyWifiThreshold, but for the load-balancing percentage string. The base
     * class receives the string unchanged.
     */
    private void applyLoadBalancingPercent(String max, boolean refresh) {
        if (bondingSupported) {
            super.setWifiBondingPercent(max);
            if (refresh) {
                requestNetworkRefresh();
            }
        } else {
            clearBondingNotification();
        }
    }

    @Override
    public void setBondingEnabled(boolean enable) {
        applyBondingEnabled(enable, true);
    }

    /**
     * Whether this device can bond Wi-Fi with cellular (API 22 and later, found at construction).
     */
    public boolean isWifiBoostSupported() {
        return bondingSupported;
    }

    /**
     * The enable flag goes to the base class only when bonding is supported. A refresh then
     * requests or releases networks to match the new setting.
     */
    private void applyBondingEnabled(boolean enable, boolean refresh) {
        if (bondingSupported) {
            log.warn("Wi-fi bonding enabled: " + enable);
            super.setBondingEnabled(enable);
            if (refresh) {
                requestNetworkRefresh();
            }
        } else {
            clearBondingNotification();
        }
    }

    /**
     * Does not change any state. It logs the SDK level and, in developer mode only, shows a toast
     * naming both the SDK string and the numeric level.
     */
    private void clearBondingNotification() {
        log.warn("Wi-fi bonding requires Android L or later, Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT);
        if (settings.isDeveloperMode()) {
            notifier.showToast("WiFi bonding requires L(22) or later, but our device is " + Build.VERSION.SDK +
                    "(" + Build.VERSION.SDK_INT + ")", 1);
        }
    }

    /**
     * The method is synchronized and checks the static receiver, so two instances cannot both
     * register a receiver. Nothing happens when bonding is not supported.
     */
    private synchronized void reportStats() {
        if (!bondingSupported || wifiStateReceiver != null) {
            return;
        }
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Seeds the Wi-Fi state from WifiManager at once, rather than waiting for the first
        // broadcast.
        onWifiNetworkInfo(null);
        IntentFilter filter = new IntentFilter(WifiManager.RSSI_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        wifiStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                log.debug("wifi action {}", action);
                if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)
                        || WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION.equals(action)
                        || WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
                    // A state-change broadcast is handled with null, which makes onWifiNetworkInfo
                    // query WifiManager directly. The supplicant actions pass their NetworkInfo
                    // extra, which is null when absent and is then handled the same way.
                    if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                        onWifiNetworkInfo(null);
                    } else {
                        onWifiNetworkInfo((NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO));
                    }
                } else if (WifiManager.RSSI_CHANGED_ACTION.equals(action)) {
                    // A missing RSSI extra defaults to 0. onRssiChanged treats 0 as "no reading"
                    // and keeps the previous wifiRssi.
                    onRssiChanged(intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, 0));
                } else {
                    log.error("Unexpected action: {}", action);
                }
            }
        };
        context.registerReceiver(wifiStateReceiver, filter);
        log.debug("wifi listener started");
    }

    protected void onWifiNetworkInfo(NetworkInfo info) {
        // Resetting to 0 lets updateWifiEnablement act on the next reading without waiting. For
        // example, 0 is less than now minus 5000, so the 5-second holdoff passes at once.
        lastActivityTime = 0;
        boolean isConnected = info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
        // Even without a connected NetworkInfo, Wi-Fi counts as connected when WifiManager reports
        // it enabled and returns connection info.
        if (!isConnected && wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED && wifiManager.getConnectionInfo() != null) {
            isConnected = true;
        }
        // When connected, the current RSSI is fed through the full RSSI path. When disconnected,
        // cellular is released, but only if bonding is not active, because bonding keeps cellular
        // held alongside Wi-Fi.
        if (isConnected) {
            onRssiChanged(wifiManager.getConnectionInfo().getRssi());
        } else if (!isBonding()) {
            log.warn("releasing hold on cellular");
            cellRequest.releaseNetwork();
        }
    }

    protected void onRssiChanged(int newRssi) {
        // A reading of 0 leaves wifiRssi unchanged, but the three steps below still run using the
        // last stored value.
        if (newRssi != 0) {
            wifiRssi = newRssi;
            log.debug("RSSI: {}", newRssi);
            // The diagnostic message is built inside a try block that swallows any exception, so a
            // failure in the debug log cannot interrupt the RSSI handling.
            if (Diagnostics.isDebugEnabled()) {
                try {
                    log.warn("WIFI rssi changed"
                            + ", now=" + newRssi
                            + " readTimes=" + wifiReadTimes + " " + countRecent(wifiReadTimes)
                            + "\nconnectTimes=" + wifiConnectTimes + " " + countRecent(wifiConnectTimes));
                } catch (Exception e) {
                }
            }
        }
        // Runs in this order: refresh the overlay, decide whether to force cellular, then apply
        // the double-tap rule to request or release cellular.
        onIdle();
        updateWifiEnablement(newRssi, wifiManager.getConnectionInfo());
        onWifiGood();
    }

    @Override
    protected void onWifiGood() {
        // A weak signal (wifiRssi below doubleTapWaitTime) requests cellular without switching
        // primary. It also resets the timer, but only if cellular is not already held. The first
        // strong reading starts the timer. A strong reading more than 10000 ms later releases
        // cellular, if load balancing is off and Wi-Fi is primary. Example: strong at t=0 sets the
        // timer, and strong at t=12s releases cellular.
        if (doubleTapActive) {
            if (wifiRssi < doubleTapWaitTime) {
                if (!cellRequest.isAvailable()) {
                    lastSwitchTime = 0;
                    log.warn("WiFi signal questionable, request cell: rssi={}", wifiRssi);
                    cellRequest.requestNetwork(false);
                }
            } else {
                if (lastSwitchTime == 0) {
                    lastSwitchTime = System.currentTimeMillis();
                } else if (!loadBalanceState.enabled && System.currentTimeMillis() - lastSwitchTime > 10000) {
                    if (primaryConnectionType == ConnectionType.WIFI && cellRequest.isAvailable()) {
                        log.warn("WiFi signal good enough to release cell: rssi={}", wifiRssi);
                        cellRequest.releaseNetwork();
                    }
                }
            }
        }
    }

    @Override
    public void onIdle() {
        // With double tap off, the overlay is hidden and nothing is computed.
        if (!doubleTapActive) {
            notifier.hideDevOverlay();
            return;
        }
        if (notifier.isDevOverlayShown()) {
            long now = System.currentTimeMillis();
            // Throttles updates. A call at now = last + 800 is skipped; one at last + 1001 updates
            // the overlay and the timestamp.
            if (now > lastLogMillis + 1000) {
                ConnectionType type = getPrimaryConnectionType();
                // Builds the status line: primary type letter, recent Wi-Fi and cellular counts,
                // RSSI, which requesters are available, heartbeat share of DNS lookups, and the
                // heartbeat count mod 10. Example: 3 heartbeats out of 12 gives "25.0%" and "3". A
                // DNS total of zero prints "-" instead of dividing by zero.
                String status = (type == ConnectionType.WIFI ? "W" :
                        (type == ConnectionType.CELLULAR ? "C" : "?"))
                        + " | W" + recentWifiCount
                        + " | C" + (recentTypes.length - recentWifiCount)
                        + " | " + wifiRssi
                        + " | " + (wifiRequest.isAvailable() ? "W" : "-")
                        + (cellRequest.isAvailable() ? "C" : "-")
                        + " | " + (totalDnsCount == 0 ? "-"
                        : String.format("%.1f%%", heartbeatCount / (double) totalDnsCount * 100))
                        + " | " + (heartbeatCount % 10);
                notifier.setDevOverlayText(status);
                lastLogMillis = now;
                log.warn("BOND: {} wifiDns={} cellDns={}", status, wifiDnsTimes, cellDnsTimes);
            }
        }
    }

    /**
     * Acts only while bonding with cellular already held and singleNetworkMode on. An RSSI below
     * -78 forces cellular, once at least 5 s have passed since the last change. An RSSI of -78 or
     * above clears the force after 10 s. Example: forced at t=0, a reading of -70 at t=6s does
     * nothing, and the same reading at t=11s clears forceCellular.
     */
    private void updateWifiEnablement(int newRssi, WifiInfo connectionInfo) {
        if (!isBonding()) {
            return;
        }
        if (!cellRequest.isAvailable()) {
            return;
        }
        if (singleNetworkMode) {
            if (newRssi < -78) {
                if (!forceCellular && lastActivityTime < System.currentTimeMillis() - 5000) {
                    log.warn("disabling wifi: rssi={} wifi={} last changed={}", newRssi, connectionInfo.getSSID(), new Date(lastActivityTime).toString());
                    lastActivityTime = System.currentTimeMillis();
                    // Cellular was checked to be available above, so this request usually returns
                    // AVAILABLE immediately and the primary switches to cellular at once.
                    if (cellRequest.requestNetwork(true) == BondingState.AVAILABLE) {
                        setPrimaryConnectionType(ConnectionType.CELLULAR);
                    }
                    forceCellular = true;
                }
            } else if (forceCellular && lastActivityTime < System.currentTimeMillis() - 10000) {
                log.warn("enabling wifi: rssi={} wifi={} last changed={}", newRssi, connectionInfo.getSSID(), new Date(lastActivityTime).toString());
                forceCellular = false;
                lastActivityTime = System.currentTimeMillis();
            }
        }
    }

    @Override
    public void onStateChanged2(ServiceState2 state) {
        log.warn("onNetworkTrafficRedirectingStateChange: state={}", state);
        // Both networks are released only when the service stopped and managing networks is no
        // longer allowed. Every other state change re-evaluates the held networks instead.
        if (state == ServiceState2.STOPPED && !getHistorySize()) {
            log.warn("User disallowed managing networks, releasing");
            releaseAllNetworks();
        } else {
            requestNetworkRefresh();
        }
    }

    @Override
    public boolean isNetworkHeld(ConnectionType type) {
        if (type == ConnectionType.CELLULAR) {
            return cellRequest != null && cellRequest.hasIpv6;
        }
        if (type == ConnectionType.WIFI) {
            return wifiRequest != null && wifiRequest.hasIpv6;
        }
        return false;
    }

    /**
     * True only when the ENABLED preference is set and bonding is active. requestNetwork uses it
     * to refuse requests unless it is called with activeOnly.
     */
    protected boolean getHistorySize() {
        boolean enabled = settings.getBoolean(PreferenceKey.ENABLED);
        log.debug("canManageNetworks: enabled={} doubleTap={} loadBalancing={}", enabled, doubleTapActive, loadBalanceState.enabled);
        return enabled && isBonding();
    }

    @Override
    protected void requestNetworkRefresh() {
        boolean manageNetworks = getHistorySize();
        log.warn("manageNetworks: canManageNetworks={}", manageNetworks);
        if (!manageNetworks) {
            // Without permission to manage networks, only the type that is already active is
            // requested. It is requested with activeOnly, which bypasses the permission check, and
            // with a primary switch. A roaming connection maps to the cellular requester.
            ConnectionType activeType = ConnectivityUtils.getActiveConnectionType(context);
            if (activeType == ConnectionType.WIFI) {
                wifiRequest.requestNetwork(true, true);
            } else if (activeType == ConnectionType.CELLULAR || activeType == ConnectionType.ROAMING) {
                cellRequest.requestNetwork(true, true);
            }
        } else if (isBonding()) {
            log.warn("Requesting both networks");
            // Cellular is requested without a primary switch and Wi-Fi with one, so Wi-Fi becomes
            // primary when its callback arrives and cellular is held as the second path.
            requestBothNetworks();
        } else if (ConnectivityUtils.isTypeConnected(context, ConnectionType.WIFI)) {
            log.warn("Bonding disabled and wifi connected, so releasing cellular");
            cellRequest.releaseNetwork();
        }
    }

    /**
     * Called from a requester's onAvailable after its fields were updated. The primary is switched
     * only for a requested network that is also reported connected. DNS servers are then applied
     * in every case.
     */
    protected void onNetworkAvailable(Network network, ConnectionType type, boolean requested) {
        if (!updateNextConnectionType()) return;
        boolean connected = ConnectivityUtils.isNetworkConnected(context, network);
        log.warn("Received {} network: isConnected={}", type, connected);
        if (log.isDebugEnabled()) notifier.showToast("Network available: " + type, 0);
        if (type == ConnectionType.CELLULAR) {
            // Only cellular availability refreshes the reported connection details, using the
            // connection details of that type.
            connectionReporter.updateConnectionTypeInfo(false, type, ConnectivityUtils.getConnectionDetails(context, type), Encryption.NOT_APPLICABLE, settings, trafficPolicy);
        }
        if (requested && connected) setPrimaryConnectionType(type);
        applyDnsServers(type, network, requested);
    }

    /**
     * Called from a requester's onLost. It delegates to the base class's lost handling and, when
     * debug logging is on, shows a toast.
     */
    protected void getOtherNetwork(ConnectionType type) {
        super.onNetworkLost(type);
        if (log.isDebugEnabled()) notifier.showToast("Network lost: " + type, 0);
    }

    private void requestBothNetworks() {
        cellRequest.requestNetwork(false);
        wifiRequest.requestNetwork(true);
    }

    /**
     * A Wi-Fi requester in the AVAILABLE state drops release requests (see releaseNetwork). So
     * this mainly releases cellular, plus any Wi-Fi request still pending or stale.
     */
    private void releaseAllNetworks() {
        wifiRequest.releaseNetwork();
        cellRequest.releaseNetwork();
    }

    @Override
    public boolean isActive() {
        return bondingSupported;
    }

    @Override
    protected void switchPrimary(ConnectionType type) {
        // Requesting the current primary only logs. Otherwise the primary changes here only if the
        // requester already holds its network. If the network is still being requested,
        // requestPending is set and the switch happens later in onNetworkAvailable.
        if (type == primaryConnectionType) {
            log.debug("Request primaryConnectionType to {}: current={}", type, primaryConnectionType);
        } else {
            log.warn("Request primaryConnectionType to {}: current={}", type, primaryConnectionType);
            if (type == ConnectionType.CELLULAR) {
                if (cellRequest.requestNetwork(true) == BondingState.AVAILABLE) {
                    setPrimaryConnectionType(ConnectionType.CELLULAR);
                    checkWaitingHandlers(true);
                }
            } else if (type == ConnectionType.WIFI) {
                if (wifiRequest.requestNetwork(true) == BondingState.AVAILABLE) {
                    setPrimaryConnectionType(ConnectionType.WIFI);
                    // After moving to Wi-Fi with bonding off and the RSSI at or above the
                    // double-tap level, cellular is announced as disconnected and then released.
                    if (!isBonding() && wifiRssi >= doubleTapWaitTime) {
                        notifyDisconnected(ConnectionType.CELLULAR);
                        cellRequest.releaseNetwork();
                    }
                }
            }
        }
    }

    @Override
    public void resumeNetworkRequests() {
        // Re-announces the DNS servers for each network that is currently held. A requester
        // without a network is reported disconnected instead, and each type is handled
        // independently.
        try {
            applyDnsServers(ConnectionType.CELLULAR, cellRequest.getNetworkOrThrow(), false);
        } catch (WrappedException ex) {
            notifyDisconnected(ConnectionType.CELLULAR);
        }
        try {
            applyDnsServers(ConnectionType.WIFI, wifiRequest.getNetworkOrThrow(), false);
        } catch (WrappedException ex) {
            notifyDisconnected(ConnectionType.WIFI);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void applyDnsServers(ConnectionType type, Network network, boolean switchPrimary) {
        Diagnostics.check(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean retryRequest = false;
        if (manager != null) {
            LinkProperties properties = manager.getLinkProperties(network);
            if (properties == null) {
                log.error("Unable to get DNS servers for {}, retry request", type);
                retryRequest = true;
                notifyDisconnected(type);
                NetworkRequester requester;
                if (type == ConnectionType.CELLULAR) {
                    requester = cellRequest;
                } else {
                    requester = wifiRequest;
                }
                requester.releaseNetwork();
                requester.requestNetwork(switchPrimary);
            } else {
                log.warn("{} network: name={} addrs={}", type, properties.getInterfaceName(), properties.getLinkAddresses());
                notifyConnected(type, properties.getDnsServers());
            }
        }
        // retryRequest stays false when ConnectivityManager is null, so the cellular follow-up
        // still runs even though no DNS servers were announced.
        if (!retryRequest && isBonding() && type == ConnectionType.CELLULAR) {
            if (switchPrimary) setPrimaryConnectionType(ConnectionType.CELLULAR);
            checkWaitingHandlers(true);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected boolean canBindCellular(ProxyConnectionManager.ProxySocketProvider sockets) {
        // A stream socket is tried first. A datagram socket is bound only on API 22 and later.
        // Without a held network, getNetworkOrThrow throws, which is caught, and false is
        // returned. A null datagram socket is also caught and gives false.
        try {
            if (sockets.getSocket() != null) {
                cellRequest.getNetworkOrThrow().bindSocket(sockets.getSocket());
                return true;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                cellRequest.getNetworkOrThrow().bindSocket(sockets.getDatagramSocket());
                return true;
            }
        } catch (IOException e) {
            log.error("Unable to bind socket", e);
        } catch (WrappedException | NullPointerException e) {
            log.warn("Cellular is not connected: {}", cellRequest);
        }
        return false;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected boolean canBindWifi(ProxyConnectionManager.ProxySocketProvider sockets, int size) {
        // Binding to Wi-Fi while cellular is primary is logged as an error but still goes ahead.
        // The size argument is used only as an id in that log line.
        if (primaryConnectionType == ConnectionType.CELLULAR) {
            log.error("PathManager: id={} {} binding to WIFI while primary CELL", size, sockets.getSocket() == null ? sockets.getDatagramSocket() : sockets.getSocket());
        }
        try {
            if (sockets.getSocket() != null) {
                wifiRequest.getNetworkOrThrow().bindSocket(sockets.getSocket());
                return true;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                wifiRequest.getNetworkOrThrow().bindSocket(sockets.getDatagramSocket());
                return true;
            }
        } catch (IOException e) {
            log.error("Unable to bind socket", e);
        } catch (WrappedException | NullPointerException e) {
            log.warn("Wifi is not connected: {}", wifiRequest);
        }
        return false;
    }

    @Override
    protected boolean isWifiConnected() {
        return wifiRequest.isAvailable();
    }

    @Override
    protected boolean isCellConnected() {
        return cellRequest.isAvailable();
    }

    @Override
    protected boolean isRoaming() {
        // Reads the roaming flag from the NetworkInfo last refreshed by the cellular callbacks.
        return cellRequest.isRoaming();
    }

    @Override
    public int getWifiSignalLevel() {
        // Returns a level in the five-step range only while bonding with signal tracking enabled
        // in the global config. It returns 0 when Wi-Fi is not held.
        if (isBonding() && MoboConfigInstance.get().getGlobal().getWifiBonding().isTrackSignalLevel()) {
            return wifiRequest.isAvailable() ? WifiManager.calculateSignalLevel(wifiRssi, 5) : 0;
        }
        return 0;
    }

    @Override
    public void setCaptive(boolean captivePortal) {
        super.setCaptive(captivePortal);
        // Captive-portal changes are forwarded to the proxy config while bonding, unless a portal
        // is present and the user has already chosen whether to keep using that Wi-Fi.
        if (!captivePortal || useWifiWhileCaptive == null) {
            if (isBonding()) {
                statsCollector.getProxyConfig().onSettingsChanged(captivePortal, proxyConfig);
            }
        } else {
            log.warn("CP: User already decided useCaptiveWifi={}", useWifiWhileCaptive);
        }
    }

    @Override
    public void setUseWifiWhileCaptive(boolean enabled) {
        super.setUseWifiWhileCaptive(enabled);
        // After the base class records the choice, the proxy config is notified so it can act on
        // it.
        statsCollector.getProxyConfig().onConnected();
    }

    @Override
    public void onConnectionChange(ConnectionType type) {
        boolean changed = false;
        // The change is detected under the lock. The requesters are notified outside the lock,
        // only on a real change and only on API 22 and later.
        synchronized (connectionLock) {
            if (type != connectionType) {
                changed = true;
            }
            connectionType = type;
        }
        if (changed && updateNextConnectionType()) {
            log.warn("onConnectionChange: connection type now " + connectionType);
            wifiRequest.onConnectionChange(connectionType);
            cellRequest.onConnectionChange(connectionType);
        }
    }

    @Override
    public boolean isSignalQuestionable() {
        return (primaryConnectionType == ConnectionType.CELLULAR && hasGoodSignal()) ||
                (primaryConnectionType == ConnectionType.WIFI && wifiRssi < -61);
    }

    /**
     * Returns the Network a requester currently holds. It returns null for a null type, for types
     * other than Wi-Fi and cellular, or when nothing is held.
     */
    public Network isTypeValid(ConnectionType type) {
        if (type != null) {
            try {
                switch (type) {
                    case WIFI:
                        return wifiRequest.getNetworkOrThrow();
                    case CELLULAR:
                        return cellRequest.getNetworkOrThrow();
                }
            } catch (WrappedException e) {
            }
        }
        return null;
    }

    @Override
    public void onCommand(Context context, int command, int pid, String processName) {
        // 518 stops and 517 starts the path manager
        if (command == 518) {
            log.warn("Received STOP_PATHMANAGER");
            // Stopping disables bonding with a refresh, stops double tap and releases both
            // networks. Starting re-reads the licence flags, so it restores whatever the settings
            // allow rather than forcing bonding on.
            applyBondingEnabled(false, true);
            setDoubleTapping(false);
            releaseAllNetworks();
        } else if (command == 517) {
            log.warn("Received START_PATHMANAGER");
            applyBondingEnabled(LicenseFeatures.isWifiLoadBalancingEnabled(settings), true);
            setDoubleTapping(LicenseFeatures.isDoubleTapEnabled(settings));
        }
    }

    @Override
    public void onStateChanged(Context context, int status) {

    }

    /**
     * Callback type held in the public listener field.
     */
    public interface NetworkInfoListener {
        void onNetworkInfo(NetworkInfo networkInfo);
    }

    /**
     * Tracks one transport's network request. Fields are read and written under the requester's
     * own monitor, and the platform callbacks call back into the enclosing manager.
     */
    final class NetworkRequester {
        final protected int transport;
        final protected ConnectionType connectionType;
        protected ConnectivityManager.NetworkCallback callback;
        protected BondingState state = BondingState.INACTIVE;
        /**
         * Non-null while AVAILABLE, and normally while RELEASING. It is cleared only by onLost.
         */
        protected Network network = null;
        protected NetworkInfo networkInfo = null;
        /**
         * Set when any caller asked for a primary switch. onAvailable consumes it, and
         * releaseNetwork clears it.
         */
        boolean requestPending;
        /**
         * Time of the last request or release. The 10-second timeouts are measured from it, and
         * onAvailable and onLost reset it to 0.
         */
        protected long requestStartTime;
        protected boolean hasIpv4;
        protected boolean hasIpv6;
        /**
         * Limits the cellular sanity toggle in onAvailable to once every 5 seconds.
         */
        long lastToggleTime;

        @SuppressLint("NewApi")
        public NetworkRequester(int transport) {
            this.transport = transport;
            if (transport == NetworkCapabilities.TRANSPORT_WIFI) {
                connectionType = ConnectionType.WIFI;
            } else if (transport == NetworkCapabilities.TRANSPORT_CELLULAR) {
                connectionType = ConnectionType.CELLULAR;
            } else {
                throw new IllegalStateException("Unsupported connection type: " + transport);
            }
            if (!updateNextConnectionType()) {
                log.error("Not supported, need version {}, have version {}", Build.VERSION_CODES.LOLLIPOP_MR1,
                        Build.VERSION.SDK_INT);
                return;
            }
            callback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    boolean hasIpv6 = false;
                    boolean hasIpv4 = false;
                    // A cellular network reported while not connected, with Wi-Fi connected, is
                    // treated as bogus. It is passed to onLost and Wi-Fi is re-enabled, at most
                    // once per 5 s, and the network is not recorded.
                    if (connectionType == ConnectionType.CELLULAR
                            && !ConnectivityUtils.isNetworkConnected(context, network)
                            && ConnectivityUtils.isTypeConnected(context, ConnectionType.WIFI)
                            && System.currentTimeMillis() - lastToggleTime > 5000) {
                        lastToggleTime = System.currentTimeMillis();
                        log.error("Cell not really available, bad state, toggling wifi");
                        callback.onLost(network);
                        try {
                            ConnectivityUtils.setWifiEnabled(context, true);
                        } catch (SecurityException ex) {
                            log.error("Unable to toggle wifi");
                        }
                        return;
                    } else {
                        // Scans the link addresses to set the IPv4 and IPv6 flags that are stored
                        // below and reported by isNetworkHeld.
                        for (InetAddress address : ConnectivityUtils.getLinkAddresses(context, network)) {
                            if (address instanceof Inet6Address) {
                                hasIpv6 = true;
                            } else if (address instanceof Inet4Address) {
                                hasIpv4 = true;
                            }
                        }
                    }
                    boolean switchNetwork;
                    // The fields are updated under the lock. onNetworkAvailable is called after
                    // the lock is released, and it receives whether a pending request wanted a
                    // primary switch.
                    synchronized (NetworkRequester.this) {
                        NetworkRequester.this.network = network;
                        refreshNetworkInfo(network);
                        switchNetwork = requestPending;
                        state = BondingState.AVAILABLE;
                        requestStartTime = 0;
                        requestPending = false;
                        NetworkRequester.this.hasIpv4 = hasIpv4;
                        NetworkRequester.this.hasIpv6 = hasIpv6;
                    }
                    onNetworkAvailable(network, connectionType, switchNetwork);
                }

                @Override
                public void onLost(Network network) {
                    // Clears the network and state but keeps networkInfo and the address flags, so
                    // isRoaming and isNetworkHeld may still report the lost network's values.
                    synchronized (NetworkRequester.this) {
                        NetworkRequester.this.network = null;
                        state = BondingState.INACTIVE;
                        requestStartTime = 0;
                        requestPending = false;
                    }
                    getOtherNetwork(connectionType);
                }

                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                    super.onCapabilitiesChanged(network, networkCapabilities);
                    synchronized (NetworkRequester.this) {
                        // Only the NetworkInfo is refreshed here. The held network and the state
                        // are left untouched.
                        refreshNetworkInfo(network);
                    }
                    if (settings.isDeveloperMode()) {
                        NetworkInfo info = NetworkRequester.this.networkInfo;
                        log.warn("{} capabilities changed: active={}/{} capabilities={} connected={}",
                                info == null ? "NONE" : info.getTypeName(),
                                connectionType,
                                ConnectivityUtils.getActiveConnectionType(context),
                                networkCapabilities,
                                ConnectivityUtils.isNetworkConnected(context, network));
                    }
                }

                @Override
                public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                    super.onLinkPropertiesChanged(network, linkProperties);
                    synchronized (NetworkRequester.this) {
                        // The same refresh as for a capabilities change. The logging that follows
                        // runs only in developer mode.
                        refreshNetworkInfo(network);
                    }
                    if (settings.isDeveloperMode()) {
                        NetworkInfo info = NetworkRequester.this.networkInfo;
                        log.warn("{} properties changed: active={}/{} properties={} connected={}",
                                info == null ? "NONE" : info.getTypeName(),
                                connectionType,
                                ConnectivityUtils.getActiveConnectionType(context),
                                linkProperties,
                                ConnectivityUtils.isNetworkConnected(context, network));
                    }
                }

                // The caller holds the requester's lock. A null network is ignored, which leaves
                // the previous NetworkInfo in place.
                private void refreshNetworkInfo(Network network) {
                    if (network == null) return;
                    ConnectivityManager manager = (ConnectivityManager) context.
                            getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (manager != null) {
                        networkInfo = manager.getNetworkInfo(network);
                    }
                }
            };
        }

        @SuppressLint("NewApi")
        public BondingState requestNetwork(boolean switchPrimary) {
            return requestNetwork(switchPrimary, false);
        }

        @SuppressLint("NewApi")
        private BondingState requestNetwork(boolean switchPrimary, boolean activeOnly) {
            boolean canManageNetworks = activeOnly || getHistorySize();
            log.debug("request {}, canManageNetworks {}", connectionType, canManageNetworks);
            if (!updateNextConnectionType() || !canManageNetworks ||
                    !ConnectivityUtils.isTypeAvailable(context, connectionType)) return state;
            refreshState();
            synchronized (this) {
                boolean replace = false;
                switch (state) {
                    case AVAILABLE:
                        return state;
                    case RELEASING:
                        Diagnostics.check(network != null && requestStartTime > 0);
                        if (System.currentTimeMillis() - requestStartTime < 10000) {
                            log.warn("Release in progress, dropping racing request: " + connectionType.name());
                            return state;
                        } else {
                            log.warn("{} was {} but never completed, requesting again", connectionType, state);
                        }
                    case REQUESTING:
                        break;
                    default:
                        break;
                }
                {
                    // A request in progress for under 10 s absorbs the caller's switch flag and
                    // returns. Example: a request at t=0 without a switch, then one at t=3s with a
                    // switch, sets requestPending, and the primary switches when onAvailable
                    // fires. After 10 s the callback is registered again with replace set.
                    if (state == BondingState.REQUESTING) {
                        Diagnostics.check(requestStartTime > 0);
                        requestPending |= switchPrimary;
                        if (System.currentTimeMillis() - requestStartTime < 10000) {
                            log.warn("Request in progress, dropping racing request: " + connectionType.name());
                            return state;
                        } else {
                            log.warn("{} was {} but never completed, requesting again", connectionType, state);
                        }
                        replace = true;
                    }
                    log.warn("Requesting {}", connectionType);
                    // The state becomes REQUESTING before the callback is registered. If
                    // registration throws, the error is only logged and the request counts as
                    // pending until refreshState or the 10-second path resolves it.
                    Diagnostics.check(network == null || state != BondingState.INACTIVE);
                    requestStartTime = System.currentTimeMillis();
                    state = BondingState.REQUESTING;
                    requestPending |= switchPrimary;
                    try {
                        if (ConnectivityUtils.requestNetworkCallback(context, transport, callback, replace)) {
                            if (log.isDebugEnabled()) {
                                notifier.showToast("Network requested: " + connectionType, 0);
                            }
                        }
                    } catch (RuntimeException ex) {
                        log.error("Unexpected error requesting " + connectionType, ex);
                    }
                    // Returns REQUESTING here. Callers that compare against AVAILABLE therefore
                    // act at once only when the network was already held.
                    return state;
                }
            }
        }

        /**
         * When the active type becomes this requester's type and nothing is held, the platform's
         * onAvailable is simulated with the network found for that type. A Wi-Fi requester holding
         * a network simulates onLost when another type becomes active. The cellular requester
         * ignores losing active status.
         */
        public void onConnectionChange(ConnectionType newType) {
            if (connectionType == newType) {
                if (!isAvailable()) {
                    log.warn("onConnectionChange: " + newType + " now available");
                    if (callback != null) {
                        try {
                            Network newNetwork = ConnectivityUtils.findNetworkOfType(context, connectionType);
                            callback.onAvailable(newNetwork);
                        } catch (WrappedException ex) {
                            log.warn("Unable to get " + connectionType + " network");
                        }
                    }
                }
            } else if (connectionType == ConnectionType.WIFI && isAvailable()) {
                log.warn("onConnectionChange: WIFI was lost");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    callback.onLost(network);
                }
            }
        }

        /**
         * An AVAILABLE Wi-Fi network is never released. RELEASING or REQUESTING states younger
         * than 10 s drop the release, and INACTIVE returns at once. Otherwise the state becomes
         * RELEASING, any pending primary switch is discarded and the callback is unregistered. The
         * network field stays set until onLost or refreshState clears it.
         */
        public BondingState releaseNetwork() {
            if (!updateNextConnectionType() || !ConnectivityUtils.isTypeAvailable(context, connectionType))
                return state;
            refreshState();
            synchronized (this) {
                switch (state) {
                    case AVAILABLE:
                        if (connectionType == ConnectionType.WIFI) {
                            log.warn("Wifi cannot be released on Android, dropping release: " + connectionType.name());
                            return state;
                        }
                        break;
                    case RELEASING:
                        Diagnostics.check(network != null && requestStartTime > 0);
                        if (System.currentTimeMillis() - requestStartTime < 10000) {
                            log.warn("Release in progress, dropping racing release: " + connectionType.name());
                            return state;
                        } else {
                            log.warn("{} was {} but never completed, releasing again", connectionType, state);
                        }
                        break;
                    case REQUESTING:
                        Diagnostics.check(requestStartTime > 0);
                        if (System.currentTimeMillis() - requestStartTime < 10000) {
                            log.warn("Request in progress, dropping racing release: " + connectionType.name());
                            return state;
                        } else {
                            log.warn("{} was {} but never completed, releasing again", connectionType, state);
                            break;
                        }
                    case INACTIVE:
                        return state;
                    default:
                        break;
                }
                log.warn("Releasing {}", connectionType);
                Diagnostics.check(network != null || state == BondingState.REQUESTING);
                requestStartTime = System.currentTimeMillis();
                state = BondingState.RELEASING;
                requestPending = false;
                if (log.isDebugEnabled()) {
                    notifier.showToast("Network releasing: " +
                            (transport == NetworkCapabilities.TRANSPORT_WIFI ? "WIFI" :
                                    (transport == NetworkCapabilities.TRANSPORT_CELLULAR ? "CELL" : "OTHER")),
                            0);
                }

                ConnectivityUtils.unregisterCallback(context, callback);
                return state;
            }
        }

        // Resolves requests or releases that never got a callback within 10 seconds
        private void refreshState() {
            if (!updateNextConnectionType()) return;
            // onAvailable resets requestStartTime to 0, so in the AVAILABLE state the 10-second
            // test passes on every call and connectivity is checked each time. A held network that
            // is no longer connected is passed to onLost.
            switch (state) {
                case AVAILABLE:
                    if (System.currentTimeMillis() - requestStartTime >= 10000) {
                        if (!ConnectivityUtils.isNetworkConnected(context, network)) {
                            log.warn("{} was {} but not connected, set to lost", connectionType, state);
                            callback.onLost(network);
                        }
                    }
                    break;
                case RELEASING:
                    if (network == null || requestStartTime <= 0) {
                        log.error("Unexpected state: network={} startTime={}", network, requestStartTime);
                    }
                    if (System.currentTimeMillis() - requestStartTime >= 10000) {
                        if (!ConnectivityUtils.isNetworkConnected(context, network)) {
                            log.warn("{} was {} but not connected, set to lost", connectionType, state);
                            callback.onLost(network);
                        }
                    }
                    break;
                case REQUESTING:
                    Diagnostics.check(requestStartTime > 0);
                    // A request older than 10 s whose network reports connected is promoted by
                    // calling onAvailable directly.
                    if (System.currentTimeMillis() - requestStartTime >= 10000) {
                        if (ConnectivityUtils.isNetworkConnected(context, network)) {
                            log.warn("{} was {} but actually connected, set to available", connectionType, state);
                            callback.onAvailable(network);
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        public boolean isAvailable() {
            // Only AVAILABLE counts as available. A network still held while INACTIVE is logged as
            // inconsistent but still reported unavailable.
            if (state == BondingState.AVAILABLE) {
                Diagnostics.check(network != null);
                return true;
            }
            if (!(network == null || state != BondingState.INACTIVE || state == BondingState.AVAILABLE)) {
                log.warn("Network state inconsistent: network={} state={}", network, state);
            }
            return false;
        }

        public Network getNetworkOrThrow() throws WrappedException {
            // Reads the field once, so an onLost on another thread cannot clear it between the
            // null check and the return.
            Network current = network;
            if (current != null) return current;

            throw new WrappedException(connectionType + " not available");
        }

        public boolean isRoaming() {
            synchronized (this) {
                // Uses the NetworkInfo from the most recent refreshNetworkInfo. It returns false
                // before any refresh has happened.
                return networkInfo != null && networkInfo.isRoaming();
            }
        }

        @Override
        public String toString() {
            // This string is what the canBind methods log when binding fails.
            return "PathManNetwork{" +
                    "transport=" + transport +
                    ", type=" + connectionType +
                    ", callback=" + callback +
                    ", state=" + state +
                    ", network=" + network +
                    ", startTime=" + requestStartTime +
                    '}';
        }
    }
}
