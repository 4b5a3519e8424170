package com.velledex.cacheengine.manager;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cache.CacheEngine;
import com.velledex.cache.ProxyContext;
import com.velledex.f.mitm.MitmDetector;
import com.velledex.cache2.CacheFileFactory;
import com.velledex.cache2.ConnectionContext;
import com.velledex.cache2.ConnectionStateManager;
import com.velledex.cache2.ResponseCacheIndex;
import com.velledex.f.stats.ListenerTypes.ListenerFactoryBase;
import com.velledex.cacheengine.NetworkSettingsManager;
import com.velledex.common.cache.AccountLookup;
import com.velledex.common.cache.AccountManagerLookup;
import com.velledex.common.cache.ConcurrentIntSet;
import com.velledex.common.cache.IdNameMap;
import com.velledex.common.cache.IntSet;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.common.logging.TunnelType;
import com.velledex.common.logging.stats.MeasurementSeries;
import com.velledex.common.storage.base.StorageManager;
import com.velledex.common.storage.base.ValueListener;
import com.velledex.common.cache3.CacheStoreProvider2;
import com.velledex.common.cache3.ResponseHashStore;
import com.velledex.common.cache3.SqlStoreProvider;
import com.velledex.common.cache3.StoreFactory;
import com.velledex.common.cache2.BackedValue;
import com.velledex.common.cache2.BackingStoreValue;
import com.velledex.common.cache2.CacheDirectory;
import com.velledex.core.CacheMode2;
import com.velledex.core.Callback;
import com.velledex.core.ConfigHolder;
import com.velledex.core.Diagnostics;
import com.velledex.core.Encryption;
import com.velledex.core.NetworkCallbacks;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.core.SettingDefaults;
import com.velledex.core.SystemClock2;
import com.velledex.q.error.LoadException;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.q.paths.AppDirectory;
import com.velledex.q.transfer.EntryReader;
import com.velledex.q.transfer.ReaderFactory;
import com.velledex.json.JsonParser2;
import com.velledex.logging.LogLevel;
import com.velledex.proxyserver.ProxyRequestRouter;
import com.velledex.proxyserver.ProxyTestCallback;
import com.velledex.proxyserver.stats.RequestStatsReporter;
import com.velledex.cache4.BillingSettings;
import com.velledex.cache4.CacheAllocator;
import com.velledex.cache4.DynamicCacheAllocator;
import com.velledex.cache4.HttpUtils;
import com.velledex.cache4.ReportCallback;
import com.velledex.cache4.ReportFileSource;
import com.velledex.cache4.ServerQuotaOperations;
import com.velledex.accountstore.AccountManager;
import com.velledex.accountstore.PreferencesStore;
import com.velledex.datasource.cache.AggregationManager;
import com.velledex.datasource.cache.DataUsageAggregator;
import com.velledex.n.aggregation.model.StatisticStore;
import com.velledex.device.BlacklistStore;
import com.velledex.device.Synchronizer;
import com.velledex.mmcclient.ConnectionState;
import com.velledex.mmcclient.LogPostScheduler;
import com.velledex.mmcclient.ManagementConsoleClient;
import com.velledex.mmcclient.ManagementConsoleManager2;
import com.velledex.mmcclient.ObjectSerializer;
import com.velledex.mmcclient.StatBucketAggregator;
import com.velledex.mmcclient.StatReporter;
import com.velledex.mmcclient.TimeSource;
import com.velledex.agent.core.task.AccountCache;
import com.velledex.agent.core.task.AccountStoreSync;
import org.apache.commons.lang3.StringUtils;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.slf4j.Logger;

public abstract class BaseCacheManager2 implements ManagerService {

    /**
     * The logger for this class.
     */
    protected static final Logger logger = LoggerFactory2.INSTANCE.getLogger(ManagerService.class.getSimpleName());
    /**
     * Synchronization object for monitor.
     */
    protected final Object lock = new Object();
    /**
     * Flag handed to the unexpected-initialization check.
     */
    protected boolean tetheringAllowed = true;

    /**
     * manager is initialized and operational.
     */
    protected boolean initialized;

    /**
     * manager shut down.
     */
    protected boolean shutDown;

    /**
     * Callback that is invoked when the config changes.
     */
    protected Callback<MoboConfig> configCallback;

