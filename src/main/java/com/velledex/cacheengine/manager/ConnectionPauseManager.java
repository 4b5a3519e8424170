/*
 * Decides whether the traffic service should be paused or resumed. Each trigger (power save, doze,
 * service change, a watched preference, hotspot, captive portal or a network event) goes into
 * handleConnectionEvent. That method turns the event data into a NetworkState through the
 * subclass's toConnectionState, records it in NetworkTypeTracker, and runs evaluateConnection to
 * get a pause verdict for the connection. It then reports any network type change and, in
 * applyPausingState, combines the verdict with the mode flags before calling the subclass's
 * pauseService, resumeService or pauseForApp. Shared state includes the mode flags, the SSID and
 * BSSID values kept in preferences, and mccMncErrorTime, which spans evaluations.
 */
package com.velledex.cacheengine.manager;

import android.net.ConnectivityManager;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.SimRestrictionConfig;
import com.velledex.common.cache3.StoreFactory;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.common.logging.TunnelType;
import com.velledex.core.ConnectionTypeHolder;
import com.velledex.core.ConnectionTypeInfo;
import com.velledex.core.Encryption;
import com.velledex.core.NetworkCallbacks;
import com.velledex.core.NetworkEvents;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.core.StoreHandle;
import com.velledex.core.TextUtils2;
import com.velledex.core.Transformer;
import com.velledex.core.TrialManager;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.cache2.ConnectionContext;
import com.velledex.cache2.ConnectionStateManager;
import com.velledex.cache2.ForwardingConfigFactory;
import com.velledex.f.mitm.MitmDetector;
import com.velledex.cache4.AgentSettings;
import com.velledex.cache4.BillingSettings;
import com.velledex.cache4.ReportCallback;
import com.velledex.proxyserver.ProxyConnectionManager;
import com.velledex.proxyserver.ProxyTestCallback;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

public abstract class ConnectionPauseManager implements ServiceManagerDelegate {

    protected static final Logger LOG = LoggerFactory2.INSTANCE.getLogger(ConnectionPauseManager.class.getSimpleName());

    /**
     * Set by setPowerSaveMode and read through isPowerSaveMode; while true, applyPausingState
     * always pauses when the service is enabled and no pause app is set.
     */
    protected boolean powerSaveMode = false;
    /**
     * Set by setDozeMode; it forces a pause only through isDozing, so it has no effect while
     * foregroundService is true.
     */
    protected boolean dozeMode = false;
    /**
     * Set by setServiceChange and by updateServiceState; when true, applyPausingState pauses.
     */
    protected boolean pauseAndResume = false;
    protected boolean serviceRestart = false;
    /**
     * Cleared when there is no network, when the SSID changes or when a VPN disconnect is first
     * seen; set by markSecureWifiConnected.
     */
    protected boolean secureWifiConnected = false;
    /**
     * Latches the first VPN-disconnected intent on the current Wi-Fi so that the secure-Wi-Fi
     * reset happens once; it is cleared when the SSID changes.
     */
    protected boolean vpnDisconnected = false;
    /**
     * Read by isCaptivePortalPause, which makes it pause only when the tunnel type is VPN.
     */
    protected boolean captivePortal = false;

    /**
     * A value of 0 means no MCC/MNC error is pending. A positive value is the time the first empty
     * MCC/MNC was seen. A value of -1 means the retry window ran out; checkSimRestriction then
     * pauses on every call, and nothing in this class sets it back.
     */
    protected long mccMncErrorTime = 0;

    /**
     * Ids of UI screens that are currently showing. The set is synchronized because callers may
     * add and remove ids from different threads, and the main UI counts as showing while any id
     * remains.
     */
    private final Set<String> showingMainUiIds = Collections.synchronizedSet(new HashSet<String>());

    protected final TrafficStateListener serviceHost;
    protected final Preferences settings;
    public final AgentSettings wifiInfo;
    protected final ConnectionStateManager connectionMonitor;
    protected final ConnectionContext connectivityInfo;
    protected final NetworkCallbacks usageTracker;
    protected final NetworkProbe networkTypeProvider;
    protected final StoreFactory vpnStatusProvider;
    protected final BillingSettings simInfo;
    protected final PauseHandler pauseHandler;
    protected final ProxyTestCallback proxyStatusReporter;
    protected ReportCallback eventBus;

    protected final MmcReporter dozeHandler;
    protected final NetworkTypeTracker networkTypeTracker;
    protected MitmDetector sessionTracker;

    private final ProxyConnectionManager proxyConnectionManager;
    protected TrialManager trialChecker;
    protected final CacheManager notifier;

    /**
     * Cached by setNetworkType; the pause decision reads NetworkState rather than this field.
     */
    protected int networkType;
    /**
     * Stays null until the first setWifiApOn call, so that first report always triggers an
     * evaluation whatever its value.
     */
    protected Boolean wifiApOn;

