/*
 * Dagger module that builds the cache engine's object graph from an Android Context and a raw
 * SharedPreferences handed in at construction. Most providers are singleton-scoped, so each object
 * is built once per component. Several providers only expose an injected implementation under an
 * interface type. A few providers also build small handlers and pass them to the ReportCallback
 * through onSuccess, so those handlers exist only once something in the graph asks for that
 * provider's type. Preferences come in two layers: the raw instance, tagged RawPreferences, and a
 * CachedPreferences layer that the Preferences API and the unqualified SharedPreferences binding
 * read from.
 */
package com.velledex.cacheengine;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.velledex.ManualModeManager;
import com.velledex.cacheengine.manager.AgentHost;
import com.velledex.cacheengine.manager.BackgroundLimitsDetector;
import com.velledex.cacheengine.manager.BondingPathManager;
import com.velledex.cacheengine.manager.CacheFront;
import com.velledex.cacheengine.manager.CacheManager;
import com.velledex.cacheengine.manager.ClientManager;
import com.velledex.cacheengine.manager.ConnectionDetailsManager;
import com.velledex.cacheengine.manager.ContextHolder;
import com.velledex.cacheengine.manager.Database;
import com.velledex.cacheengine.manager.DevicePlatform;
import com.velledex.cacheengine.manager.DevicePlatformImpl;
import com.velledex.cacheengine.manager.EventNotificationRegistry;
import com.velledex.cacheengine.manager.ManagerDependencies2;
import com.velledex.cacheengine.manager.ManagerInstance;
import com.velledex.cacheengine.manager.MmcReporter;
import com.velledex.cacheengine.manager.PermissionListener;
import com.velledex.cacheengine.manager.PermissionNotifier;
import com.velledex.cacheengine.manager.ProxyServiceController;
import com.velledex.cacheengine.manager.ScheduledTaskManager;
import com.velledex.cacheengine.manager.ServiceManagerDelegate;
import com.velledex.cacheengine.manager.ServiceStateChecker;
import com.velledex.cacheengine.manager.PauseHandler;
import com.velledex.cacheengine.manager.SimRestrictionNotifier;
import com.velledex.cacheengine.manager.SsidCountRecorder;
import com.velledex.cacheengine.manager.TrafficListenerFactory;
import com.velledex.cacheengine.manager.TrafficStateListener;
import com.velledex.cacheengine.manager.UsageRecorder;
import com.velledex.cacheengine.manager.WifiPrivacyManager;
import com.velledex.cacheengine.manager.blocktraffic.AccountStore;
import com.velledex.cacheengine.manager.blocktraffic.WhitelistUidFilter;
import com.velledex.cacheengine.manager.blocktraffic.BlockedTrafficTester;
import com.velledex.cacheengine.manager.blocktraffic.PreferencesPendingNotifications;
import com.velledex.cacheengine.manager.blocktraffic.CacheEventNotifier;
import com.velledex.cacheengine.manager.blocktraffic.CacheStore;
import com.velledex.cacheengine.manager.blocktraffic.StoreService;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.common.objectstore.ObjectStoreManager;
import com.velledex.common.storage.base.StorageManager;
import com.velledex.common.cache3.CacheStoreProvider;
import com.velledex.common.cache3.CacheStoreProvider2;
import com.velledex.common.cache3.LazyStoreProvider;
import com.velledex.common.cache3.SqlDatabaseProvider;
import com.velledex.common.cache3.SqlStoreProvider;
import com.velledex.common.cache3.StoreFactory;
import com.velledex.common.cache3.StoreFactoryImpl;
import com.velledex.common.cache.impl.CacheUsageDatabase;
import com.velledex.common.cache.impl.DataUsageDatabase;
import com.velledex.common.cache.impl.DomainBlacklistDatabase;
import com.velledex.common.cache.impl.PrefsLastUpdateStore;
import com.velledex.core.CachedPreferences;
import com.velledex.core.Clock;
import com.velledex.core.EventStore;
import com.velledex.core.NetworkCallbacks;
import com.velledex.core.OptimizationGuard;
import com.velledex.core.OptimizationPolicy;
import com.velledex.core.PreferenceStore;
import com.velledex.core.Preferences;
import com.velledex.core.PreferencesImpl;
import com.velledex.core.SettingDefaults;
import com.velledex.core.SystemClock2;
import com.velledex.core.TrialManager;
import com.velledex.core.TrialScheduler;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.q.transfer.EntryReader;
import com.velledex.q.transfer.ReaderFactory;
import com.velledex.http.UrlConnectionTransport;
import com.velledex.json.JsonParser2;
import com.velledex.json.jackson.JacksonParser;
import com.velledex.mitm.MitmNetworkResponder;
import com.velledex.cache.HandleResolver;
import com.velledex.cache.NetworkRestrictor;
import com.velledex.network.bandwidth.BandwidthEstimator;
import com.velledex.f.blacklist.BlacklistUpdater;
import com.velledex.f.blacklist.DomainBlacklistStore;
import com.velledex.cache2.ConnectionContext;
import com.velledex.cache2.ConnectionStateManager;
import com.velledex.f.mitm.MitmDetector;
import com.velledex.proxyserver.ProxyAccessTestThread;
import com.velledex.proxyserver.ProxyConnectionManager;
import com.velledex.proxyserver.ProxyRequestListener;
import com.velledex.proxyserver.ProxyServerContext;
import com.velledex.proxyserver.ProxyTestCallback;
import com.velledex.proxyserver.ProxyTestState;
import com.velledex.proxyserver.stats.DataUsageStatistics;
import com.velledex.cache4.AgentSettings;
import com.velledex.cache4.BillingSettings;
import com.velledex.cache4.CacheAllocator;
import com.velledex.cache4.CacheUsageStore;
import com.velledex.cache4.CacheWorker;
import com.velledex.cache4.ConnectionSpeedTracker;
import com.velledex.cache4.ReportCallback;
import com.velledex.cache4.ReportFileSource;
import com.velledex.cache4.ServerQuotaOperations;
import com.velledex.cache4.ServerQuotaTracker;
import com.velledex.device.BlacklistStore;
import com.velledex.device.Synchronizer;
import com.velledex.mmcclient.ConnectionState;
import com.velledex.mmcclient.IntervalPolicyImpl;
import com.velledex.mmcclient.LogPostScheduler;
import com.velledex.mmcclient.ManagementConsoleClient;
import com.velledex.mmcclient.TimeSource;
import com.velledex.notify.BroadcastNotifier;
import com.velledex.user.activity.ActivityRecognitionManager;
import com.velledex.util.CertificatePinValidator;
import com.velledex.util.DataUsageReport;
import com.velledex.util.NotificationOverlayManager;
import com.velledex.util.TrialReminderScheduler;
import com.velledex.whitelist.DataWhitelistCapabilities;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.proxyserver.stats.ProcNetUidResolver;

