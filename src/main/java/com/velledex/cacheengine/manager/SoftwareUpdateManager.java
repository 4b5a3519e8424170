package com.velledex.cacheengine.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velledex.cacheengine.CacheHolder;
import com.velledex.cacheengine.InjectionComponent;
import com.velledex.common.billing.ProductManagerFactory;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.core.PreferenceKey;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.util.ServiceStarter;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Receives the software update check broadcast and connectivity changes, and starts
 * SoftwareUpdateCheckIntentService when auto update is on, the device is connected and a check is
 * due.
 */
public class SoftwareUpdateManager extends BroadcastReceiver {
    private static final Logger LOG = LoggerFactory2.INSTANCE.getLogger(SoftwareUpdateManager.class.getSimpleName());

    @Inject com.velledex.cache2.ConnectionContext connectionContext;
    @Inject com.velledex.cache2.ConnectionStateManager connectionStateManager;
    @Inject com.velledex.core.Preferences preferences;
    @Inject com.velledex.core.NetworkCallbacks networkCallbacks;
    @Inject com.velledex.common.cache3.StoreFactory storeFactory;
    @Inject AgentHost agentHost;
    @Inject com.velledex.proxyserver.ProxyTestState proxyTestState;
    @Inject com.velledex.proxyserver.ProxyTestCallback proxyTestCallback;
    @Inject CacheFront cacheFront;
    @Inject com.velledex.common.logging.NetworkProbe networkProbe;
    @Inject DataCompressionProxyManager dataCompressionProxyManager;
    @Inject ServiceStateChecker serviceStateChecker;
    @Inject ServiceManagerDelegate serviceManagerDelegate;
    @Inject ProductManagerFactory productManagerFactory;

    /**
     * Fields are injected on every broadcast, before any of them is read, because onReceive is the
     * only entry point.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        ((InjectionComponent) CacheHolder.INSTANCE.getCache(context.getApplicationContext()).load()).injectSoftwareUpdateManager(this);
        // With auto update off, nothing else is checked and no service is started.
        if (!preferences.getBoolean(PreferenceKey.AUTOUPDATE_ENABLED)) {
            LOG.debug("SoftwareUpdate: auto update off");
            return;
        }
        // Both must hold. The service checks the connection again when it runs, because the
        // network can drop before its intent is handled.
        if (connectionStateManager.isConnected()
                && SoftwareUpdateSchedule.INSTANCE.isSoftwareUpdateCheckTime(preferences)) {
            // The check itself runs in the IntentService's worker thread, not in onReceive.
            ServiceStarter.startServiceCompat(context,
                    new Intent(context, SoftwareUpdateCheckIntentService.class), serviceStateChecker);
        }
    }
}
