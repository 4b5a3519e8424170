package com.velledex.cacheengine.manager;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.velledex.cache2.ConnectionContext;
import com.velledex.cache2.ConnectionStateManager;
import com.velledex.cache4.AgentSettings;
import com.velledex.cacheengine.CacheHolder;
import com.velledex.cacheengine.InjectionComponent;
import com.velledex.common.cache3.StoreFactory;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.core.Preferences;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.proxyserver.CaptivePortalDetector;
import com.velledex.proxyserver.ProxyConnectionManager;
import com.velledex.proxyserver.ProxyServerContext;
import com.velledex.util.ServiceStarter;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Checks off the main thread whether the current network is behind a captive portal, and hands
 * the answer to the connection monitor, the service state and the proxy's path manager.
 */
public class CaptivePortalCheckTaskService extends IntentService {
    private static final Logger LOG = LoggerFactory2.INSTANCE.getLogger(CaptivePortalCheckTaskService.class.getSimpleName());

    @Inject ConnectionStateManager portalReporter;
    @Inject Preferences featureFlags;
    @Inject ConnectionContext connectivityMonitor;
    @Inject StoreFactory networkInfo;
    @Inject ServiceManagerDelegate loginSession;
    @Inject ProxyConnectionManager proxyServer;
    @Inject ProxyServerContext proxyConfig;
    @Inject MmcReporter hostStatus;
    @Inject ServiceStateChecker tracker;
    @Inject AgentSettings prefs;
    @Inject NetworkProbe captiveArgs;

    public CaptivePortalCheckTaskService() {
        // The name of the IntentService worker thread.
        super("CaptivePortalCheckTaskService");
    }

    /**
     * Starts the check; the probe names the service class of the app.
     */
    public static void triggerCheck(Context context, ServiceStateChecker checker, NetworkProbe probe, String source) {
        LOG.warn("triggerCheck: source={}", source);
        // The intent targets the probe's event class; the "source" extra is only used in the log
        // line.
        ServiceStarter.startServiceCompat(context, new Intent(context, probe.getEventClass()).putExtra("source", source), checker);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ((InjectionComponent) CacheHolder.INSTANCE.getCache(getApplicationContext()).load()).injectCaptivePortalCheckService(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time, so the blocking detection
        // does not stall the main thread.
        final boolean captive = CaptivePortalDetector.isCaptive();
        // A null intent is still checked; only the logged source is null.
        LOG.warn("Captive portal check: source={} captive={}", intent == null ? null : intent.getStringExtra("source"), captive);
        // The same answer goes to the connection monitor, the proxy and the service state, in this
        // order.
        portalReporter.setCaptive(captive);
        proxyServer.setCaptive(captive);
        loginSession.setCaptivePortal(captive);
    }
}
