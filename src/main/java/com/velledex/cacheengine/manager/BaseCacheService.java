/*
 * Adds Android behaviour on top of ConnectionPauseManager's pause and resume logic. It reacts to
 * connection changes, SIM restrictions, secure Wi-Fi checks and background restrictions by
 * broadcasting command intents to its own package, setting alarms and starting intent services.
 * The constructor hands its dependencies to the superclass, fills the @Inject fields through the
 * injection component, then registers a listener that sends each ConnectionType to onNetworkEvent.
 * Many methods read and write inherited state such as settings, networkType, secureWifiConnected
 * and connectionMonitor, so their results depend on what the superclass has already recorded.
 */
package com.velledex.cacheengine.manager;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.velledex.ManualModeManager;
import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.CacheHolder;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.InjectionComponent;
import com.velledex.cacheengine.NetworkUtil;
import com.velledex.cacheengine.WifiSecurityUtils;
import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.SimRestrictionConfig;
import com.velledex.cacheengine.app.wifisecurity.SecureWifiIntentService;
import com.velledex.common.cachestats.CacheSummary;
import com.velledex.common.cache3.StatisticDao;
import com.velledex.common.cache3.StoreFactory;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.common.logging.TunnelType;
import com.velledex.core.Callback;
import com.velledex.core.EventStore;
import com.velledex.core.NetworkCallbacks;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.core.TrialManager;
import com.velledex.core.NetworkEvents.EventType;
import com.velledex.cache2.ConnectionContext;
import com.velledex.cache2.ConnectionStateManager;
import com.velledex.cache2.ForwardingConfigFactory;
import com.velledex.f.mitm.MitmDetector;
import com.velledex.nio.SharedHolder;
import com.velledex.nio.SocketManagerProvider;
import com.velledex.platform.BroadcastHelper;
import com.velledex.proxyserver.ProxyConnectionManager;
import com.velledex.proxyserver.ProxyTestCallback;
import com.velledex.cache4.AgentSettings;
import com.velledex.cache4.BillingSettings;
import com.velledex.cache4.ReportCallback;
import com.velledex.util.ConnectivityUtils;
import com.velledex.util.ServiceStarter;

import java.sql.SQLException;
import java.util.List;

import javax.inject.Inject;

public abstract class BaseCacheService extends ConnectionPauseManager
{
    public BaseCacheService(Context context, TrafficStateListener trafficStateListener, Preferences prefs, AgentSettings agentStats, ConnectionStateManager connectionMonitor, ConnectionContext wifiInfo, NetworkCallbacks state, NetworkProbe logService, StoreFactory cache, BillingSettings billingStateMaintainer, PauseHandler simRestrictionListener, ProxyTestCallback proxyConnectionPool, ReportCallback mobiReportConfig, MmcReporter mmcReporter, MitmDetector mitmDetector, ProxyConnectionManager nioConnectionPool, TrialManager trialManager, CacheManager statsChecker) {
        super(trafficStateListener,
                prefs,
                agentStats, connectionMonitor, wifiInfo, state, logService, cache, billingStateMaintainer,
                simRestrictionListener, proxyConnectionPool, mobiReportConfig, mmcReporter, mitmDetector,
                nioConnectionPool, trialManager, statsChecker);
        ((InjectionComponent)CacheHolder.INSTANCE.getCache(context.getApplicationContext()).load()).injectManagerHelper(this);
        // Registered after injection has run, so an event delivered to onNetworkEvent already
        // finds serviceHelper and context set.
        connectionMonitor.addListener(new Callback<ConnectionType>() {
            @Override
            public final void callback(ConnectionType type) {
                BaseCacheService.this.onNetworkEvent(type);
            }
        });
        // Supplies the socket manager used by the reachability check in
        // queryBackgroundRestrictions.
        this.dataHolder = new SharedHolder();
    }

    private final SocketManagerProvider dataHolder;
    @Inject
    protected Context context;
    @Inject
    protected EventStore prefs;
    /**
     * Passed to ServiceStarter when services are started and to the background-limits handler in
     * onNetworkBlocked.
     */
    @Inject
    protected ServiceStateChecker backgroundLimits;
    @Inject
    protected ManagerHolder notifier2;