    /**
     * Callback for unexpected initialization notifications.
     */
    protected Callback<Void> unexpectedInitCallback;

    protected ResponseHashStore storage;

    protected IntSet usageTracker;

    /**
     * Reference to account manager.
     */
    protected AccountManager accountManager;

    protected DynamicCacheAllocator cacheManager;

    protected AccountLookup trafficMonitor;

    protected StatReporter syncManager;

    protected ManagementConsoleManager2 connectionHandler;

    protected final ConnectionStateManager connectionManager;

    protected final ProxyTestCallback proxyServer;

    protected MitmDetector mitmDetector;

    protected final BlacklistStore statsCollector;

    protected final CacheStoreProvider2 storageInfo;

    protected final ServerQuotaOperations statsReporter;

    protected final StorageManager preferencesService;

    protected BackedValue preferencesWrapper;

    protected final ManagementConsoleClient cacheRegistry;

    protected final StoreFactory configProvider;

    protected final SqlStoreProvider cacheMetadata;

    protected ProxyContext cacheEngine;

    protected final BillingSettings statsProvider;

    protected final JsonParser2 diagnostics;

    protected final CacheFileFactory fileManager;

    protected final CacheFront threadManager;

    protected final Preferences settings;

    /**
     * Random number generator.
     */
    protected final Random random;

    protected final Synchronizer networkMonitor;

    protected final LogPostScheduler requestHandler;

    protected final AgentHost registry;

    protected final ReportCallback eventDispatcher;

    /**
     * Stat handler supplied on registration.
     */
    protected UsageRecorder statHandler;

    protected final TimeSource dataRecorder;

    /**
     * Applies the tethering restriction whenever the config changes.
     */
    protected final BitrateManager tetheringListener;

    protected final ConnectionContext cacheConfig;

    protected final ConnectionState connectionSettings;
    /**
     * Error dispatcher.
     */
    protected final CacheManager notifier;

    protected final CacheAllocator baseCacheUsage;

    protected final ReportFileSource cacheState;

    protected final NetworkSettingsManager cacheEngineFactory;

    protected final NetworkProbe networkInfo;

    protected final ServiceManagerDelegate lifecycleTask;

    protected final NetworkCallbacks networkCallbacks;

    protected ObjectSerializer statsHolder;

    protected BaseCacheManager2(
            ConnectionContext connectionContext, ConnectionState NetworkSettingsState, NetworkProbe networkInfo,
            Preferences networkSettings, NetworkCallbacks networkCallbacks,
            AgentHost coreClient, StorageManager cachePreferencesService,
            BillingSettings statsProvider, StoreFactory configProvider,
            SqlStoreProvider cacheMetadata, ProxyTestCallback cacheServer,
            ConnectionStateManager connectionManager, Random random,
            ReportCallback eventDispatcher, CacheFileFactory fileManager,
            CacheFront threadManager, Synchronizer networkMonitor,
            JsonParser2 diagnostics, ServerQuotaOperations statsReporter, ManagementConsoleClient clientInvoker,
            LogPostScheduler requestHandler, TimeSource dataRecorder,
            BlacklistStore statsCollector, CacheStoreProvider2 storageInfo,
            CacheManager notifier, MitmDetector mitmDetector, CacheAllocator baseCacheUsage,
            ObjectSerializer usageReporter,
            ReportFileSource cacheState, NetworkSettingsManager cacheEngineFactory,
            ServiceManagerDelegate lifecycleTask) {

        this.cacheConfig = connectionContext;
        this.connectionSettings = NetworkSettingsState;
        this.networkInfo = networkInfo;
        this.settings = networkSettings;
        this.registry = coreClient;
        this.preferencesService = cachePreferencesService;
        this.statsProvider = statsProvider;
        this.configProvider = configProvider;
        this.cacheMetadata = cacheMetadata;
        this.proxyServer = cacheServer;
        this.connectionManager = connectionManager;
        this.statsCollector = statsCollector;
        this.storageInfo = storageInfo;
        this.random = random;
        this.eventDispatcher = eventDispatcher;
        this.fileManager = fileManager;
        this.threadManager = threadManager;
        this.networkMonitor = networkMonitor;
        this.diagnostics = diagnostics;
        this.statsReporter = statsReporter;
        this.cacheRegistry = clientInvoker;
        this.requestHandler = requestHandler;
        this.dataRecorder = dataRecorder;
        this.notifier = notifier;
        this.mitmDetector = mitmDetector;
        this.baseCacheUsage = baseCacheUsage;
        this.statsHolder = usageReporter;

        this.tetheringListener = new BitrateManager() {

            @Override
            public final void onConfigChanged(ConfigHolder config) {
                if (config.config.getGlobal().isAllowTethering()) {
                    BaseCacheManager2.this.setTethering(false);
                } else {
                    BaseCacheManager2.this.setTethering(true);
                }
            }
        };

        this.cacheState = cacheState;
        this.cacheEngineFactory = cacheEngineFactory;
        this.lifecycleTask = lifecycleTask;
        this.networkCallbacks = networkCallbacks;
    }