import java.util.HashMap;
import com.velledex.cache.BandwidthManager;
import com.velledex.cacheengine.manager.BitrateManager;
import com.velledex.core.ConfigHolder;
import com.velledex.util.ServiceStartLatch;

import dagger.Module;
import dagger.Provides;

import javax.inject.Named;
import javax.inject.Singleton;

import org.slf4j.Logger;

@Module
public class CacheEngineModule {
	
	/**
	 * Static so that the static provider methods, which run without a module instance, can log
	 * through it as well.
	 */
	static final Logger LOG = LoggerFactory2.INSTANCE.getLogger(CacheEngineModule.class.getName());
	
	/**
	 * Set once from the constructor; provideContext hands out this exact object, and
	 * provideTrialReminderScheduler reads the field directly, so both see the same Context.
	 */
	final Context context;
	/**
	 * The raw preferences from the constructor, exposed only under the RawPreferences name; the
	 * unqualified SharedPreferences binding is the cached wrapper built in
	 * provideSharedPreferences.
	 */
	final SharedPreferences preferences;
	
	/**
	 * Both arguments are stored as given, with no null check; every instance-bound provider below
	 * depends on them.
	 */
	public CacheEngineModule(Context baseContext, SharedPreferences baseContextPreferences) {
		LOG.debug("AcmeBaseModule constructor");
		context = baseContext;
		preferences = baseContextPreferences;
	}
	
	@Provides @Singleton public Context provideContext() {
		return context;
	}

	@Provides @Named("RawPreferences") @Singleton public SharedPreferences provideRawSharedPreferences() {
		return preferences;
	}

	/**
	 * One FileEntryReader serves every EntryReader injection, and ProxyController receives it; it
	 * only reports a file's path and free space.
	 */
	@Provides @Singleton public EntryReader provideListener() {
		return new FileEntryReader(this);
	}

	/**
	 * Returns a launcher, not a running test: each later fetchMmcValue call starts a fresh
	 * ProxyAccessTestThread built from these same singleton dependencies.
	 */
	@Provides @Singleton public MmcReporter provideDataCompressionProxyState(
			ConnectionContext connectionContext, Preferences preferences, ProxyTestState testState,
			ProxyTestCallback testCallback, DataCompressionProxyManager proxyManager,
			NetworkCallbacks networkCallbacks) {
		final ProxyAccessTestLauncher launcher = new ProxyAccessTestLauncher(this, connectionContext,
				preferences, testState, testCallback, proxyManager, networkCallbacks);
		LOG.debug("provideDataCompressionProxyState: {}", launcher);
		return launcher;
	}

	/**
	 * The whitelist is the NetworkCallbacks binding; config and setting changes reach it through
	 * the event bus.
	 */
	@Provides @Singleton public NetworkCallbacks provideEffectiveOptimizationLevelAPI(
			ReportCallback eventDispatcher, DataWhitelistCapabilities whitelist,
			DataCompressionProxyManager proxyManager, ConnectionContext connectionContext,
			Preferences preferences) {
		// configure gets a holder around the config loaded at build time before the updater is
		// passed to the dispatcher. GlobalConfigUpdater and DcpSettingHandler are given the same
		// whitelist, proxy manager and connection context, so global config changes and setting
		// changes both update one whitelist object.
		final BitrateManager configUpdater = new GlobalConfigUpdater(this, whitelist, proxyManager, connectionContext, preferences);
		configUpdater.configure(new ConfigHolder(MoboConfigInstance.get()));
		eventDispatcher.onSuccess(configUpdater);
		eventDispatcher.onSuccess(new DcpSettingHandler(this, whitelist, proxyManager, connectionContext, preferences));
		LOG.debug("provideEffectiveOptimizationLevelAPI: {}", whitelist);
		// The object returned is the whitelist that both handlers above hold and mutate, so
		// NetworkCallbacks consumers see their updates directly.
		return whitelist;
	}