    @Inject
    protected ManualModeManager serviceHelper;

    @Override
    protected final boolean checkSimRestriction() {
        if (isMccMncFailed()) {
            return true;
        } else {
            SimRestrictionConfig restrictionConfig = MoboConfigInstance.get().getGlobal().getSimRestrictionConfig();
            // All four conditions must hold. For example, a config with a restriction on API 28
            // without READ_PHONE_STATE notifies the pause handler with empty values and returns
            // true. The same setup on API 25 falls through to the superclass.
            if (restrictionConfig != null && restrictionConfig.hasRestriction() && Build.VERSION.SDK_INT >= 26 && !CacheUtilities.hasReadPhoneStatePermission(this.context)) {
                this.pauseHandler.notifySimRestricted("", "");
                return true;
            } else {
                return super.checkSimRestriction();
            }
        }
    }

    @Override
    protected final void retryMccMnc() {
        final SimRestrictionConfig restrictionConfig = MoboConfigInstance.get().getGlobal().getSimRestrictionConfig();
        AlarmManager alarmManager = (AlarmManager)this.context.getSystemService(Context.ALARM_SERVICE);
        // Request code 0 and flags 0 identify this broadcast, so a later call with the same action
        // and extras reuses the same PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this.context, 0, new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", 510), 0);
        if (alarmManager != null) {
            // Alarm type 1 is AlarmManager.RTC, a wall-clock alarm that does not wake the device.
            // With a retry interval of 60000 ms, the command broadcast fires about one minute from
            // now.
            alarmManager.set(1, System.currentTimeMillis() + restrictionConfig.getRetryIntervalMillis(), pendingIntent);
        }
    }

    /**
     * Sends the event as its ordinal under "extraInfo". The receiving service must map it back
     * with the same EventType order, so reordering the enum changes what it reads.
     */
    protected final void launchIntentService(Class<?> service, EventType eventType) {
        LOG.warn("launchSecureWifiIntentService: " + eventType);
        Intent intent = new Intent(this.context, service)
        .putExtra("extraInfo", eventType.ordinal());
        ServiceStarter.startServiceCompat(this.context, intent, backgroundLimits);
    }

    @Override
    protected final void markSecureWifiConnected(EventType eventType) {
        super.markSecureWifiConnected(eventType);
        LOG.warn("onWifiConnected: enabled={}, disabledExcessiveRestarts={}", Boolean.valueOf(settings.getBoolean(PreferenceKey.ENABLED)), Boolean.valueOf(settings.getBoolean(PreferenceKey.DISABLED_EXCESSIVE_RESTARTS)));
        if (settings.getBoolean(PreferenceKey.ENABLED) && !settings.getBoolean(PreferenceKey.DISABLED_EXCESSIVE_RESTARTS)) {
            DataCompressionProxyForwardingConfig forwardingConfig = ForwardingConfigFactory.createConfig(connectivityInfo, settings, usageTracker, false);
            boolean canStartVPn =  NetworkUtil.isVpnConnectionAllowed(context, LOG , state);
            boolean enableForwarding = forwardingConfig.isEnableForwarding();
            boolean useSsl = forwardingConfig.isUseSSL();
            TunnelType tunnelType = this.networkTypeProvider.getTunnelType();
            boolean hasVpn = this.settings.getBoolean(PreferenceKey.HASVPN);
            LOG.warn("isEnableForwarding: {}, useSSL: {}, canStartVpn: {}, serviceType: {}, serviceState: {}, HasVpn: {}", enableForwarding, useSsl, canStartVPn, tunnelType, networkType, hasVpn);
            // Launches only when forwarding is enabled, SSL is used, and either a VPN may start or
            // the tunnel is a proxy. For example, true, true, canStartVpn false and PROXY
            // launches, but useSsl false returns here. This log line is also written when only the
            // VPN or proxy condition fails.
            if (!(enableForwarding && useSsl && (canStartVPn || tunnelType == TunnelType.PROXY))) {
                LOG.warn("dcp configuration does not have enable forwarding and does not use SSL.");
                return;
            }

                this.launchIntentService(SecureWifiIntentService.class, eventType);

        }

    }
    @Override
    protected void pauseForApp(String packageName) {
        Intent intent = new Intent("com.velledex.cacheengine.ACTION_COMMAND");
        sendCommand(intent.putExtra("command", 3).putExtra("string", packageName));
    }