    /**
     * Initializes the client manager.
     */
    @Override
    public final void register(final UsageRecorder activityMonitor, Callback<MoboConfig> moboConfigChangeCallback) {
        try {
            synchronized (this.lock) {
                // The call is ignored once the manager is initialized or shut down, so register
                // never runs twice. A shut-down manager can never be initialized again.
                if (this.initialized || this.shutDown) {
                    return;
                }

                logger.warn(HttpUtils.describeMemory());

                this.statHandler = activityMonitor;

                // Bail out if the client has been disabled by the MMC
                if (this.settings.getBoolean(PreferenceKey.MMC_CLIENT_DISABLED)) {
                    disableClient();
                    throw new ClientManagerException("initCacheEngine... Client disabled by the MMC");
                }

                // The stored debug mode must be a decimal index into CacheMode2.values(). Text
                // that is not a number throws NumberFormatException, and an index outside the enum
                // throws ArrayIndexOutOfBoundsException. Either one is reported through
                // reportError by the outer catch and rethrown, so the manager stays uninitialized.
                ProxyRequestRouter.debugMode = CacheMode2.values()[Integer.parseInt(settings.getString(PreferenceKey.DEBUG_MODE))];
                // Subclass hooks run in this order: onInitialize, then the tethering listener is
                // registered, then onBootstrap. The proxy starts and the restart check runs before
                // any preference store exists.
                onInitialize();
                this.eventDispatcher.onSuccess(this.tetheringListener);
                onBootstrap();

                // Get current logging level
                LogLevel startupLogLevel = LoggerFactory2.INSTANCE.backend.getLevel();

                this.proxyServer.resetState();
                // The restart check runs before the last-shutdown timestamp is cleared. If it
                // disables the client, the exception aborts registration with the timestamp left
                // as it was.
                checkUnexpectedInits(null);
                // -1 marks the previous run as ended. It stays in place until a later shutdown
                // records a real time.
                this.settings.setLong(PreferenceKey.LAST_SHUTDOWN_TIMESTAMP, -1L);
                logger.debug("Cleared lastShutdownTime");

                // A stored shutdown reason is consumed once. It is reported only in developer
                // mode, but it is always cleared so it is not reported again on the next start.
                String reason = this.settings.getString(PreferenceKey.UNEXPECTED_SHUTDOWN_REASON);
                if (!reason.isEmpty()) {
                    if (this.settings.isDeveloperMode()) {
                        this.notifier.showNotification(12, "Unexpected shutdown detected", reason);
                    }
                    this.settings.setString(PreferenceKey.UNEXPECTED_SHUTDOWN_REASON, "");
                }

                boolean dcpForwarding =
                        MoboConfigInstance.get().getGlobal().getDcpForwardingEnabledDefaultUserSetting();

                this.settings.hasPreference(PreferenceKey.DUPLICATE_RESPONSE);
                boolean duplicateResponse = this.settings.getBoolean(PreferenceKey.DUPLICATE_RESPONSE);

                if (logger.isDebugEnabled()) {
                    logger.debug("MoboPaths.BIN_DIR: " + AppDirectory.BIN_DIR
                            + " DEBUG_MODE: " + ProxyRequestRouter.debugMode.name()
                            + " LOGGING LEVEL: " + startupLogLevel
                            + " PREF_DUPLICATE_RESPONSE: " + duplicateResponse + " DCP Forwarding: " +
                            dcpForwarding);
                }

                // The config is read through getConfig so that the change callback is stored
                // before the preference service initializes against the global config.
                MoboConfig config = getConfig(moboConfigChangeCallback);
                this.preferencesService.initialize(true, true, config.getGlobal());

                PreferencesStore preferencesManager = this.preferencesService.getPreferencesManager();
                // The wrapper is kept in a field so that openStream can pass the same refreshed
                // view to the cache engine.
                final BackedValue valueWrapper = this.preferencesWrapper = new BackingStoreValue(preferencesManager);
                valueWrapper.refresh();

                final Logger storeLogger = logger;
                preferencesManager.addObjectManagerListener(new ValueListener() {

                    @Override
                    public final void onValue(Object arg0) {
                        Runnable runnable = new Runnable() {

                            @Override
                            public final void run() {
                                // Refresh failures are logged and dropped so that one bad update
                                // does not stop later notifications from being handled.
                                try {
                                    valueWrapper.refresh();
                                } catch (Exception e) {
                                    storeLogger.error("Error updating preferences", e);
                                }
                            }
                        };

                        // When the value is backed by a store, the refresh runs on a new thread so
                        // the store's notification does not wait for it. Otherwise it runs on the
                        // notifying thread. Each notification starts its own thread, so refreshes
                        // can overlap.
                        if (valueWrapper.isBackedByStore()) {
                            new Thread(runnable).start();
                        } else {
                            runnable.run();
                        }
                    }
                });

                final Preferences preferences = this.settings;
                preferencesManager.addObjectManagerListener(new ValueListener() {
                    @Override
                    public void onValue(Object value) {
                        // The cast assumes every value this store sends to its listeners is an
                        // preferences record. Any other type throws ClassCastException inside the
                        // store's notification.
                        com.velledex.common.identity.Preferences moboPrefs = (com.velledex.common.identity.Preferences) value;
                        BaseCacheManager2.updateMmcGuids(preferences, moboPrefs.ownerGuid, moboPrefs.agentGuid);
                    }
                });

                this.storage = this.configProvider.getResponseHashStore();

                this.usageTracker = new ConcurrentIntSet();

                this.accountManager = this.preferencesService.getAccountManager();

                IdNameMap lookup = new IdNameMap();
                this.trafficMonitor = new AccountManagerLookup(this.accountManager, lookup);

                StatBucketAggregator activityAggregator = new StatBucketAggregator();
                LinkedList<MeasurementSeries> pendingEvents = new LinkedList<>();
                this.syncManager = new StatReporter(this.accountManager, activityAggregator, pendingEvents);

                // The connection manager starts before the connection type is read below, so that
                // type reflects its started state.
                this.connectionManager.start();

                onConfigured();

                // The account sync must exist before configureStats, which wires it into the
                // aggregator as the data usage store.
                AccountStoreSync postDeliveryHandler =
                        new AccountStoreSync(
                                this.accountManager, this.trafficMonitor, createCacheSource(),
                                this.baseCacheUsage);
                configureStats(postDeliveryHandler);
                HttpUtils.queueAllAccounts(this.accountManager, baseCacheUsage);

                // The allocator gets the cache percent and global config as they are at startup.
                // Later config changes reach it only through what it reads itself.
                this.cacheManager = new DynamicCacheAllocator(
                        this.accountManager, postDeliveryHandler, this.configProvider.getMessageStore(),
                        this.configProvider.getFileDao(), MoboConfigInstance.get().getGlobal(),
                        this.settings.getInt(PreferenceKey.CACHE_PERCENT),
                        this.settings, createCacheSource(), this.networkCallbacks, this.baseCacheUsage);
                // The connection type is read from the connection manager three times. A change
                // between the reads can leave these fields out of step.
                this.connectionSettings.connectionType = this.connectionManager.getConnectionType();
                ConnectionType type = this.connectionManager.getConnectionType();
                this.cacheConfig.setConnectionTypeInfo(type, this.connectionManager.getSubType(),
                        getConnectionPolicy(type), this.settings, this.networkCallbacks);
                this.mitmDetector.onWifi =
                        this.connectionManager.getConnectionType().equals(ConnectionType.WIFI);
                this.cacheConfig.forceRefresh = duplicateResponse;
                // The preference service, account manager, preference store and allocator are
                // added to the registry before onPreferencesReady, so the hook sees them
                // registered.
                this.registry.setObjectStoreManager(this.preferencesService);
                this.registry.setAccountManager(this.accountManager);
                this.registry.setPreferencesStore(preferencesManager);
                this.registry.setDynamicCacheAllocator(this.cacheManager);
                logger.debug("initializeMmc...");
                onPreferencesReady(preferencesManager);

                if (this.networkInfo.getTunnelType() == TunnelType.VPN) {
                    logger.debug("enableChromeDCPCaching...");
                    this.cacheConfig.setChromeCachingEnabled(
                            this.settings.getBoolean(PreferenceKey.CHROME_DCP_CACHING_ENABLE));
                }

                logger.debug("setTetheringRestriction...");
                setTethering(true);
                this.settings.clearPreference(PreferenceKey.NOT_RUNNING_SINCE_TIMESTAMP);
                // A missing optimization level is created from its default so later readers always
                // find a value. An existing one is left untouched.
                if (this.settings.containsPreference(PreferenceKey.OPTIMIZATION_LEVEL, false)) {
                    logger.trace("OPTIMIZATION_LEVEL exists, created=false");
                } else {
                    String defaultLevel = new SettingDefaults().getValue(PreferenceKey.OPTIMIZATION_LEVEL).getStringValue();
                    logger.warn("OPTIMIZATION_LEVEL doesn't exist, creating with default=" + defaultLevel);
                    this.settings.setString(PreferenceKey.OPTIMIZATION_LEVEL, defaultLevel);
                }

                // Initialized is set only after every step has succeeded. Any exception leaves it
                // false, so register can be tried again.
                this.initialized = true;
                logger.warn("ClientManager initialized");

                return;
            }
        } catch (RuntimeException runtimeException) {
            reportError("initializeDatabase FAILED! (Exception) " + runtimeException.getMessage());
            throw runtimeException;
        } catch (Throwable throwable) {
            reportError("initializeDatabase FAILED! (Exception) " + throwable.getMessage());
            throw new ClientManagerException(throwable);
        }

    }