	/**
	 * The ServiceStateReporter built here is also held by a HideSettingsHandler, which makes it
	 * re-evaluate its four hide flags on every config change.
	 */
	@Provides @Singleton public NetworkSettingsManager provideMobileDataUsageAgentState(Context context,
			Preferences preferences, ReportCallback eventDispatcher, PreferenceStore preferenceStore,
			SettingDefaults settingDefaults) {
		final NetworkSettingsManager networkSettingsManager = new ServiceStateReporter(context, preferences,
				eventDispatcher, preferenceStore, settingDefaults);
		eventDispatcher.onSuccess(new HideSettingsHandler(this, networkSettingsManager));
		LOG.debug("provideMobileDataUsageAgentState: {}", networkSettingsManager);
		return networkSettingsManager;
	}

	@Provides @Singleton public NetworkRestrictor provideRestrictNetworkManager(Context context,
			Preferences preferences, HandleResolver handleResolver, ReportCallback eventDispatcher) {
		// The restrictor starts from the config current at provision time and this app's own
		// package name. RestrictorConfigListener then reapplies each later config change, and
		// AppRestrictionHandler forwards per-app setting events to appInstall.
		final NetworkRestrictor networkRestrictor = new NetworkRestrictor(MoboConfigInstance.get(),
				handleResolver, context.getPackageName(), preferences);
		eventDispatcher.onSuccess(new RestrictorConfigListener(this, networkRestrictor));
		eventDispatcher.onSuccess(new AppRestrictionHandler(this, networkRestrictor));
		LOG.debug("provideRestrictNetworkManager: {}", networkRestrictor);
		return networkRestrictor;
	}

	/**
	 * Uses the module's context field rather than a graph-supplied Context; they are the same
	 * object because provideContext returns that field.
	 */
	@Provides @Singleton public TrialScheduler provideTrialReminderScheduler(NetworkProbe networkProbe,
			Preferences preferences) {
		return new TrialReminderScheduler(context, networkProbe, preferences);
	}

	/**
	 * The bandwidth manager is the CacheUsageStore binding; its config and app listeners are
	 * registered on the event bus.
	 */
	@Provides @Singleton public CacheUsageStore provideBitrateManager(ReportCallback eventDispatcher,
			Preferences preferences, BandwidthManager bandwidthManager) {
		// Same pattern as the whitelist binding: configure with the current config first, then
		// pass this listener and a PackageChangeListener to the dispatcher. Both reload the one
		// injected BandwidthManager.
		final BitrateManager bitrateManager = new YmlConfigListener(this, bandwidthManager);
		bitrateManager.configure(new ConfigHolder(MoboConfigInstance.get()));
		eventDispatcher.onSuccess(bitrateManager);
		eventDispatcher.onSuccess(new PackageChangeListener(this, bandwidthManager));
		LOG.debug("provideBitrateManager: {}", bandwidthManager);
		// Because the BandwidthManager is the CacheUsageStore binding, injecting CacheUsageStore
		// (as provideConnectionClassManagerAPI and provideProxyPlatformAPI do) is what triggers
		// these registrations.
		return bandwidthManager;
	}

	/**
	 * Resolves the app behind each proxied connection; the VPN service starts and stops its reader
	 * thread.
	 */
	@Provides @Singleton public static ProxyRequestListener provideProxyRequestListener(Context context) {
		// The resolver gets a new, empty Integer-to-String map that no other object in this module
		// holds, plus the PackageManager from the given context.
		final ProcNetUidResolver resolver = new ProcNetUidResolver(context, context.getPackageManager(),
				new HashMap<Integer, String>(), false, true);
		LOG.debug("provideProxyRequestListener: {}", resolver);
		return resolver;
	}

	/**
	 * Alias only: the DevicePlatformImpl comes from the graph and is returned unchanged under its
	 * interface.
	 */
	@Provides @Singleton public static DevicePlatform provideDevicePlatform(DevicePlatformImpl devicePlatformImpl) {
		LOG.debug("provideDevicePlatform: {}", devicePlatformImpl.toString());
		return devicePlatformImpl;
	}

	@Provides @Named("RawPreferencesStore") @Singleton
	public static PreferenceStore provideRawSharedPreferencesStore(
			@Named("RawPreferences") SharedPreferences sharedPrefs) {
		// Wraps the raw preferences directly and bypasses the cache layer; within this module only
		// the change broadcaster injects this named store.
		final SharedPreferencesStore preferencesStore = new SharedPreferencesStore(sharedPrefs);
		LOG.debug("provideRawSharedPreferencesStore: {}", preferencesStore.toString());
		return preferencesStore;
	}
	
	/**
	 * One SettingDefaults instance is shared by OptimizationGuard, PreferencesImpl,
	 * ServiceStateReporter and the change broadcaster, so all of them resolve defaults
	 * identically.
	 */
	@Provides @Singleton public static SettingDefaults providePreferenceDefaults() {
		final SettingDefaults preferenceDefaults = new SettingDefaults();
		LOG.debug("providesAcmePreferenceDefaults: {}", preferenceDefaults.toString());
		return preferenceDefaults;
	}
	
