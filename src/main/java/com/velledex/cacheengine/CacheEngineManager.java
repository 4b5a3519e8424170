package com.velledex.cacheengine;

import android.content.Context;
import android.widget.Toast;

import com.velledex.accountstore.PreferencesStore;
import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cache2.ConnectionContext;
import com.velledex.cache2.ConnectionStateManager;
import com.velledex.cache2.DefaultCacheFileFactory;
import com.velledex.cache4.BillingSettings;
import com.velledex.cache4.CacheAllocator;
import com.velledex.cache4.ReportCallback;
import com.velledex.cache4.ReportFileSource;
import com.velledex.cache4.ServerQuotaOperations;
import com.velledex.cacheengine.manager.AgentHost;
import com.velledex.cacheengine.manager.BaseCacheManager2;
import com.velledex.cacheengine.manager.CacheFront;
import com.velledex.cacheengine.manager.CacheManager;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.cacheengine.manager.ServiceManagerDelegate;
import com.velledex.common.cache3.CacheStoreProvider2;
import com.velledex.common.cache3.SqlStoreProvider;
import com.velledex.common.cache3.StoreFactory;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.common.storage.base.StorageManager;
import com.velledex.core.ConnectionTypeInfo;
import com.velledex.core.Encryption;
import com.velledex.core.NetworkCallbacks;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.device.BlacklistStore;
import com.velledex.device.Synchronizer;
import com.velledex.f.mitm.MitmDetector;
import com.velledex.json.JsonParser2;
import com.velledex.mmcclient.ConnectionState;
import com.velledex.mmcclient.LogPostScheduler;
import com.velledex.mmcclient.ManagementConsoleClient;
import com.velledex.mmcclient.ManagementConsoleManager;
import com.velledex.mmcclient.ObjectSerializer;
import com.velledex.mmcclient.TimeSource;
import com.velledex.proxyserver.ProxyTestCallback;
import com.velledex.q.transfer.ReaderFactory;

import java.util.Random;

/**
 * The Android manager of the cache engine: BaseCacheManager2 with the app's hooks.
 */
public class CacheEngineManager extends BaseCacheManager2 {
    private final Context context;

    public CacheEngineManager(Context context, ConnectionContext connectionContext, ConnectionState connectionState,
            NetworkProbe networkInfo, Preferences preferences, NetworkCallbacks networkCallbacks, AgentHost agentHost,
            StorageManager storageManager, BillingSettings billingSettings, StoreFactory storeFactory,
            SqlStoreProvider sqlStoreProvider, ProxyTestCallback proxyTestCallback,
            ConnectionStateManager connectionStateManager, ReportCallback reportCallback, CacheFront cacheFront,
            Synchronizer synchronizer, JsonParser2 jsonParser, ServerQuotaOperations serverQuotaOperations,
            ManagementConsoleClient managementConsoleClient, LogPostScheduler logPostScheduler, TimeSource timeSource,
            BlacklistStore blacklistStore, CacheStoreProvider2 cacheStoreProvider, CacheManager cacheManager,
            MitmDetector mitmDetector, CacheAllocator cacheAllocator, ObjectSerializer serializer,
            ReportFileSource reportFileSource, NetworkSettingsManager networkSettingsManager,
            ServiceManagerDelegate serviceManagerDelegate) {
        // A new Random and a new DefaultCacheFileFactory are made for each manager, not injected.
        super(connectionContext, connectionState, networkInfo, preferences, networkCallbacks, agentHost,
                storageManager, billingSettings, storeFactory, sqlStoreProvider, proxyTestCallback,
                connectionStateManager, new Random(), reportCallback, new DefaultCacheFileFactory(), cacheFront,
                synchronizer, jsonParser, serverQuotaOperations, managementConsoleClient, logPostScheduler,
                timeSource, blacklistStore, cacheStoreProvider, cacheManager, mitmDetector, cacheAllocator, serializer,
                reportFileSource, networkSettingsManager, serviceManagerDelegate);
        this.context = context;
    }

    /**
     * Turns the client off; a user-visible reason is also shown.
     */
    @Override
    protected void disableWithReason(String reason, boolean isUserVisible) {
        logger.warn("disableWithReason: {}", reason);
        // The state command goes out before the toast, so the client is turned off whether or not
        // the reason is shown.
        ServiceManager.sendStateCommand(context, false);
        if (isUserVisible) {
            // Only user-visible reasons reach the screen; the others are only logged.
            notifier.showToast(reason, Toast.LENGTH_LONG);
        }
    }

    /**
     * The Wi-Fi security of the connection type as the connection context knows it; NOT_APPLICABLE
     * for the others.
     */
    @Override
    protected Encryption getConnectionPolicy(ConnectionType connectionType) {
        // A connection type the config has no info for falls through to NOT_APPLICABLE.
        final ConnectionTypeInfo info = cacheConfig.getConnectionInfo(connectionType);
        if (info != null) {
            for (Encryption encryption : Encryption.values()) {
                // Matches on toString, not name(); a security type that is null or matches no
                // constant also gives NOT_APPLICABLE.
                if (encryption.toString().equals(info.securityType)) {
                    return encryption;
                }
            }
        }
        return Encryption.NOT_APPLICABLE;
    }

    /**
     * Only logs; nothing else runs at this stage.
     */
    @Override
    protected void onInitialize() {
        logger.info("onInitialize");
    }

    /**
     * Starts the management console agent over the stores that register opened: its task runner,
     * and its thread, which the connection context keeps so that the service can wake it and flush
     * can stop it.
     */
    @Override
    protected void onPreferencesReady(PreferencesStore objectManager) {
        logger.info("onPreferencesReady");
        // Created first because the agent below takes it as a constructor argument.
        connectionHandler = createConnectionHandler(objectManager);
        // The phone number is read once and passed in as a String, so this agent does not see
        // later changes to it.
        ManagementConsoleManager agent = new ManagementConsoleManager(connectionSettings, syncManager,
                preferencesService, accountManager, objectManager, settings, connectionHandler,
                statsProvider.getPhoneNumber(), requestHandler, dataRecorder, statsProvider, statsHolder, cacheState);
        // Stored on the config before startManager, so the agent can be reached there once it
        // runs.
        cacheConfig.proxyConfig = agent;
        agent.startManager();
    }

    @Override
    protected void setTethering(boolean restrictTethering) {
        // true stores that tethering is disallowed.
        settings.setBoolean(PreferenceKey.TETHERING_DISALLOWED, restrictTethering);
    }

    @Override
    protected ReaderFactory createCacheSource() {
        // A new factory is returned on every call.
        return new DirectoryReaderFactory();
    }

    /**
     * Only logs; nothing else runs at this stage.
     */
    @Override
    protected void onBootstrap() {
        logger.info("onBootstrap");
    }

    @Override
    protected void reportError(String errorMessage) {
        logger.error(errorMessage);
    }
}