    /**
     * Changed only through setState, which filters out redundant transitions.
     */
    protected com.velledex.core.ServiceState2 state = com.velledex.core.ServiceState2.STOPPED;
    /**
     * Any change to one of these preference keys makes onPreferenceChanged run a SETTINGS_CHANGE
     * evaluation that applies its result.
     */
    protected Set<String> watchedPreferences = new HashSet<String>() {{
        add(com.velledex.core.PreferenceKey.ENABLED.key);
        add(com.velledex.core.PreferenceKey.LICENSE_ACTIVE.key);
        add(com.velledex.core.PreferenceKey.PAUSE_APP.key);
        add(com.velledex.core.PreferenceKey.OPTIMIZATION_LEVEL.key);
        add(com.velledex.core.PreferenceKey.WIFI_PRIVACY.key);
        add(com.velledex.core.PreferenceKey.BLACKLIST_ENABLED.key);
        add(com.velledex.core.PreferenceKey.DNS_USE_SAFE_DNS.key);
        add(com.velledex.core.PreferenceKey.ALLOW_WIFI_COMPRESSION.key);
        add(com.velledex.core.PreferenceKey.VPN_REVOKED.key);
        add(com.velledex.core.PreferenceKey.FORWARD_ALL_CELLULAR_TRAFFIC.key);
        add(com.velledex.core.PreferenceKey.DCP_MAX_SERVER_QUOTA.key);
        add(com.velledex.core.PreferenceKey.DCP_SERVER_REGION.key);
        add(com.velledex.core.PreferenceKey.PROTECT_SECURE_WIFIS.key);
        add(com.velledex.core.PreferenceKey.WIFI_LOADBAL_ENABLED.key);
        add(com.velledex.core.PreferenceKey.DOUBLE_TAP.key);
    }};

    /**
     * Stores the collaborators and creates the network type tracker itself instead of receiving
     * it. initConnection is called from this constructor, so a subclass implementation runs before
     * the subclass's own field initializers and constructor body.
     */
    protected ConnectionPauseManager(TrafficStateListener serviceHost, Preferences settings, AgentSettings wifiInfo, ConnectionStateManager connectionMonitor,
                                     ConnectionContext connectivityInfo, NetworkCallbacks usageTracker,
                                     NetworkProbe networkTypeProvider, StoreFactory vpnStatusProvider,
                                     BillingSettings simInfo, PauseHandler pauseHandler, ProxyTestCallback proxyStatusReporter,
                                     ReportCallback eventBus, MmcReporter dozeHandler,
                                     MitmDetector sessionTracker, ProxyConnectionManager proxyConnectionManager,
                                     TrialManager trialChecker, CacheManager notifier) {
        this.serviceHost = serviceHost;
        this.settings = settings;
        this.wifiInfo = wifiInfo;
        this.connectionMonitor = connectionMonitor;
        this.connectivityInfo = connectivityInfo;
        this.usageTracker = usageTracker;
        this.networkTypeProvider = networkTypeProvider;
        this.vpnStatusProvider = vpnStatusProvider;

        this.simInfo = simInfo;
        this.pauseHandler = pauseHandler;
        this.proxyStatusReporter = proxyStatusReporter;
        this.eventBus = eventBus;
        this.dozeHandler = dozeHandler;
        this.networkTypeTracker = new NetworkTypeTracker(settings);
        this.sessionTracker = sessionTracker;
        this.proxyConnectionManager = proxyConnectionManager;
        this.trialChecker = trialChecker;
        this.notifier = notifier;

        initConnection();

        // On every callback from the connection monitor, an excessive-restarts disable is lifted
        // so the service can try again on the new network.
        connectionMonitor.addListener(new com.velledex.core.Callback() {
            @Override
            public void callback(Object data) {
                if (settings.getBoolean(com.velledex.core.PreferenceKey.DISABLED_EXCESSIVE_RESTARTS)) {
                    LOG.warn("Clearing {} for network change", com.velledex.core.PreferenceKey.DISABLED_EXCESSIVE_RESTARTS.key);
                    settings.setBoolean(PreferenceKey.DISABLED_EXCESSIVE_RESTARTS, false);
                }
            }
        });
    }

    /**
     * Called once from the constructor, before the monitor listener is registered.
     */
    protected abstract void initConnection();

    /**
     * Called from evaluateConnection after the connection monitor is updated and before any pause
     * rule is applied.
     */
    protected abstract void refreshNetworkState();

    /**
     * Called instead of pauseService when PAUSE_APP holds a value and the call is not check-only.
     */
    protected abstract void pauseForApp(String app);

    /**
     * Called with the new BSSID and the current SSID whenever evaluateConnection detects a valid
     * BSSID change.
     */
    protected abstract void pauseForMccMnc(String bssid, String ssid);