	@Provides @Singleton public static SharedPreferences provideSharedPreferences(CachedPreferences cachedPreferences) {
		// Wraps CachedPreferences as a SharedPreferences, so unqualified SharedPreferences
		// injections read through the cache rather than through the RawPreferences instance.
		final BackedSharedPreferences backedSharedPreferences =
				new BackedSharedPreferences(cachedPreferences);
		LOG.debug("provideSharedPreferences: {}", backedSharedPreferences.toString());
		return backedSharedPreferences;
	}

	@Provides @Singleton public static PreferenceStore provideSharedPreferenceStore(
			CachedPreferences sharedPreferencesStore) {
		// The unqualified PreferenceStore is the CachedPreferences instance itself;
		// provideSharedPrefsApi builds Preferences on top of it.
		LOG.debug("provideSharedPreferenceStore: {}", sharedPreferencesStore.toString());
		return sharedPreferencesStore;
	}

	@Provides @Singleton
	static OptimizationPolicy providePreferenceValidator(SettingDefaults settingDefaults) {
		// Package-private but still a provider; the guard is built over the same SettingDefaults
		// singleton that PreferencesImpl receives.
		final OptimizationGuard preferenceValidator = new OptimizationGuard(settingDefaults);
		LOG.debug("providePreferenceValidator: {}", preferenceValidator);
		return preferenceValidator;		
	}

	@Provides @Singleton public static Preferences provideSharedPrefsApi(
			PreferenceStore preferencesStore,
			SettingDefaults settingDefaults,
			OptimizationPolicy preferenceValidator) {
		// Preferences combines the cached store, the defaults and the OptimizationGuard; many
		// providers in this module depend on this single binding.
		final PreferencesImpl ss = new PreferencesImpl(preferencesStore, settingDefaults,
				preferenceValidator);
		LOG.debug("provideAcmeSharedPrefsApi " + ss.toString());
		return ss;
	}
	
	@Provides @Singleton
	public static DataCompressionProxyManager provideDataCompressionProxyManager() {
		// The singleton DataCompressionProxyManager is shared by ConnectionContext, the DCP
		// handlers, the proxy test thread and ProxyController, so a config update made through one
		// is visible to all.
		final DataCompressionProxyManager dataCompressionProxyManager = new DataCompressionProxyManager();
		LOG.debug("provideDataCompressionProxymanager: {}", dataCompressionProxyManager.toString());
		return dataCompressionProxyManager;
	}

	@Provides @Singleton
	public static ConnectionContext provideCacheEngineContext(
			DataCompressionProxyManager dataCompressionProxyManager) {
		// ConnectionContext wraps the same DataCompressionProxyManager singleton, so the
		// connection info the DCP handlers read comes from an object tied to the manager they
		// update.
		final ConnectionContext connectionContext = new ConnectionContext(dataCompressionProxyManager);
		LOG.debug("provideCacheEngineContext: {}", connectionContext.toString());
		return connectionContext;
	}
	
	@Provides @Singleton
	public static ConnectionState provideMmcContext() {
		// One ConnectionState instance is created with no arguments and shared by every injection.
		final ConnectionState connectionState = new ConnectionState();
		LOG.debug("provideMmcContext: {}", connectionState.toString());
		return connectionState;
	}
	
	@Provides @Singleton public static Clock providesClock() {
		// SystemClock2 is the single Clock for the graph; StoreFactoryImpl and LogPostScheduler
		// both read time from it.
		final SystemClock2 systemClock = new SystemClock2();
		LOG.debug("providesClock: {}", systemClock.toString());
		return systemClock;
	}

	@Provides @Singleton public static StoreFactory provideDataUsageDataSourceFactory(
			Context context,
			Clock clock,
			Preferences preferences,
			NetworkProbe networkProbe) {
		
		// Backs StoreFactory with the DataUsageDatabase. The log, consistency and traffic DAOs
		// used by SsidCountRecorder, ServerQuotaTracker and ProxyController all come from this one
		// factory.
		final SqlDatabaseProvider databaseProvider = new SqlDatabaseProvider(
				context, new DataUsageDatabase(), networkProbe);

		// Last-update bookkeeping for this factory lives in Preferences rather than in the
		// database.
		final PrefsLastUpdateStore lastUpdateStore = new PrefsLastUpdateStore(preferences);

		final StoreFactoryImpl sf = new StoreFactoryImpl(clock, databaseProvider,
				lastUpdateStore, preferences);
		LOG.debug("provideDataUsageDataSourceFactory: {}", sf.toString());
		return sf;
	}
	
	@Provides @Singleton public static SqlStoreProvider provideSqlStoreProvider(
			Context context,
			NetworkProbe networkProbe) {

		// Second SQL provider, over CacheUsageDatabase; LazyStoreProvider wraps it, and
		// CacheWorker takes its store in provideDataSourceBridge.
		final SqlDatabaseProvider databaseProvider = new SqlDatabaseProvider(
				context, new CacheUsageDatabase(), networkProbe);
		
		final LazyStoreProvider sf = new LazyStoreProvider(databaseProvider);
		LOG.debug("provideCacheUsageDataSourceFactory: {}", sf.toString());
		return sf;		
	}
	