    /**
     * Updates the config callback of an initialized manager.
     */
    @Override
    public final void update(UsageRecorder activityMonitor, Callback<MoboConfig> moboConfigChangeCallback) {
        synchronized (this.lock) {
            if (!this.initialized) {
                throw new IllegalStateException("Attempting to update uninitialized ClientManager!");
            }
            // Update accepts only the same UsageRecorder instance that register stored, compared
            // by identity. Only the config callback may change, and the restart check runs again.
            if (this.statHandler != activityMonitor) {
                throw new IllegalStateException("Unexpected update of statHandler!");
            }
            getConfig(moboConfigChangeCallback);
            checkUnexpectedInits(null);
        }
    }

    protected void configureStats(AccountCache updateSyncHandler) {
        RequestStatsReporter requestStatsReporter = new RequestStatsReporter();
        // The stats reporter gets the stat handler from register. configureStats therefore must
        // run after statHandler is assigned.
        requestStatsReporter.statisticsManager = this.statHandler;

        // These are process-wide singletons. Each registration overwrites their storage, config
        // and collaborators, so the last manager to register wins.
        DataUsageAggregator.INSTANCE.connectionStatStorage = this.configProvider.getMessageStore();
        DataUsageAggregator.INSTANCE.domainStatStorage = this.configProvider.getFileDao();
        DataUsageAggregator.INSTANCE.trackedResourceStorage = this.configProvider.getAccountDao();
        DataUsageAggregator.INSTANCE.userStatStorage = this.configProvider.getTrafficDao();
        DataUsageAggregator.INSTANCE.openConnectionStorage = this.configProvider.getMonthlyTrafficDao();
        DataUsageAggregator.INSTANCE.dataUsageIntermediateStorage = StatisticStore.INSTANCE;
        DataUsageAggregator.INSTANCE.globalConfig = MoboConfigInstance.get().getGlobal();
        DataUsageAggregator.INSTANCE.dataUsageStore = updateSyncHandler;
        DataUsageAggregator.INSTANCE.domainBlacklist = this.statsCollector;
        DataUsageAggregator.INSTANCE.serverQuotaManager = this.statsReporter;
        DataUsageAggregator.INSTANCE.blockedCountStorage = this.storageInfo.getStore();
        AggregationManager.INSTANCE.intermediateStorage = StatisticStore.INSTANCE;
        AggregationManager.INSTANCE.database = DataUsageAggregator.INSTANCE;
        // The aggregator and the aggregation manager point at each other. Both links must be set
        // before either one processes data.
        DataUsageAggregator.INSTANCE.aggregatorIntermediate = AggregationManager.INSTANCE;
        this.statHandler.setReporter(requestStatsReporter);
    }