    @Override
    public void pauseService() {
        // Only acts when networkType is 4. For any other value the service host is left as it is,
        // and resumeService follows the same rule.
        if(networkType == 4)
        {
            serviceHost.stop();
        }
    }

    @Override
    public void resumeService() {
        if (networkType == 4)
            serviceHost.start();
    }

    /**
     * Every command in this class goes out through this broadcast to the app's own package.
     */
    private void sendCommand(Intent intent) {
        BroadcastHelper.broadcastToPackage(context, intent);
    }

    @Override
    protected final void pauseForMccMnc(String bssid, String ssid) {
        CacheSummary ap;

        try {
            this.vpnStatusProvider.getConnectionDao().open();
            ap = this.vpnStatusProvider.getConnectionDao().findOrCreateAccessPoint(bssid, ssid, WifiSecurityUtils.getWifiInfoJson(this.context));
        } catch (SQLException e) {
            LOG.error("findOrCreateAccessPoint bssid={}, ssid={}", bssid, ssid, e);
            ap = null;

        } finally {
            this.vpnStatusProvider.getConnectionDao();
        }

        // Saved even when the lookup failed, so the BSSID preference can change while
        // NETWORK_ACCESS_POINT_ID keeps its previous value.
        settings.setString(PreferenceKey.BSSID, bssid);
        // After an SQLException ap is null, so no access point id is recorded.
        if (ap == null) {
            return;
        }
        settings.setLong(PreferenceKey.NETWORK_ACCESS_POINT_ID, ap.id);
        LOG.warn("newBssid bssid={}, ssid={}, networkAccessPointId={}", bssid, ssid, Long.valueOf(ap.id));
        // When location tracking is on and the record has no latitude, or a latitude of exactly
        // 0.0, the record is removed by id. The cast requires the connection DAO to also be a
        // StatisticDao.
        if(MoboConfigInstance.get().getGlobal().isTrackWifiApLocation() && ap != null && (ap.latitude == null || ap.latitude.doubleValue() == 0.0))
        {
            prefs.removeById(ap.id, (StatisticDao) vpnStatusProvider.getConnectionDao());
        }
    }