	@Provides @Singleton public static CacheStoreProvider2 provideDomainBlacklistDataSourceFactory(
			Context context,
			NetworkProbe networkProbe) {

		// Third SQL provider, over DomainBlacklistDatabase. Each of the three providers builds its
		// own SqlDatabaseProvider, so none shares a database provider with another.
		final SqlDatabaseProvider databaseProvider = new SqlDatabaseProvider(
				context, new DomainBlacklistDatabase(), networkProbe);
	
		final CacheStoreProvider sf = new CacheStoreProvider(databaseProvider);
		LOG.debug("provideDomainBlacklistDataSourceFactory: {}", sf.toString());
		return sf;
	}
	
	@Provides @Singleton
	public static StorageManager provideObjectStoreManagerAPI() {
		// ObjectStoreManager is exposed as StorageManager; within this module, TrialManager is the
		// only consumer.
		final ObjectStoreManager objectStoreManager = new ObjectStoreManager();
		LOG.debug("provideObjectStoreManagerAPI: {}", objectStoreManager.toString());
		return objectStoreManager;	
	}

	@Provides @Singleton public static ConnectionStateManager provideConnectionDetailsManager(
			ConnectionDetailsManager connectionStateManager) {
		// Alias only: the ConnectionDetailsManager comes from the graph and becomes the
		// ConnectionStateManager that ProxyController receives.
		LOG.debug("provideConnectionDetailsManager: {}", connectionStateManager.toString());
		return connectionStateManager;
	}

	@Provides @Singleton
	public static HandleResolver provideApplicationNameToUidResolver(Context context) {
		// Takes the PackageManager from the Context; the resolver is what NetworkRestrictor uses
		// to resolve handles.
		final PackageManager packageManager = context.getPackageManager();
		final PackageUidResolver packageUidResolver = new PackageUidResolver(packageManager);
		LOG.debug("provideApplicationNameToUidResolver: {}", packageUidResolver.toString());
		return packageUidResolver;
	}
	
	@Provides @Singleton
	public static ConnectionSpeedTracker provideConnectionClassManagerAPI(CacheUsageStore cacheUsageStore) {
		// The estimator reads the CacheUsageStore, which is the BandwidthManager, so requesting it
		// also runs provideBitrateManager's registrations.
		final BandwidthEstimator connectionClassManager = new BandwidthEstimator(cacheUsageStore);
		LOG.debug("provideConnectionClassManagerAPI: {}", connectionClassManager.toString());
		return connectionClassManager;
	}
	
	@Provides @Singleton
	public static TrafficStateListener provideProxyServiceManager(ProxyServiceController proxyServiceController) {
		// Alias only: ProxyServiceController from the graph becomes the TrafficStateListener
		// passed to ProxyController.
		LOG.debug("provideProxyServiceManager: {}", proxyServiceController.toString());
		return proxyServiceController;
	}

	@Provides @Singleton public static ReportCallback provideEventBus() {
		// Every handler registration in this module goes through this one singleton adapter, so
		// all handlers sit on the same dispatcher.
		final EventBusAdapter eventBusAdapter = new EventBusAdapter();
		LOG.debug("provideEventBus: {}", eventBusAdapter.toString());
		return eventBusAdapter;
	}

	@Provides @Singleton
	public static ProxyAccessTestThread provideDataCompressionProxyHandler(
			ConnectionContext connectionContext,
			Preferences p, ProxyTestState proxyAccessibilityTestResults,
			WifiPrivacyManager dataCompressionProxyNotificationState,
			DataCompressionProxyManager dataCompressionProxyManager,
			NetworkCallbacks networkCallbacks,
			AgentSettings ssidPreferences) {

		// Built with isManual set to false, and with the AutoSecureSettings filters in the final
		// slot where ProxyAccessTestLauncher passes its result callback. This module constructs
		// the thread but does not start it.
		return new ProxyAccessTestThread(connectionContext, p, proxyAccessibilityTestResults,
				dataCompressionProxyNotificationState, dataCompressionProxyManager, networkCallbacks,
				false, ssidPreferences.getFilters());
	}

	@Provides @Singleton
	public static ProxyTestState provideDataCompressionProxyAccessibilityTestResults() {
		// The single ProxyTestState is shared by this thread, every launcher-started thread and
		// ProxyController, so all proxy access tests report into one object.
		final ProxyTestState proxyTestState = new ProxyTestState();
		LOG.debug("provideDataCompressionProxyAccessibilityTestResults: {}", proxyTestState.toString());
		return proxyTestState;
	}

	@Provides @Singleton
	public static ProxyTestCallback provideDataCompressionProxyNotificationState(
			WifiPrivacyManager dataCompressionProxyNotificationState) {
		// WifiPrivacyManager is both the ProxyTestCallback and the notification-state argument of
		// the singleton test thread, so both test paths report to the same object.
		LOG.debug("provideDataCompressionProxyNotificationState: {}", dataCompressionProxyNotificationState.toString());
		return dataCompressionProxyNotificationState;
	}

	@Provides @Singleton
	public static CacheFront providePeriodicCheckManagerAPI(
			ScheduledTaskManager scheduledTaskManager) {
		// Alias only: ScheduledTaskManager from the graph is exposed as CacheFront.
		LOG.debug("providePeriodicCheckManagerAPI: {}", scheduledTaskManager.toString());
		return scheduledTaskManager;
	}