    /**
     * Disable client.
     */
    public final void disableClient() {
        disableWithReason("Client disabled due to instructions from the MMC", false);
    }

    /**
     * Disables the client.
     *
     * @param reason The reason for the disablement.
     */
    protected abstract void disableWithReason(String reason, boolean isUserVisible);

    /**
     * Retrieves the cacheManager.
     *
     * @return the cache allocator if initialized, null if not.
     */
    @Override
    public final DynamicCacheAllocator getConfigStore() {
        // Callers get null both before initialization and after shutdown, and must handle it.
        synchronized (this.lock) {
            if (!this.initialized) {
                logger.warn("Manager not initialized.");
                return null;
            }
            if (this.shutDown) {
                logger.warn("Manager already shut down.");
                return null;
            }
            return this.cacheManager;
        }
    }

    /**
     * Creates the cache engine on first use and returns it.
     *
     * @return An instance of the cache engine.
     * @throws FileNotFoundException If the manager is not initialized or already shut down.
     */
    @Override
    public final ProxyContext openStream(String connectionType, String subType, EntryReader formatter,
                                         ListenerFactoryBase localRepository)
            throws FileNotFoundException, LoadException {
        synchronized (this.lock) {
            if (!this.initialized) {
                throw new FileNotFoundException("Manager not initialized.");
            }

            if (this.shutDown) {
                throw new FileNotFoundException("Manager shut down");
            }

            // The engine is built only once, on the first call. Later calls return the same
            // instance and ignore their connection type, sub type, reader and listener factory.
            // The connection count is fixed at 1, so the debug log suffix here is always
            // "cache_pid1".
            if (this.cacheEngine == null) {
                this.cacheConfig.connectionCount = 1;
                this.cacheConfig.enabled = true;
                this.cacheConfig.lastSubType = connectionType;
                this.cacheConfig.subType = subType;

                if (Diagnostics.isDebugEnabled()) {
                    LoggerFactory2.INSTANCE.setLogSuffix("cache_pid" + Integer.toString(this.cacheConfig.connectionCount));
                } else {
                    LoggerFactory2.INSTANCE.setLogSuffix("cache");
                }

                logger.debug("initialize entered");
                logger.debug("mobo_runtime_dir=" + AppDirectory.BIN_DIR);

                CacheDirectory.ensureCacheDirectory();
                logger.warn("CacheDir = " + CacheDirectory.getCacheDirPath());

                // A failure to get the non-mobolized account is logged and ignored, and the engine
                // is still created with whatever config the connection context already held.
                try {
                    this.cacheConfig.config = this.accountManager.getNonMobolizedAccount();
                } catch (Exception e) {
                    logger.error("Error creating Non-mobolized account, ignoring: " + e.getMessage());
                }

                MoboConfigInstance.get(this.usageTracker);

                // This uses the stores, trackers and allocator that register created. That is why
                // this method refuses to run until initialized is true.
                this.cacheEngine = new CacheEngine(
                        this.cacheConfig, this.accountManager, this.trafficMonitor,
                        this.preferencesWrapper, this.storage, this.cacheManager,
                        this.fileManager, this.usageTracker, new ResponseCacheIndex(),
                        this.syncManager, this.random, this.settings, this.networkInfo,
                        formatter, this.requestHandler, localRepository, this.baseCacheUsage);

                this.cacheEngine.initialize();
            }

            return this.cacheEngine;
        }
    }