    /**
     * Receives the event's data object, which is null for every trigger except onNetworkEvent, and
     * must still return a usable state.
     */
    protected abstract NetworkState toConnectionState(Object data);

    public abstract void pauseService();

    public abstract void resumeService();

    /**
     * Called from setNetworkType right after the field is updated.
     */
    protected abstract void onNetworkTypeChanged(int networkType);

    @Override
    public final void handleConnectionType(ConnectionType connectionType) {
        final String nullToEmpty = TextUtils2.nullToEmpty(wifiInfo.getHost());
        if (connectionType == ConnectionType.WIFI && !com.velledex.common.util.LicenseFeatures.isFeatureEnabled(settings, com.velledex.core.Feature.SECUREWIFI)
                && !connectionMonitor.isCaptive() && wifiInfo.isEnabledFor(nullToEmpty) &&
                ForwardingConfigFactory.createConfig(connectivityInfo, settings, usageTracker,
                        connectivityInfo.getCurrentConnectionInfo().isSecure()).isUseSSL()) {
            LOG.warn("New UnSecured Session SSID={}", nullToEmpty);
            wifiInfo.setRealm(nullToEmpty);
        }
    }

    @Override
    public final void setListener(final ClientManager listener) {
        this.listener = listener;
    }

    @Override
    public final void setPowerSaveMode(boolean mode) {
        this.powerSaveMode = mode;
        handleConnectionEvent(false, null, NetworkEvents.EventType.POWER_SAVE_MODE_CHANGE);
    }

    @Override
    public final void setDozeMode(boolean mode) {
        this.dozeMode = mode;
        if (!mode) {
            dozeHandler.fetchMmcValue(false, null);
        }
        handleConnectionEvent(false, null, NetworkEvents.EventType.DOZE_MODE_CHANGE);
    }

    @Override
    public final void updateServiceState(boolean scheduledStart) {
        setServiceChange(scheduledStart, false);
    }

    @Override
    public final void setServiceChange(boolean pauseAndResume, boolean serviceRestart) {
        this.pauseAndResume = pauseAndResume;
        this.serviceRestart = serviceRestart;
        handleConnectionEvent(false, null, NetworkEvents.EventType.SERVICE_CHANGE);
    }

    @Override
    public final int setNetworkType(int currentNetworkType) {
        this.networkType = currentNetworkType;
        onNetworkTypeChanged(this.networkType);
        return this.networkType;
    }

    @Override
    public final int getNetworkType() {
        return networkType;
    }

    @Override
    public final void setCaptivePortal(boolean portal) {
        this.captivePortal = portal;
        handleConnectionEvent(false, null, captivePortal ? NetworkEvents.EventType.CAPTIVE_PORTAL_CAPTIVE : NetworkEvents.EventType.CAPTIVE_PORTAL_LOGGED_IN);
        if (portal) {
            sessionTracker.mitmAccepted = true;
        } else {
            sessionTracker.mitmAccepted = false;
        }
    }

    @Override
    public final boolean isCaptivePortal() {
        return captivePortal;
    }

    /**
     * The connection from the last evaluation that had an active network. The disabled branch of
     * evaluateConnection compares against it to avoid showing the disabled notification again for
     * the same connection.
     */
    private com.velledex.core.ConnectionTypeInfo lastConnection = null;
    private ClientManager listener;

    @Override
    public final void onPreferenceChanged(StoreHandle pref) {
        if (pref.name.equals(com.velledex.core.PreferenceKey.ENABLED.key) && !settings.getBoolean(com.velledex.core.PreferenceKey.ENABLED) && connectionMonitor.isConnected()) {
            lastConnection = new com.velledex.core.ConnectionTypeInfo(connectionMonitor.getConnectionType(), com.velledex.core.Encryption.NOT_APPLICABLE, connectionMonitor.getConnectionType() == ConnectionType.WIFI ? wifiInfo.getHost() : connectionMonitor.getConnectionType().name());
        }

        if (watchedPreferences.contains(pref.name)) {
            LOG.warn("onSharedPreferenceChange: preference=" + pref.name);
            handleConnectionEvent(false, null, NetworkEvents.EventType.SETTINGS_CHANGE);
        }
    }

    @Override
    public final boolean evaluateAndPause(NetworkEvents.EventType eventType) {
        return handleConnectionEvent(true, null, eventType);
    }

    @Override
    public final boolean evaluateAndResume(NetworkEvents.EventType eventType) {
        return handleConnectionEvent(false, null, eventType);
    }

    @Override
    public final void setWifiApOn(boolean isWifiApOn) {
        if (wifiApOn == null || wifiApOn != isWifiApOn) {
            this.wifiApOn = isWifiApOn;
            handleConnectionEvent(false, null, NetworkEvents.EventType.CONNECTION_CHANGE);
        }
    }