	@Provides @Singleton
	public static ClientManager provideClientController(
			CacheEngineComponentImpl cacheEngineComponentImpl) {
		// ClientManager resolves to the component implementation itself; TrafficListenerFactory
		// and ProxyController receive it.
		LOG.debug("provideClientController: {}", cacheEngineComponentImpl.toString());
		return cacheEngineComponentImpl;
	}

	@Provides @Singleton
	public static Synchronizer provideDomainBlacklistUpdater(BlacklistUpdater blacklistUpdater) {
		// Alias only: BlacklistUpdater from the graph is exposed as Synchronizer.
		LOG.debug("provideDomainBlacklistUpdater: {}", blacklistUpdater.toString());
		return blacklistUpdater;
	}
	
	@Provides @Singleton public static ManagerInstance provideActivationHandler(
			final ManagerDependencies2 activationHandler) {
		// Alias only: ManagerDependencies2 from the graph is exposed as ManagerInstance.
		LOG.debug("provideActivationHandler " + activationHandler.toString());
		return activationHandler;
	}
	
	@Provides @Singleton public static ReaderFactory provideReaderFactory(
			DirectoryReaderFactory directoryReaderFactory) {
		// Alias only: DirectoryReaderFactory from the graph is the ReaderFactory that CacheWorker
		// uses.
		LOG.debug("provideDirectoryReaderFactory: {}", directoryReaderFactory.toString());
		return directoryReaderFactory;
	}

	@Provides @Singleton
	public static BlacklistStore provideDomainBlacklist(
			final CacheStoreProvider2 cacheStoreProvider,
			Preferences preferences) {
		// getStore is called once, at provision time, and DomainBlacklistStore keeps that store
		// together with Preferences.
		final DomainBlacklistStore domainBlacklist = new DomainBlacklistStore(cacheStoreProvider.getStore(), preferences);
		LOG.debug("provideDomainBlacklist: {}", domainBlacklist.toString());
		return domainBlacklist;
	}
	
	@Provides @Singleton
	public static AgentHost provideSharedPreferencesStoreListener(
			final ReportCallback p,
			final CacheEngineService cacheEngineService) {
		LOG.debug("provideAcmeSharedPreferencesStoreListener: {}", cacheEngineService.toString());
		// CacheEngineService is passed to the dispatcher before it is returned, so it is
		// registered as soon as anything injects AgentHost.
		p.onSuccess(cacheEngineService);
		return cacheEngineService;
	}
	
	@Provides @Singleton public static SharedPreferences.OnSharedPreferenceChangeListener 
	provideOnSharedPreferenceChangeListener(
			@Named("RawPreferences") SharedPreferences preferences,
			@Named("RawPreferencesStore") PreferenceStore preferenceStore,
			SettingDefaults preferenceDefaults,
			ReportCallback eventDispatcher) {
		// The broadcaster reads through the raw store, not the cached one, and pushes what it
		// learns to the dispatcher along with the shared defaults.
		final PreferenceChangeBroadcaster preferenceChangeBroadcaster =
				new PreferenceChangeBroadcaster(preferenceStore, preferenceDefaults, eventDispatcher);
		// Registered on the raw SharedPreferences, so edits made to that instance reach the
		// broadcaster. Android keeps only a weak reference to such listeners, so the singleton
		// reference held for this binding is what keeps the listener reachable.
		preferences.registerOnSharedPreferenceChangeListener(preferenceChangeBroadcaster);
		LOG.debug("provideOnSharedPreferenceChangeListener: {}", preferenceChangeBroadcaster.toString());
		return preferenceChangeBroadcaster;
	}

	@Provides @Singleton public static SsidCountRecorder provideTrafficStatsManager(
			StoreFactory storeFactory) {
		// Uses only the log DAO from the shared data usage StoreFactory.
		return new SsidCountRecorder(storeFactory.getLogDao());
	}

	@Provides @Singleton
	public static AgentSettings provideSsidPreferences(Context context, final SsidCountRecorder recorder,
			Preferences preferences) {
		// AutoSecureSettings is the single AgentSettings binding. The singleton test thread,
		// MitmNetworkResponder, ManualModeManager and ProxyController all read it.
		final AutoSecureSettings autoSecureSettings =
				new AutoSecureSettings(context, recorder, preferences);
		LOG.debug("provideSSIDPreferences: {}", autoSecureSettings.toString());
		return autoSecureSettings;
	}
	
	@Provides @Singleton
	public static JsonParser2 providesJsonParser() {
		final JacksonParser jp = new JacksonParser();
		LOG.debug("providesJsonParser: {}", jp.toString());
		return jp;
	}

	@Provides @Singleton
	public static TrafficListenerFactory provideResponseEventHandlerFactory(
			final Database db,
			final AccountStore tracker,
			final CacheEventNotifier notifier,
			final StoreService blockedTrafficTester,
			final CacheStore blockedTrafficTracker,
			final ClientManager clientManager,
			final NetworkProbe networkProbe) {
		// Aggregates the blocked-traffic pieces bound below: EventNotificationRegistry,
		// PreferencesPendingNotifications, BroadcastNotifier, BlockedTrafficTester and
		// WhitelistUidFilter, plus the ClientManager and NetworkProbe.
		final TrafficListenerFactory responseEventHandlerFactory = new TrafficListenerFactory(db, tracker, notifier,
				blockedTrafficTester, blockedTrafficTracker, clientManager, networkProbe);
		LOG.debug("provideResponseEventHandlerFactory: {}", responseEventHandlerFactory.toString());
		return responseEventHandlerFactory;
	}