    /**
     * Initiates shutdown procedures and frees associated resources.
     */
    @Override
    public final void flush() {
        synchronized (this.lock) {
            if (!this.initialized) {
                logger.warn("Manager not initialized.");
                return;
            }

            if (this.shutDown) {
                logger.warn("Manager already shut down.");
                return;
            }

            // The shutDown flag is set first, so a second flush, a later register, openStream and
            // getConfigStore all refuse, even if a step below fails.
            this.shutDown = true;

            // The config listener is handed back before the tethering restriction is cleared.
            // Otherwise a config change arriving during shutdown could set the restriction again.
            this.eventDispatcher.onFailure(this.tetheringListener);

            // Reset Tethering Restriction
            try {
                setTethering(false);
            } catch (RuntimeException runtimeException) {
                logger.warn("Error resetting tethering restriction.");
            }

            // Each shutdown step is wrapped on its own so that one failure does not stop the steps
            // after it. Failures are only logged, and the references are nulled in finally blocks.
            if (this.statHandler != null) {
                try {
                    this.statHandler.stopReporter();
                } catch (RuntimeException runtimeException) {
                    logger.warn("Error shutting down MMC thread.");
                } finally {
                    this.statHandler = null;
                }
            }

            // The intermediate aggregation is stopped before the aggregator's run is invoked, so
            // the aggregator is not fed while it runs.
            try {
                AggregationManager.INSTANCE.stop();
            } catch (RuntimeException runtimeException) {
                logger.warn("Error shutting down Data Usage Aggregator Intermediate.");
            }
            try {
                DataUsageAggregator.INSTANCE.run();
            } catch (RuntimeException runtimeException) {
                logger.warn("Error shutting down Data Usage Aggregator.");
            }

            if (this.cacheConfig.proxyConfig != null) {
                try {
                    this.cacheConfig.proxyConfig.stopManager();
                } catch (RuntimeException runtimeException) {
                    logger.warn("Error shutting down MMC thread.");
                } finally {
                    this.cacheConfig.proxyConfig = null;
                }
            }

            // The engine teardown's messages are collected. If it failed, one exception joins the
            // messages with newlines. It is logged without detail, and the field is still cleared.
            // (The engine owns no store or scheduler of its own to close: it uses the manager's
            // stores and the shared core.Scheduler.)
            if (this.cacheEngine != null) {
                try {
                    ProxyContext cacheEngine = this.cacheEngine;
                    List list = new ArrayList();
                    try {
                        cacheEngine.uninitialize(true);
                    } catch (RuntimeException e) {
                        list.add(e.getMessage());
                    }
                    if (!list.isEmpty()) {
                        throw new RuntimeException(StringUtils.join(list, "\n"));
                    }
                } catch (RuntimeException runtimeException) {
                    logger.warn("Error uninitializing CacheEngine");
                } finally {
                    this.cacheEngine = null;
                }

            }

            try {
                this.baseCacheUsage.flush();
            } catch (RuntimeException runtimeException) {
                logger.warn("Error stopping BaseCacheUsage thread.");
            }

            // The preferences service is deinitialized last because the steps above may still
            // write through it.
            try {
                this.preferencesService.deinitialize();
            } catch (RuntimeException runtimeException) {
                logger.warn("Error stopping ODB thread.");
            }
        }
    }