    @Override
    public void onNetworkEvent(Object data) {
        connectionMonitor.refresh();
        proxyConnectionManager.onConnectionChange(connectionMonitor.getConnectionType());
        handleConnectionEvent(false, data, NetworkEvents.EventType.CONNECTION_CHANGE);
    }

    /**
     * Base behaviour: a secure current connection clears the temporary secure-Wi-Fi disable for
     * the SSID. Subclasses can extend this, and it is called once per evaluation after the SSID
     * bookkeeping.
     */
    protected void handleWifiStateChange(NetworkState networkInfo, boolean isSsidChanged) {
        if (connectivityInfo.getCurrentConnectionInfo().isSecure()) {
            settings.setBoolean(com.velledex.core.PreferenceKey.SWF_TEMPORARILY_DISABLED_FOR_SSID, false);
        }
    }

    protected void markSecureWifiConnected(NetworkEvents.EventType eventType) {
        secureWifiConnected = true;
    }

    /**
     * Returns true when SIM restrictions require a pause. Once the retry window has run out this
     * method always returns true. An empty MCC/MNC with delay-on-error starts or continues a retry
     * window; for example, a first error at t=1000 with a 60000 ms interval retries through
     * t=61000, and a later call sets -1 and notifies. A pause also happens when every listed
     * MCC/MNC is disallowed. A null or empty list clears the restriction and returns false.
     */
    protected boolean checkSimRestriction() {
        boolean result = false;
        if (!isMccMncFailed()) {
            boolean clear = false;
            final SimRestrictionConfig restrictionConfig = MoboConfigInstance.get().getGlobal().getSimRestrictionConfig();
            if (restrictionConfig != null && restrictionConfig.hasRestriction()) {
                boolean handled = false;
                final List<String> mccmncs = simInfo.getSimMccMncs();
                final String carrier = simInfo.getSimCarrier();
                if (mccmncs != null && !mccmncs.isEmpty()) {
                    int disallowed = 0;
                    for (String mccmnc : mccmncs) {
                        // Empty entries are not counted as disallowed, so a list such as ["",
                        // "310260"] can never reach the all-disallowed pause while it is waiting
                        // to retry.
                        if (mccmnc.trim().isEmpty() && restrictionConfig.isDelayStartOnError()) {
                            if (mccMncErrorTime == 0 || mccMncErrorTime + restrictionConfig.getMaxRetryIntervalMillis() >= System.currentTimeMillis()) {
                                LOG.warn("Couldn't get MCC MNC, retrying after delay");
                                if (mccMncErrorTime == 0) {
                                    mccMncErrorTime = System.currentTimeMillis();
                                }
                                // While waiting, handled stays false, so clearSimRestriction still
                                // runs below even though this call returns true.
                                retryMccMnc();
                                result = true;
                            } else {
                                // Retry window elapsed: give up on this SIM and stop checking
                                mccMncErrorTime = -1;
                                LOG.warn("Couldn't get MCC MNC");
                                result = true;
                                pauseHandler.notifySimRestricted(mccmnc, carrier);
                                handled = true;
                                break;
                            }
                        } else if (!restrictionConfig.isAllowed(mccmnc, carrier)) {
                            disallowed++;
                        }
                    }
                    // A pass with no empty entry ends any pending retry window.
                    if (!result) {
                        mccMncErrorTime = 0;
                    }
                    // Every entry failed isAllowed; the first entry is reported as the restricted
                    // SIM.
                    if (disallowed == mccmncs.size()) {
                        LOG.warn("Disallowed MCC MNC, pausing " + mccmncs.get(0));
                        pauseHandler.notifySimRestricted(mccmncs.get(0), carrier);
                        handled = true;
                        result = true;
                    }
                }
                if (!handled) {
                    clear = true;
                }
            }
            if (clear) {
                pauseHandler.clearSimRestriction();
            }
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Checks the -1 sentinel that checkSimRestriction sets when the retry window runs out.
     */
    protected final boolean isMccMncFailed() {
        boolean result = false;
        if (mccMncErrorTime == -1) {
            result = true;
            LOG.warn("Can't get MCC MNC, pausing");
        }
        return result;
    }

    /**
     * Returns true when the connection alone calls for a pause. It also updates SSID, BSSID and
     * secure-Wi-Fi bookkeeping, drives notifications, and runs subclass hooks in a fixed order:
     * the update, handleWifiStateChange and refreshNetworkState come before the SSID hook, the SIM
     * check and the cellular check.
     */
    private boolean evaluateConnection(NetworkState networkInfo, NetworkEvents.EventType eventType) {
        LOG.warn("Connection change, service manager state: {} for {}", networkInfo, eventType);

        final GlobalConfig globalConfig = MoboConfigInstance.get().getGlobal();

        ConnectionTypeInfo connectionInfo = null;
        boolean doPause = false;
        boolean clearSsid = false;
        boolean isSsidChanged = false;
        boolean pauseForCellularNotAllowed = false;
        String bssid = null;
        boolean isBssidChanged = false;

        boolean isLicenseChanged = eventType.equals(NetworkEvents.EventType.LICENSES_CHANGE);

        // An expired trial returns at once, before any bookkeeping or notification work.
        if (TrialManager.isTrialExpired()) {
            LOG.warn("Trial: pausing due to passing trial end date");
            return true;
        }
        // Wi-Fi connections are labelled by host and other connections by type name; the result
        // stays null without an active network.
        if (networkInfo.hasActiveNetwork()) {
            connectionInfo = new ConnectionTypeInfo(networkInfo.getConnectionType(), Encryption.NOT_APPLICABLE, networkInfo.getConnectionType() == ConnectionType.WIFI ? wifiInfo.getHost() : networkInfo.getConnectionType().name());
        }
        if (networkInfo.isConnected()) {
            proxyStatusReporter.onRecentSsidChanged(wifiInfo.getHost());
        } else {
            proxyStatusReporter.setPendingLength(System.currentTimeMillis());
        }
        usageTracker.onConnectionChanged(connectivityInfo.getCurrentConnectionInfo());
        // While enabled, the notification that the disabled branch may show is cancelled with the
        // same id.
        if (settings.getBoolean(PreferenceKey.ENABLED)) {
            notifier.cancelNotification(11);
            if (!networkInfo.hasActiveNetwork()) {
                LOG.warn("No network, pausing vpn");
                doPause = true;
                clearSsid = true;
                settings.setString(PreferenceKey.SSID, null);
                secureWifiConnected = false;
            } else {
                LOG.warn("networkInfo type: {} type name: {}", networkInfo.getNetworkType(), networkInfo.getNetworkTypeName());

                boolean isWifiAP = networkInfo.isWifiApEnabled();
                // A hotspot reported either through setWifiApOn or by the network state pauses the
                // service and keeps the stored SSID.
                if ((wifiApOn != null && wifiApOn) || isWifiAP) {
                    LOG.warn("Hotspot on, pausing vpn WIFI_AP_CHANGE AP state: {} wifiManager.isWifiAP state: {}", wifiApOn, isWifiAP);
                    doPause = true;
                    clearSsid = false;
                } else if (networkInfo.isConnected()) {
                    // A VPN network that reports as blocked pauses the service.
                    if (networkInfo.isIntentNetworkVpn() && networkInfo.isBlocked()) {
                        doPause = true;
                    } else if (networkInfo.isWifi()) {
                        doPause = false;
                        onWifiNotAllowed(eventType);
                        // Wi-Fi is still paused when the global config disallows it;
                        // onWifiNotAllowed runs before that check on every connected Wi-Fi
                        // evaluation.
                        if (!globalConfig.isWifiAllowed()) {
                            LOG.warn("Wifi not allowed, pausing vpn");
                            doPause = true;
                            clearSsid = false;
                        }
                    } else {
                        clearSsid = true;
                    }
                } else {
                    settings.setString(PreferenceKey.SSID, null);
                    clearSsid = true;
                    secureWifiConnected = false;
                }
                // clearSsid replaces the earlier verdict with the blocked state. For example, with
                // no network, doPause is first true but ends up equal to networkInfo.isBlocked().
                if (clearSsid) {
                    settings.setString(PreferenceKey.SSID, null);
                    if (networkInfo.isBlocked()) {
                        doPause = true;
                    } else {
                        doPause = false;
                    }
                }
            }
        } else {
            if (connectionInfo != null && MoboConfigInstance.get().getGlobal().getToggleEnabledUIConfig().isNotifyOnDisable(connectionInfo.connectionType)) {
                if (lastConnection == null || !lastConnection.equals(connectionInfo)) {
                    notifier.showVpnDisabledNotification();
                }
            } else {
                notifier.cancelNotification(11);
            }
            doPause = false;
        }
        if (connectionInfo != null) {
            lastConnection = connectionInfo;
        }

        LOG.warn("wifi: isWifiConnectedForSecure={} connected={} suppState={}", secureWifiConnected, networkInfo.isConnected(), networkInfo.getSupplicantStateName());
        LOG.warn("wifiEnabled? {}, suppState: {} ", networkInfo.isWifiEnabled(), networkInfo.getSupplicantStateName());

        // The stored SSID is read after the branches above may have cleared it.
        String previousSsid = TextUtils2.nullToEmpty(settings.getString(PreferenceKey.SSID));
        String ssid = TextUtils2.nullToEmpty(wifiInfo.getHost());
        // && binds tighter than ||, so the stored SSID is cleared either when Wi-Fi is on but the
        // supplicant has not completed, or when the active network is of type 0
        // (ConnectivityManager.TYPE_MOBILE).
        if (networkInfo.isWifiEnabled() && !networkInfo.isSupplicantCompleted() ||
                networkInfo.getNetworkType() == 0 && networkInfo.hasActiveNetwork()) {
            if (!previousSsid.isEmpty() || !ssid.equals(previousSsid)) {
                LOG.warn("Clearing SSID");
            }
            settings.setString(PreferenceKey.SSID, null);
        }
        // BSSID tracking applies only to a connected, active TYPE_WIFI network. The comparison is
        // case-insensitive against the stored BSSID, which this class only ever clears.
        if (networkInfo.isConnected() && networkInfo.hasActiveNetwork() && networkInfo.getNetworkType() == ConnectivityManager.TYPE_WIFI) {
            bssid = wifiInfo.getToken();
            isBssidChanged = !TextUtils2.nullToEmpty(bssid).equalsIgnoreCase(TextUtils2.nullToEmpty(settings.getString(PreferenceKey.BSSID)));
            // A null BSSID or one shorter than 8 characters is treated as invalid: the stored
            // values are reset and no change is reported.
            if (bssid == null || bssid.length() < 8) {
                LOG.error("Invalid bssid={}, ssid={}", bssid, ssid);
                settings.setString(PreferenceKey.BSSID, null);
                settings.setLong(PreferenceKey.NETWORK_ACCESS_POINT_ID, 0L);
                isBssidChanged = false;
            }
        } else {
            settings.setString(PreferenceKey.BSSID, null);
            settings.setLong(PreferenceKey.NETWORK_ACCESS_POINT_ID, 0L);
        }
        if (isBssidChanged) {

            pauseForMccMnc(bssid, ssid);
            LOG.warn("New bssid={}, networkAccessPointID={}", settings.getString(PreferenceKey.BSSID), settings.getLong(PreferenceKey.NETWORK_ACCESS_POINT_ID));
        }

        // The comparison is case-insensitive against the possibly just-cleared stored SSID. For
        // example, a stored "Home" cleared to null becomes "", so a current "Home" counts as
        // changed.
        isSsidChanged = !ssid.equalsIgnoreCase(TextUtils2.nullToEmpty(settings.getString(PreferenceKey.SSID)));
        boolean shouldWarn = false;
        if (networkInfo.isWifiEnabled() && networkInfo.isWifi() && networkInfo.getNetworkType() == ConnectivityManager.TYPE_WIFI && networkInfo.hasActiveNetwork()) {
            boolean wasVpnDisconnected = false;
            if (networkInfo.hasIntent() && networkInfo.isIntentNetworkDisconnected()) {
                LOG.warn("Vpn disconnected");
                // This is true only for the first disconnected intent since the last reset, so
                // repeated disconnect events do not reset the secure-Wi-Fi state again.
                wasVpnDisconnected = !vpnDisconnected;
                vpnDisconnected = true;
            }
            if (isSsidChanged) {
                LOG.warn("New SSID={}, previous SSID={}", ssid, settings.getString(PreferenceKey.SSID));
                vpnDisconnected = false;
            }
            // A new SSID or a first VPN disconnect resets the secure-Wi-Fi state and the dialog
            // flag, then records the SSID.
            if (isSsidChanged || wasVpnDisconnected) {
                secureWifiConnected = false;
                settings.setBoolean(com.velledex.core.PreferenceKey.SECURITY_DIALOG_SHOWN, false);
                settings.setString(PreferenceKey.SSID, ssid);
            }
            // A warning is due when wifiInfo holds a pending item for this SSID and the network is
            // not captive.
            if (wifiInfo.hasPendingItem(ssid) && !connectionMonitor.isCaptive()) {
                shouldWarn = true;
            }
            LOG.warn("wifi state: ssid={} ssidChanged={} shouldWarn={}/{} iscaptive={}", ssid, isSsidChanged, shouldWarn, wifiInfo.hasPendingItem(ssid), connectionMonitor.isCaptive());
        }

        connectionMonitor.updateConnection(true);

        handleWifiStateChange(networkInfo, isSsidChanged);

        refreshNetworkState();

        // Marking is skipped for VPN-establishing, license and service-state events, so these
        // internal events do not count as a secure Wi-Fi connection.
        if (shouldWarn && eventType != NetworkEvents.EventType.ESTABLISHING_VPN && eventType != NetworkEvents.EventType.LICENSES_CHANGE &&
                eventType != NetworkEvents.EventType.SERVICE_STATE_UPDATE) {
            markSecureWifiConnected(eventType);
        }

        doPause = shouldPauseForSsid(doPause, ssid);

        // The SIM check and its retry bookkeeping run only if no earlier rule already pauses.
        if (!doPause) {
            doPause = checkSimRestriction();
        }

        if (!doPause) {
            // The current connection from connectivityInfo decides whether the network is
            // cellular, not networkInfo.
            if (!globalConfig.isCellularAllowed() && !(connectivityInfo.getCurrentConnectionInfo().connectionType == ConnectionType.WIFI)) {
                LOG.warn("Cellular not allowed, pausing");
                pauseForCellularNotAllowed = true;
            }

            if (pauseForCellularNotAllowed) {
                doPause = true;
            }
        }

        // onNetworkBlocked runs only when the final verdict is a pause and the network reports as
        // blocked.
        if (doPause && networkInfo.isBlocked()) {
            LOG.error("{} NETWORK BLOCKED", networkInfo.getNetworkTypeName());
            onNetworkBlocked();
        }
        LOG.warn("shouldPause: {}", doPause);
        return doPause;
    }

    /**
     * Hook for subclasses; the base returns the verdict unchanged.
     */
    protected boolean shouldPauseForSsid(boolean shouldPause, String ssid) {
        return shouldPause;
    }

    protected void onWifiNotAllowed(NetworkEvents.EventType eventType) {}

    protected void onNetworkBlocked() {}

    protected void retryMccMnc() {
    }

    /**
     * The tracker is updated before evaluation so that notifyConnectionEvaluated compares the new
     * state with the stored type. chckOnly changes only whether the pause and resume hooks run.
     */
    private boolean handleConnectionEvent(boolean chckOnly, Object data, NetworkEvents.EventType eventType) {
        NetworkState connectionState = toConnectionState(data);
        updateNetworkTracker(connectionState);

        boolean shouldPause = evaluateConnection(connectionState, eventType);
        notifyConnectionEvaluated();
        return applyPausingState(shouldPause, chckOnly);
    }

    /**
     * hasNetworkTypeChanged also stores the new type, so each change is reported to the session
     * tracker and event bus only once.
     */
    private void notifyConnectionEvaluated() {
        if (networkTypeTracker.hasNetworkTypeChanged()) {
            ConnectionType active = connectionMonitor.getConnectionType();
            String curSsid = wifiInfo.getHost();
            LOG.warn("onConnectionEvaluated: active={} curSsid={} suppState={}", active, curSsid, networkTypeTracker.networkInfo.getSupplicantStateName());
            sessionTracker.onNetworkChanged(curSsid, active);
            eventBus.onCancel(new ConnectionTypeHolder(active));
        }
    }

    /**
     * Returns true when the service is, or would be, paused, including when ENABLED is false,
     * which calls no hook. A set pause app takes priority and calls pauseForApp instead of
     * pauseService. Otherwise any true condition pauses; only when all are false does it return
     * false and, unless check-only, call onResumed and then resumeService.
     */
    private boolean applyPausingState(boolean pauseForConnectionState, boolean chckOnly) {
        boolean result = true;

        if (settings.getBoolean(com.velledex.core.PreferenceKey.ENABLED)) {
            String pausingApp = getPauseApp();
            boolean pauseForCaptivePortal = false;
            boolean isServicePaused = false;
            boolean isVpnRevoked = false;
            if (pausingApp != null) {
                LOG.warn("setPausingState: pausingApp=" + pausingApp);
                if (!chckOnly) {
                    pauseForApp(pausingApp);
                }
            } else if (isPowerSaveMode() || isDozing() || pauseForConnectionState || (pauseForCaptivePortal = isCaptivePortalPause()) ||
                    pauseAndResume || (isServicePaused = serviceHost.isActive()) || (isVpnRevoked = settings.getBoolean(com.velledex.core.PreferenceKey.VPN_REVOKED))) {
                LOG.warn("setPausingState: PAUSE: powerSaveMode=" + powerSaveMode + " dozeMode=" + dozeMode + " foregroundService=" + foregroundService +
                        " pauseForConnectionState=" + pauseForConnectionState + " pauseForCaptivePortal=" + pauseForCaptivePortal +
                        " pauseAndResume=" + pauseAndResume + " isServicePaused=" + isServicePaused + " isVpnRevoked=" + isVpnRevoked);
                if (!chckOnly) {
                    pauseService();
                }
            } else {
                result = false;
                LOG.debug("setPausingState: RESUME");
                if (!chckOnly) {
                    onResumed();
                    resumeService();
                }
            }
        } else {
            LOG.warn("ENABLED false, pause");
        }
        return result;
    }

    protected boolean isPowerSaveMode() {
        return powerSaveMode;
    }

    /**
     * Doze is ignored while the service runs in the foreground.
     */
    private boolean isDozing() {
        return dozeMode && !foregroundService;
    }

    protected boolean foregroundService;

    private void updateNetworkTracker(NetworkState connectionState) {
        networkTypeTracker.setNetworkInfo(connectionState);
    }

    private String getPauseApp() {
        return settings.getString(com.velledex.core.PreferenceKey.PAUSE_APP);
    }

    /**
     * A captive portal forces a pause only when the tunnel type is VPN.
     */
    private boolean isCaptivePortalPause() {
        boolean pauseForCaptivePortal = false;
        if (networkTypeProvider.getTunnelType() == TunnelType.VPN) {
            LOG.warn("Pausing for CP: " + captivePortal);
            pauseForCaptivePortal = captivePortal;
        }
        return pauseForCaptivePortal;
    }

    protected void onResumed() {
    }

    @Override
    public final void setForegroundService(boolean foreground) {
        this.foregroundService = foreground;
    }

    @Override
    public final com.velledex.core.ServiceState2 getState() {
        return state;
    }

    @Override
    public final com.velledex.core.ServiceState2 setState(com.velledex.core.ServiceState2 newState) {
        if ((newState != com.velledex.core.ServiceState2.STARTING || state != com.velledex.core.ServiceState2.STARTED) && state != newState) {
            state = newState;
            eventBus.onCancel(state);
            proxyStatusReporter.setState(state);
            LOG.warn("NetworkTrafficRedirectingState: {}", state);
        }
        return state;
    }

    @Override
    public final Transformer<Void, com.velledex.core.ServiceState2> getStateSupplier() {
        return new Transformer<Void, com.velledex.core.ServiceState2>() {
            @Override
            public com.velledex.core.ServiceState2 func(Void req) {
                return getState();
            }
        };
    }

    @Override
    public final void setShowingMainUi(String ts, boolean isShowingMainUi) {
        if (isShowingMainUi) {
            this.showingMainUiIds.add(ts);
        } else {
            showingMainUiIds.remove(ts);
        }
        LOG.info("setShowingMainUI: {}/{}", ts, isShowingMainUi);
    }

    @Override
    public final boolean isShowingMainUi() {
        boolean result = !showingMainUiIds.isEmpty();
        LOG.info("isShowingMainUI: {}", result);
        return result;
    }

    protected void onStop() {
    }

    /**
     * Persists the last network type in the LAST_NETWORK_TYPE preference, with -1 after a
     * disconnect, so it can tell when the active network type changes.
     */
    public static final class NetworkTypeTracker {

        private final Preferences prefs;
        NetworkState networkInfo;

        public NetworkTypeTracker(Preferences prefs) {
            this.prefs = prefs;
        }

        /**
         * The state is kept for later use even when it is invalid. Valid active info sets the type
         * only if none is stored yet, so that first call reports no change; valid inactive info
         * stores -1. For example, Wi-Fi then disconnect stores -1, and a later mobile network
         * makes hasNetworkTypeChanged true.
         */
        public final void setNetworkInfo(NetworkState connectionState) {
            this.networkInfo = connectionState;
            if (isNetworkInfoValid()) {
                if (connectionState.hasActiveNetwork()) {
                    if (!prefs.containsPreference(PreferenceKey.LAST_NETWORK_TYPE, false)) {
                        setLastNetworkType(connectionState.getNetworkType());
                        LOG.warn("Initialized network type {}", getLastNetworkType());
                    }
                } else {
                    LOG.warn("Disconnected from network type {}", getLastNetworkType());
                    setLastNetworkType(-1);
                }
            }
        }

        /**
         * Returns true only when valid, active info has a type different from the stored one, and
         * it stores the current type either way.
         */
        public final boolean hasNetworkTypeChanged() {
            boolean result = false;
            if (isNetworkInfoValid()) {
                if (networkInfo.hasActiveNetwork()) {
                    int type = networkInfo.getNetworkType();
                    result = getLastNetworkType() != type;
                    if (result) {
                        LOG.warn("Connection changed: lastNetworkType={} currentNetworkType={}", getLastNetworkType(), type);
                    }
                    setLastNetworkType(type);
                }
            }
            return result;
        }

        private boolean isNetworkInfoValid() {
            // Info counts as valid only when it exists, has an intent, and its supplicant is not
            // in the associated state.
            return networkInfo != null && !networkInfo.isSupplicantAssociated() && networkInfo.hasIntent();
        }

        private Integer getLastNetworkType() {
            return prefs.getInt(PreferenceKey.LAST_NETWORK_TYPE);
        }

        private void setLastNetworkType(int type) {
            prefs.setInt(PreferenceKey.LAST_NETWORK_TYPE, type);
        }
    }

    @Override
    public void onIdle() {

    }

    @Override
    public void onEventData(Object data) {

    }

    @Override
    public boolean isForceResume() {
        return false;
    }

    /**
     * Volatile, so a value written on one thread is seen by readers on other threads.
     */
    private volatile boolean safeDnsBlockFailed;

    @Override
    public final boolean isSafeDnsBlockFailed() {
        return safeDnsBlockFailed;
    }

    @Override
    public final void setSafeDnsBlockFailed(boolean failed) {
        this.safeDnsBlockFailed = failed;
    }
}