	@Provides @Singleton
	public static Database provideEventNotificationRegistry(Preferences p) {
		// EventNotificationRegistry is the Database binding shared by TrafficListenerFactory,
		// SimRestrictionNotifier and PermissionNotifier, all backed by Preferences.
		final EventNotificationRegistry eventNotificationRegistry = new EventNotificationRegistry(p);
		LOG.debug("provideEventNotificationRegistry: {}", eventNotificationRegistry.toString());
		return eventNotificationRegistry;
	}

	@Provides @Singleton
	public static AccountStore provideBlockedTrafficNotificationTracker(Preferences p) {
		// Pending notifications are kept in Preferences, so they live in the same store as the
		// registry above.
		final PreferencesPendingNotifications blockedTrafficTracker = new PreferencesPendingNotifications(p);
		LOG.debug("provideBlockedTrafficNotificationTracker: {}", blockedTrafficTracker);
		return blockedTrafficTracker;
	}
	
	@Provides @Singleton
	public static CacheEventNotifier provideBlockedTrafficNotifier(final Context context) {
		// BroadcastNotifier needs only the Context and serves as the CacheEventNotifier for
		// TrafficListenerFactory.
		final BroadcastNotifier blockedTrafficNotifier =
				new BroadcastNotifier(context);
		LOG.debug("provideBlockedTrafficNotifer: {}", blockedTrafficNotifier);
		return blockedTrafficNotifier;
	}

	@Provides @Singleton
	public static StoreService provideBlockedTrafficTester() {
		// Built with no arguments; it is the StoreService that TrafficListenerFactory receives.
		final BlockedTrafficTester blockedTrafficTester = new BlockedTrafficTester();
		LOG.debug("provideBlockedTrafficTester: {}", blockedTrafficTester);
		return blockedTrafficTester;
	}
	
	@Provides @Singleton
	public static CacheStore provideBlockedTrafficNotificationFilterAPI() {
		// Built with no arguments; it is the CacheStore that TrafficListenerFactory receives.
		final WhitelistUidFilter blockedTrafficFilter = new WhitelistUidFilter();
		LOG.debug("provideBlockedTrafficNotificationFilterAPI: {}", blockedTrafficFilter);
		return blockedTrafficFilter;
	}

	@Provides @Singleton
	public static PauseHandler provideSimRestrictionNotifier(
			Context context, Preferences p, Database db, CacheManager notificationOverlayManager) {
		// The CacheManager argument is the NotificationOverlayManager aliased by
		// provideUtilBinding, and the Database is EventNotificationRegistry.
		final SimRestrictionNotifier simNotifier = new SimRestrictionNotifier(context, p, db,
				notificationOverlayManager);
		LOG.debug("provideSimRestrictionNotifier: {}", simNotifier);
		return simNotifier;
	}

	@Provides @Singleton
	public static PermissionListener providePermissionNeededNotifier(Context context,
			Database db) {
		// Shares the EventNotificationRegistry Database with the SIM notifier and the traffic
		// factory.
		final PermissionNotifier permNotifier = new PermissionNotifier(context, db);
		LOG.debug("providePermissionNeededNotifier: {}", permNotifier);
		return permNotifier;
	}

	@Provides @Singleton
	public static ProxyServerContext provideProxyPlatformAPI(
			final Context context,
			final ClientManager base,
			final ConnectionContext cec,
			final DataCompressionProxyManager dcpManager,
			final ConnectionStateManager csm,
			final CacheUsageStore csu,
			final ConnectionSpeedTracker cs,
			final ProxyRequestListener proxyService,
			final TrafficStateListener proxyServiceManager,
			final ServiceManagerDelegate serviceManagerManagerAPI,
			final Preferences p,
			final StoreFactory sf,
			final ProxyAccessTestThread dataCompressionProxyHandler,
			final MmcReporter mmcReporter,
			final ProxyTestState dataCompressionProxyAccessibilityTestResults,
			final ProxyTestCallback dataCompressionProxyNotificationState,
			final BillingSettings billingInfo,
			final NetworkCallbacks networkCallbacks,
			final NetworkRestrictor networkRestrictor,
			final ServerQuotaOperations serverQuotaManager,
			final EntryReader objectBytesReader,
			final AgentSettings ssidPreferences,
			final ReportCallback eventDispatcher) {
		// ProxyController gets the traffic DAO rather than the whole StoreFactory, and a
		// ContextHolder wrapped around the context. Because of the Singleton scope, that holder is
		// created only once.
		final ProxyController proxyController =
				new ProxyController(context, base, cec, dcpManager, csm, csu, cs,
						proxyService, proxyServiceManager, serviceManagerManagerAPI, p,
						sf.getTrafficDao(),
						dataCompressionProxyHandler, mmcReporter, dataCompressionProxyAccessibilityTestResults,
						dataCompressionProxyNotificationState, billingInfo, networkCallbacks,
						networkRestrictor, new ContextHolder(context), serverQuotaManager,
						objectBytesReader, ssidPreferences, eventDispatcher);
		LOG.debug("provideProxyPlatformAPI: {}", proxyController);
		return proxyController;
	}

