package com.velledex.cacheengine;

import android.content.Context;

import com.velledex.cache2.ConnectionContext;
import com.velledex.cache2.ConnectionStateManager;
import com.velledex.cache4.BillingSettings;
import com.velledex.cache4.CacheAllocator;
import com.velledex.cache4.ReportCallback;
import com.velledex.cache4.ReportFileSource;
import com.velledex.cache4.ServerQuotaOperations;
import com.velledex.cacheengine.manager.AgentHost;
import com.velledex.cacheengine.manager.BaseCacheManager;
import com.velledex.cacheengine.manager.CacheFront;
import com.velledex.cacheengine.manager.CacheManager;
import com.velledex.cacheengine.manager.ManagerService;
import com.velledex.cacheengine.manager.ServiceManagerDelegate;
import com.velledex.common.cache3.CacheStoreProvider2;
import com.velledex.common.cache3.SqlStoreProvider;
import com.velledex.common.cache3.StoreFactory;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.common.storage.base.StorageManager;
import com.velledex.core.NetworkCallbacks;
import com.velledex.core.Preferences;
import com.velledex.core.TrialManager;
import com.velledex.device.BlacklistStore;
import com.velledex.device.Synchronizer;
import com.velledex.f.mitm.MitmDetector;
import com.velledex.json.JsonParser2;
import com.velledex.mmcclient.ConnectionState;
import com.velledex.mmcclient.LogPostScheduler;
import com.velledex.mmcclient.ManagementConsoleClient;
import com.velledex.mmcclient.ObjectSerializer;
import com.velledex.mmcclient.TimeSource;
import com.velledex.proxyserver.ProxyTestCallback;

/**
 * The ClientManager of the app: BaseCacheManager over a CacheEngineManager, which it creates on the
 * first policy query.
 */
public class CacheEngineComponentImpl extends BaseCacheManager {
    private final Context context;
    private final MitmDetector mitmDetector;
    private final CacheAllocator cacheAllocator;
    private final ObjectSerializer serializer;
    private final ReportFileSource reportFileSource;
    private final ServiceManagerDelegate serviceManagerDelegate;

    public CacheEngineComponentImpl(Context context, ConnectionContext connectionContext,
            ConnectionState connectionState, NetworkProbe networkProbe, Preferences preferences, AgentHost agentHost,
            StorageManager storageManager, BillingSettings billingSettings, StoreFactory storeFactory,
            SqlStoreProvider sqlStoreProvider, ProxyTestCallback proxyTestCallback,
            ConnectionStateManager connectionStateManager, BlacklistStore blacklistStore,
            CacheStoreProvider2 cacheStoreProvider, ReportCallback reportCallback, CacheFront cacheFront,
            Synchronizer synchronizer, JsonParser2 jsonParser, NetworkCallbacks networkCallbacks,
            ServerQuotaOperations serverQuotaOperations, ManagementConsoleClient managementConsoleClient,
            LogPostScheduler logPostScheduler, TimeSource timeSource, CacheManager cacheManager,
            MitmDetector mitmDetector, CacheAllocator cacheAllocator, ObjectSerializer serializer,
            ReportFileSource reportFileSource, NetworkSettingsManager networkSettingsManager,
            TrialManager trialManager, ServiceManagerDelegate serviceManagerDelegate) {
        super(connectionContext, connectionState, networkProbe, preferences, agentHost, storageManager,
                billingSettings, storeFactory, sqlStoreProvider, proxyTestCallback, connectionStateManager,
                blacklistStore, cacheStoreProvider, reportCallback, cacheFront, synchronizer, jsonParser,
                networkCallbacks, serverQuotaOperations, managementConsoleClient, logPostScheduler, timeSource,
                cacheManager, networkSettingsManager, trialManager);
        // These six are not passed to the base class; they are kept so that createManager can hand
        // them to each new CacheEngineManager.
        this.context = context;
        this.mitmDetector = mitmDetector;
        this.cacheAllocator = cacheAllocator;
        this.serializer = serializer;
        this.reportFileSource = reportFileSource;
        this.serviceManagerDelegate = serviceManagerDelegate;
    }

    /**
     * Enables the client again: its next policy query creates a new manager.
     */
    @Override
    public void activate() {
        // The client is enabled before refresh, so that refresh already sees it as enabled.
        setClientEnabled(true);
        refresh();
    }

    /**
     * Flags are posted on the event bus for whoever handles them.
     */
    @Override
    public void applyFlag(ClientFlag clientFlag) {
        log.warn("applyFlag: {}", clientFlag);
        // The registry's onCancel is what posts the flag; nothing else is done with it here.
        managerRegistry.onCancel(clientFlag);
    }

    @Override
    protected ManagerService createManager() {
        // Arguments map onto the CacheEngineManager constructor by position. If either list is
        // reordered, values of the same type would swap without a compile error.
        return new CacheEngineManager(context, clientFactory, serverConnector, taskExecutor, preferences,
                statsTracker, deviceInfo, eventSender, sessionStore, cacheConfig, cacheLimit, proxyServer,
                requestFactory, managerRegistry, bbStore, cacheSource, timer, downloader, sessionInitializer,
                pageLoader, pageReader, streamFactory, cacheStore, cleaner, mitmDetector, cacheAllocator, serializer,
                reportFileSource, cacheEngine, serviceManagerDelegate);
    }
}