    protected static void updateMmcGuids(Preferences networkSettings, String moboUserGuid, String moboAgentGuid) {
        String mmcAccount = networkSettings.getString(PreferenceKey.MMC_OWNER_GUID);
        String mmcAgent = networkSettings.getString(PreferenceKey.MMC_AGENT_GUID);

        // The setting is written only when the GUID differs, which avoids a redundant preference
        // write on each notification. A null stored string makes equals throw.
        if (!mmcAccount.equals(moboUserGuid)) {
            networkSettings.setString(PreferenceKey.MMC_OWNER_GUID, moboUserGuid);
        }

        if (!mmcAgent.equals(moboAgentGuid)) {
            networkSettings.setString(PreferenceKey.MMC_AGENT_GUID, moboAgentGuid);
        }
    }

    /**
     * The returned manager depends on fields set during register, such as syncManager,
     * cacheManager, accountManager and trafficMonitor. This method must not be called before those
     * are assigned.
     */
    protected final ManagementConsoleManager2 createConnectionHandler(PreferencesStore objectManager) {
        return new ManagementConsoleManager2(
                new SystemClock2(), this.connectionSettings, objectManager, this.syncManager, this.statsProvider,
                this.settings, this.cacheManager, this.cacheRegistry, this.preferencesService, this.statsCollector,
                this.configProvider.getFileDao(), this.networkMonitor, this.accountManager,
                this.trafficMonitor, createCacheSource(), this.diagnostics,
                this.requestHandler, this.dataRecorder, this.eventDispatcher,
                this.configProvider.getLogDao(), this.configProvider.getConnectionDao(), this.baseCacheUsage,
                this.statsHolder, this.cacheState, this.cacheEngineFactory
        );
    }