	@Provides @Singleton public static ActivityRecognitionManager provideUserActivityManager(Context c) {
		// Created from the Context alone; one manager instance serves every injection.
		ActivityRecognitionManager ret = new ActivityRecognitionManager(c);
		LOG.debug("provideUserActivityManager: {}", ret);
		return ret;
	}
	
	@Provides @Singleton
	public static ServerQuotaOperations provideServerQuotaManager(StoreFactory storeFactory,
			Preferences preferences) {
		// Quota tracking reads the consistency DAO from the shared data usage StoreFactory,
		// together with Preferences.
		final ServerQuotaTracker serverQuotaTracker =
				new ServerQuotaTracker(storeFactory.getConsistencyDao(), preferences);
		LOG.debug("provideServerQuotaManager: {}", serverQuotaTracker);
		return serverQuotaTracker;
	}

	@Provides public static ManagementConsoleClient provideMmcIoAccessor() {
	    // Not singleton-scoped: each injection gets a new ManagementConsoleClient with its own
	    // transport and certificate pin validator.
	    return new ManagementConsoleClient(new UrlConnectionTransport(),
	    		new CertificatePinValidator());
	}
	
	@Provides @Singleton
	public static LogPostScheduler provideMmcIoScheduler(Clock clock, TimeSource timeSource,
			Preferences p) {
		// Its intervals come from IntervalPolicyImpl, the TimeSource bound below, and its time
		// comes from the shared Clock.
		LogPostScheduler scheduler = new LogPostScheduler(clock, timeSource, p);
		LOG.debug("provideMmcIoScheduler: {}", scheduler);
		return scheduler;
	}
	
	@Provides @Singleton
	public static TimeSource provideMmcIoIntervals(Preferences p) {
		// Intervals are derived from Preferences, so a change to those preferences affects the
		// scheduler that holds this policy.
		IntervalPolicyImpl ipi = new IntervalPolicyImpl(p);
		LOG.debug("provideMmcIoIntervals: {}", ipi);
		return ipi;
	}
	
	@Provides @Singleton public static ServiceStartLatch provideSystemRandom() {
		// One ServiceStartLatch instance is shared by every injection of this binding.
		return new ServiceStartLatch();
	}

	@Provides @Singleton public static MitmDetector provideMitmProxyHandler(
			Context c, AgentSettings autoSecureSettings) {
		// MitmNetworkResponder is the MitmDetector and reads the AutoSecureSettings bound as
		// AgentSettings.
		return new MitmNetworkResponder(c, autoSecureSettings);
	}

	@Provides @Singleton
	public static EventStore provideGpsLocation(Context c) {
		// Created from the Context alone; exposed as EventStore.
		final GpsLocationProvider gps = new GpsLocationProvider(c);
		LOG.debug("provideGpsLocation: {}", gps);
		return gps;
	}
	
	@Provides @Singleton public static CacheAllocator provideDataSourceBridge(
			ReaderFactory readerFactory,
			SqlStoreProvider sqlStoreProvider) {
		// CacheWorker gets the cache usage store from the LazyStoreProvider, plus the
		// DirectoryReaderFactory bound as ReaderFactory.
		return new CacheWorker(readerFactory, sqlStoreProvider.getStore());
	}

	@Provides @Singleton public static ReportFileSource provideDeviceInfoProvider(Context c) {
		// DataUsageReport is the ReportFileSource that TrialManager receives.
		return new DataUsageReport(c);
	}
	
	@Provides @Singleton
	public static ManualModeManager provideStateStore(Preferences m, AgentSettings s) {
		// ManualModeManager combines Preferences with the AutoSecureSettings bound as
		// AgentSettings.
		return new ManualModeManager(m, s);
	}
	
	@Provides @Singleton
	public static UsageRecorder provideProxyStatsCollector() {
		// DataUsageStatistics is created with no arguments and exposed as UsageRecorder.
		return new DataUsageStatistics();
	}
	
	@Provides @Singleton
	public static TrialManager provideConfigLoader(Preferences p, TrialScheduler d,
			StorageManager storageManager,
			ReportFileSource deviceInfoProvider) {
		// TrialManager combines Preferences, the TrialReminderScheduler, the ObjectStoreManager
		// and the DataUsageReport.
		return new TrialManager(p, d, storageManager, deviceInfoProvider);
	}
	
	@Provides @Singleton
	public static ServiceStateChecker provideManagerBinding(final BackgroundLimitsDetector
			backgroundLimitsDetector) {
		// Alias only: BackgroundLimitsDetector from the graph is exposed as ServiceStateChecker.
		return backgroundLimitsDetector;
	}
	
	@Provides @Singleton
	public static CacheManager provideUtilBinding(final NotificationOverlayManager m) {
		// Alias only: NotificationOverlayManager becomes the CacheManager that
		// SimRestrictionNotifier uses.
		return m;
	}
	
	@Provides @Singleton
	public static ProxyConnectionManager provideProxyServerBinding(final BondingPathManager b) {
		// Alias only: BondingPathManager from the graph is exposed as ProxyConnectionManager.
		return b;
	}
}