    @Override
    protected final void onNetworkBlocked() {
        // The handling is delegated, using the same checker that controls service starts.
        CacheUtilities.handleBackgroundExecutionLimits(backgroundLimits, context, this.networkTypeProvider);
    }
    protected void cancelNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels by id, so it only clears the notification that was posted under 1988.
        notificationManager.cancel(1988);


    }
    @Override
    public void onNetworkEvent(Object event) {
        super.onNetworkEvent(event);
        if (!secureWifiConnected) {
            this.serviceHelper.onDisconnect();
        }
        // The notification is kept only while Wi-Fi is on, not connected and airplane mode is off.
        // Any other combination, such as Wi-Fi connected, cancels it.
        if (!ConnectivityUtils.isWifiEnabled2(context) || ConnectivityUtils.isWifiConnected(context) || ConnectivityUtils.isAirplaneModeOn(context)) {
            cancelNotification(context);
        }
    }

    @Override
    protected final void initConnection() {
        // Reset to 1 on every call, even when the one-time setup below is skipped.
        networkType = 1;
        if (!settings.getBoolean(PreferenceKey.SERVICE_MANAGER_STATE_INITIALIZED)) {
            // The flag is stored in preferences, so the SSID snapshot below runs once per stored
            // state and not on every initConnection.
            settings.setBoolean(PreferenceKey.SERVICE_MANAGER_STATE_INITIALIZED, true);
            secureWifiConnected = connectionMonitor.getConnectionType() == ConnectionType.WIFI;
            if (secureWifiConnected) {
                // Records the host from the connection context as the SSID when on Wi-Fi, and
                // clears it to null otherwise.
                settings.setString(PreferenceKey.SSID, wifiInfo.getHost());
            } else {
                settings.setString(PreferenceKey.SSID, (String) null);
            }
            LOG.warn("initializeServiceState: isWifiConnectedForSecure=" + secureWifiConnected + " SSID=" + settings.getString(PreferenceKey.SSID));
        }
    }

    @Override
    protected final void onNetworkTypeChanged(int serviceState) {
        // Broadcasts the new state value so listeners in the package can follow changes.
        sendCommand(new Intent("com.velledex.cacheengine.STATE_CHANGE").putExtra("state", serviceState));
    }

    @Override
    protected final NetworkState toConnectionState(Object event) {
        // Builds a new NetworkStateMonitor for each event, so no state is kept between calls.
        return new NetworkStateMonitor(context, event);
    }

    @Override
    protected final boolean shouldPauseForSsid(boolean shouldPause, String ssid) {
        boolean result = shouldPause;
        if (this.secureWifiConnected) {
            result = this.serviceHelper.shouldPause(shouldPause, ssid);
        }

        return result;
    }

    @Override
    protected final void onWifiNotAllowed(EventType eventType) {
        // Launches the secure Wi-Fi service only for CONNECTION_CHANGE events on Wi-Fi when
        // background location access is missing, because the connection state cannot be evaluated
        // without it.
        if (eventType.equals(EventType.CONNECTION_CHANGE) &&
                (!WifiSecurityUtils.hasBackgroundLocationAccess(this.context))
                && (connectionMonitor.getConnectionType() == ConnectionType.WIFI)) {
            LOG.warn("Q: launching securewifiIntentService due to unable to evaluate conn state");
            this.launchIntentService(SecureWifiIntentService.class, eventType);
        }

    }


    @Override
    public final void queryBackgroundRestrictions(Callback<Boolean> callback) {
        if (!ConnectivityUtils.isWifiConnected(context)) {
            ConnectivityUtils.checkInternetReachable(context, callback, dataHolder.getSocketManager());
            return;
        }
        callback.callback(false);
    }

    @Override
    public final void startRestrictionWatch() {
        // onStop runs before the query starts, and the callback then either pauses or
        // re-evaluates.
        this.onStop();
        this.queryBackgroundRestrictions(new Callback() {
            @Override
            public final void callback(Object result) {
                Boolean restrictionsEnabled = (Boolean)result;
                // A null result is treated like false and takes the resume path.
                if (restrictionsEnabled != null && restrictionsEnabled) {
                    ConnectionPauseManager.LOG.warn("Background restrictions enabled, pausing");
                    BaseCacheService.this.pauseService();
                }
                else
                {
                    ConnectionPauseManager.LOG.warn("Background restrictions changed");
                    BaseCacheService.this.evaluateAndResume(EventType.BACKGROUND_RESTRICTIONS_CHANGE);
                }
            }
        });
    }

    @Override
    protected final boolean isPowerSaveMode() {
        // On API 26 and higher this always reports false, whatever the superclass returns.
        return super.isPowerSaveMode() && Build.VERSION.SDK_INT < 26;
    }

    // Keeps the unsecured Wi-Fi screen out of the recents list when it is the top activity.
    @Override
    @TargetApi(23)
    protected final void refreshNetworkState() {
        int version = Build.VERSION.SDK_INT;
        LOG.debug("version: " + version);
        // RecentTaskInfo.topActivity is available only from API 23, which this check ensures. Only
        // the first app task is inspected.
        if (version >= 23) {
            try {
                if (this.connectionMonitor.isConnected()) {
                    ActivityManager activityManager = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
                    if (activityManager != null) {
                        List<ActivityManager.AppTask> appTasks = activityManager.getAppTasks();
                        if (appTasks != null && appTasks.size() > 0) {
                            ActivityManager.AppTask task = appTasks.get(0);
                            if (task != null && task.getTaskInfo() != null && task.getTaskInfo().topActivity != null) {
                                LOG.warn("topActivity: " + task.getTaskInfo().topActivity.getClassName());
                                // Matches by substring, so any class name containing this text is
                                // excluded from recents.
                                if (task.getTaskInfo().topActivity.getClassName().contains("UnsecuredWifiNetworkActivity")) {
                                    appTasks.get(0).setExcludeFromRecents(true);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Every exception from the task lookup is logged and dropped, so a failure here
                // never reaches the caller.
                LOG.error("error : " + e);
            }
        }
    }
}