    /**
     * Returns the policy for the given connection type.
     *
     * @param connectionType The connection type.
     * @return The policy for the connection type.
     */
    protected abstract Encryption getConnectionPolicy(ConnectionType connectionType);

    /**
     * Handles initialization for the implementation
     */
    protected abstract void onInitialize();

    /**
     * Handles complete initialization of the preferences handler.
     *
     * @param objectManager the initialized preferences handler
     */
    protected abstract void onPreferencesReady(PreferencesStore objectManager);

    protected abstract void setTethering(boolean restrictTethering);

    /**
     * Handles creating a reader factory
     *
     * @return a reader factory
     */
    protected abstract ReaderFactory createCacheSource();

    protected void onConfigured() {
    }

    /**
     * Handles implementation specific startup activities
     */
    protected abstract void onBootstrap();

    /**
     * Handles reporting of serious errors.
     */
    protected abstract void reportError(String errorMessage);

    /**
     * Sets the flag handed to the unexpected-initialization check.
     *
     * @param allowed the new flag value.
     */
    @Override
    public final void setEnabled(boolean allowed) {
        // The flag is not read under the lock. It takes effect on the next restart check, in
        // register or update.
        this.tetheringAllowed = allowed;
    }

    /**
     * Updates the config change callback and returns the current config.
     */
    private MoboConfig getConfig(Callback<MoboConfig> moboConfigChangeCallback) {
        // The stored callback is replaced only when a different instance is passed, compared by
        // identity. Passing null clears it.
        if (moboConfigChangeCallback != configCallback) {
            logger.debug("Updating moboConfigChangeCallback was " + configCallback + " now " + moboConfigChangeCallback);
            configCallback = moboConfigChangeCallback;
        }
        return MoboConfigInstance.get(configCallback);
    }

    /**
     * Disables the client if it has been initialized unexpectedly too many times
     * before a connection with the MMC is established.
     *
     * @param callback ignored; the stored callback is cleared.
     */
    private void checkUnexpectedInits(Callback<Void> callback) {

        /**
         * Clears the stored callback if one is set.
         */
        if (!(this.unexpectedInitCallback == null)) {
            logger.debug(
                    "Updating unexpectedInitializationNotificationCallback was " + this.unexpectedInitCallback +
                            " now " + null);
            this.unexpectedInitCallback = null;
        }

        boolean isConnected = this.registry.isConnected();

        /**
         * Checks for too many restarts while no connection with the MMC is established.
         */
        if (new Transformer(this.settings, MoboConfigInstance.get().getGlobal(), this.tetheringAllowed).shouldDisable(
                null) && !isConnected) {

            // Outside debug builds the disable always happens once the restart check trips while
            // no console connection exists. In debug builds it happens only when the simulation
            // preference is set, so developers can exercise the path without being locked out by
            // real restarts.
            boolean checkDisableClient = !Diagnostics.isDebugEnabled();
            boolean simulateTooManyInits = this.settings.getBoolean(PreferenceKey.SIMULATE_TOO_MANY_UNEXPECTEDINITS);

            if (!checkDisableClient) {
                if (simulateTooManyInits) {
                    checkDisableClient = true;
                }
            }

            /**
             * Disables the client if check is positive.
             */
            if (checkDisableClient) {

                // The excessive-restart flag is persisted before the thread manager stops and the
                // client is disabled. The exception then aborts register or update while the lock
                // is still held.
                this.settings.setBoolean(PreferenceKey.DISABLED_EXCESSIVE_RESTARTS, true);
                this.threadManager.stop();
                disableWithReason("Too many unexpected initializations, disabling!", true);
                throw new ClientManagerException("Too many unexpected initializations, disabling!");
            }
        }
    }

}
