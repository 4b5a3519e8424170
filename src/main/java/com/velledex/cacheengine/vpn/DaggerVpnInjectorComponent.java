package com.velledex.cacheengine.vpn;

import android.content.Context;
import android.content.SharedPreferences;
import com.velledex.ManualModeManager;
import com.velledex.billing.services.BaseProductIntentService;
import com.velledex.billing.services.BaseProductIntentService_MembersInjector;
import com.velledex.billing.services.RetryServerIntentService;
import com.velledex.billing.services.RetryServerIntentService_MembersInjector;
import com.velledex.billing.services.SecureWifiRetryServerIntentService;
import com.velledex.billing.services.SecureWifiRetryServerIntentService_MembersInjector;
import com.velledex.billing.ui.BokuBillingWebViewActivity;
import com.velledex.billing.ui.BokuBillingWebViewActivityMembersInjector;
import com.velledex.billing.ui.SecureWifiBokuBillingWebViewActivity;
import com.velledex.billing.ui.SecureWifiBokuBillingWebViewActivityMembersInjector;
import com.velledex.cache.BandwidthManager;
import com.velledex.cache.BandwidthManagerFactory;
import com.velledex.cache.HandleResolver;
import com.velledex.cache.NetworkRestrictor;
import com.velledex.cache2.ConnectionContext;
import com.velledex.cache2.ConnectionStateManager;
import com.velledex.cache4.AgentSettings;
import com.velledex.cache4.BillingSettings;
import com.velledex.cache4.CacheAllocator;
import com.velledex.cache4.CacheUsageStore;
import com.velledex.cache4.ConnectionSpeedTracker;
import com.velledex.cache4.ReportCallback;
import com.velledex.cache4.ReportFileSource;
import com.velledex.cache4.ServerQuotaOperations;
import com.velledex.cacheengine.BitrateManagerFactory;
import com.velledex.cacheengine.CacheBucketsFactory;
import com.velledex.cacheengine.CacheBundleFactory;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheEngineComponentImpl;
import com.velledex.cacheengine.CacheEngineFactory2;
import com.velledex.cacheengine.CacheEngineModule;
import com.velledex.cacheengine.CacheEngineModule_ProvidePreferenceValidatorFactory;
import com.velledex.cacheengine.CacheEngineService;
import com.velledex.cacheengine.CacheEngineServiceFactory;
import com.velledex.cacheengine.CacheManagerFactory2;
import com.velledex.cacheengine.CacheManagerFactory3;
import com.velledex.cacheengine.CacheStorageFactory;
import com.velledex.cacheengine.ComponentFactory;
import com.velledex.cacheengine.ContextProviderFactory;
import com.velledex.cacheengine.ContextProviderFactory2;
import com.velledex.cacheengine.DependencyFactory;
import com.velledex.cacheengine.DirectoryReaderFactory;
import com.velledex.cacheengine.ManagerProviderFactory;
import com.velledex.cacheengine.NetworkConfigFactory;
import com.velledex.cacheengine.NetworkPolicyFactory;
import com.velledex.cacheengine.NetworkSettingsManager;
import com.velledex.cacheengine.PreferenceStoreFactory;
import com.velledex.cacheengine.PreferenceWrapperFactory;
import com.velledex.cacheengine.ProvideAccountFactory;
import com.velledex.cacheengine.ProvideCacheAdapterFactory;
import com.velledex.cacheengine.ProvideCacheFactory;
import com.velledex.cacheengine.ProvideCacheManagerFactory;
import com.velledex.cacheengine.ProvideCacheRulesFactory;
import com.velledex.cacheengine.ProvideCacheStoreFactory;
import com.velledex.cacheengine.ProvideCompressionProxyFactory;
import com.velledex.cacheengine.ProvideCompressionProxyManagerFactory;
import com.velledex.cacheengine.ProvideConfigFactory;
import com.velledex.cacheengine.ProvideContextFactory;
import com.velledex.cacheengine.ProvideContextManagerFactory;
import com.velledex.cacheengine.ProvideDeviceInfoFactory;
import com.velledex.cacheengine.ProvideListenerFactory;
import com.velledex.cacheengine.ProvideManagerArFactory;
import com.velledex.cacheengine.ProvideNetworkCheckerFactory;
import com.velledex.cacheengine.ProvideNetworkFactory;
import com.velledex.cacheengine.ProvideNetworkRulesFactory;
import com.velledex.cacheengine.ProvideOptimizationLevelFactory;
import com.velledex.cacheengine.ProvideOptionsFactory;
import com.velledex.cacheengine.ProvideProxyConnectionFactory;
import com.velledex.cacheengine.ProvideProxyHandlerFactory;
import com.velledex.cacheengine.ProvideProxyServerFactory;
import com.velledex.cacheengine.ProvideRequestFactory;
import com.velledex.cacheengine.ProvideRequestHandlerFactory;
import com.velledex.cacheengine.ProvideSessionManagerFactory;
import com.velledex.cacheengine.ProvideStorageFactory;
import com.velledex.cacheengine.ProvideStoreFactory;
import com.velledex.cacheengine.ProxyServerFactory2;
import com.velledex.cacheengine.RawPreferencesFactory;
import com.velledex.cacheengine.RestrictNetworkManagerFactory;
import com.velledex.cacheengine.ServiceFactory;
import com.velledex.cacheengine.SettingsManagerFactory;
import com.velledex.cacheengine.SingletonFactory;
import com.velledex.cacheengine.StatisticsProvider;
import com.velledex.cacheengine.StatisticsProviderMembersInjector;
import com.velledex.cacheengine.TaskFactory;
import com.velledex.cacheengine.UtilityFactory;
import com.velledex.cacheengine.app.SimpleBaseActivity;
import com.velledex.cacheengine.app.SimpleBaseActivityMembersInjector;
import com.velledex.cacheengine.app.blacklist.BlacklistDialogMembersInjector;
import com.velledex.cacheengine.app.blacklist.DomainBlacklistDialogActivity;
import com.velledex.cacheengine.app.cachefront.CacheFrontActivity;
import com.velledex.cacheengine.app.cachefront.CacheFrontActivityMembersInjector;
import com.velledex.cacheengine.app.cachefront.CacheFrontPresenter;
import com.velledex.cacheengine.app.cachefront.SimpleCacheFrontActivity;
import com.velledex.cacheengine.app.cachefront.SimpleCacheFrontActivityFieldInjector;
import com.velledex.cacheengine.app.cachefront.SimpleCacheFrontActivityMembersInjector;
import com.velledex.cacheengine.app.connectionmonitor.ConnectionMonitorActivity;
import com.velledex.cacheengine.app.connectionmonitor.ConnectionMonitorInjector;
import com.velledex.cacheengine.app.datasaver.SimpleDataSaverActivity;
import com.velledex.cacheengine.app.datasaver.SimpleDataSaverActivityMembersInjector;
import com.velledex.cacheengine.app.datasaver.SimpleDataSaversPreferenceFragment;
import com.velledex.cacheengine.app.datasaver.SimpleDataSaversPreferenceFragmentMembersInjector;
import com.velledex.cacheengine.app.misc.DebugActivity;
import com.velledex.cacheengine.app.misc.DebugActivityInjector;
import com.velledex.cacheengine.app.misc.HelpActivity;
import com.velledex.cacheengine.app.misc.HelpActivityInjector;
import com.velledex.cacheengine.app.misc.ManageSpaceActivity;
import com.velledex.cacheengine.app.misc.ManageSpaceActivityInjector;
import com.velledex.cacheengine.app.misc.SendSupportRequestActivity;
import com.velledex.cacheengine.app.misc.SendSupportRequestActivityInjector;
import com.velledex.cacheengine.app.misc.SettingsActivity;
import com.velledex.cacheengine.app.misc.SettingsActivityInjector;
import com.velledex.cacheengine.app.misc.SubscriptionsActivity;
import com.velledex.cacheengine.app.misc.SubscriptionsActivityInjector;
import com.velledex.cacheengine.app.safeweb.SimpleSafeWebPreferenceFragment;
import com.velledex.cacheengine.app.safeweb.SimpleSafeWebPreferenceFragmentMembersInjector;
import com.velledex.cacheengine.app.securewifi.SimpleSecureWifiActivity;
import com.velledex.cacheengine.app.securewifi.SimpleSecureWifiActivityMembersInjector;
import com.velledex.cacheengine.app.trial.SimpleIconTextActivity;
import com.velledex.cacheengine.app.trial.SimpleIconTextActivityMembersInjector;
import com.velledex.cacheengine.app.wifiboost.SimpleWifiBoostActivity;
import com.velledex.cacheengine.app.wifiboost.SimpleWifiBoostActivityMembersInjector;
import com.velledex.cacheengine.app.wifiboost.SimpleWifiBoostPreferenceFragment;
import com.velledex.cacheengine.app.wifiboost.SimpleWifiBoostPreferenceFragmentMembersInjector;
import com.velledex.cacheengine.app.wifisecurity.DoNotWarnListActivity;
import com.velledex.cacheengine.app.wifisecurity.DoNotWarnListActivityMembersInjector;
import com.velledex.cacheengine.app.wifisecurity.SecureWifiHeadsUpNotificationBroadcastReceiver;
import com.velledex.cacheengine.app.wifisecurity.SecureWifiHeadsUpNotificationBroadcastReceiver_MembersInjector;
import com.velledex.cacheengine.app.wifisecurity.SecureWifiIntentService;
import com.velledex.cacheengine.app.wifisecurity.SecureWifiIntentService_MembersInjector;
import com.velledex.cacheengine.app.wifisecurity.SecureWifiSettings;
import com.velledex.cacheengine.app.wifisecurity.SecureWifiSettings_MembersInjector;
import com.velledex.cacheengine.app.wifisecurity.UnsecuredWifiNetworkActivity;
import com.velledex.cacheengine.app.wifisecurity.UnsecuredWifiNetworkActivity_MembersInjector;
import com.velledex.cacheengine.firebase.MobolizeFirebaseInstanceIDService;
import com.velledex.cacheengine.firebase.MobolizeFirebaseInstanceIDService_MembersInjector;
import com.velledex.cacheengine.firebase.MobolizeFirebaseMessagingService;
import com.velledex.cacheengine.manager.AgentHost;
import com.velledex.cacheengine.manager.BackgroundLimitsDetector;
import com.velledex.cacheengine.manager.BackgroundLimitsDetectorFactory;
import com.velledex.cacheengine.manager.BaseCacheService;
import com.velledex.cacheengine.manager.BondingPathManager;
import com.velledex.cacheengine.manager.CacheFront;
import com.velledex.cacheengine.manager.CacheManager;
import com.velledex.cacheengine.manager.CacheManagerFactory;
import com.velledex.cacheengine.manager.CaptivePortalCheckInjector;
import com.velledex.cacheengine.manager.CaptivePortalCheckTaskService;
import com.velledex.cacheengine.manager.ClientManager;
import com.velledex.cacheengine.manager.ConnectionDetailsManager;
import com.velledex.cacheengine.manager.ConnectionDetailsManager_Factory;
import com.velledex.cacheengine.manager.Database;
import com.velledex.cacheengine.manager.EventNotificationManagerProvider;
import com.velledex.cacheengine.manager.EventNotificationManagerProvider_MembersInjector;
import com.velledex.cacheengine.manager.ManagerDependencies2;
import com.velledex.cacheengine.manager.ManagerDependencies2_Factory;
import com.velledex.cacheengine.manager.ManagerHolder;
import com.velledex.cacheengine.manager.ManagerInstance;
import com.velledex.cacheengine.manager.ManagerMembersInjector;
import com.velledex.cacheengine.manager.MmcReporter;
import com.velledex.cacheengine.manager.PauseHandler;
import com.velledex.cacheengine.manager.PermissionListener;
import com.velledex.cacheengine.manager.ProxyManager;
import com.velledex.cacheengine.manager.ProxyManager_MembersInjector;
import com.velledex.cacheengine.manager.ProxyServiceController;
import com.velledex.cacheengine.manager.ProxyServiceControllerFactory;
import com.velledex.cacheengine.manager.ScheduledTaskManager;
import com.velledex.cacheengine.manager.ScheduledTaskManager_Factory;
import com.velledex.cacheengine.manager.ScreenReceiver;
import com.velledex.cacheengine.manager.ScreenReceiver_ActivityRecognitionReceiver_MembersInjector;
import com.velledex.cacheengine.manager.ScreenReceiver_MembersInjector;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.cacheengine.manager.ServiceManagerDelegate;
import com.velledex.cacheengine.manager.ServiceManagerIntentService;
import com.velledex.cacheengine.manager.ServiceManagerIntentServiceMembersInjector;
import com.velledex.cacheengine.manager.ServiceManagerMembersInjector;
import com.velledex.cacheengine.manager.ServiceStateChecker;
import com.velledex.cacheengine.manager.SoftwareUpdateCheckIntentService;
import com.velledex.cacheengine.manager.SoftwareUpdateCheckIntentServiceMembersInjector;
import com.velledex.cacheengine.manager.SoftwareUpdateManager;
import com.velledex.cacheengine.manager.SoftwareUpdateManagerMembersInjector;
import com.velledex.cacheengine.manager.SsidCountRecorder;
import com.velledex.cacheengine.manager.TrafficListenerFactory;
import com.velledex.cacheengine.manager.TrafficStateListener;
import com.velledex.cacheengine.manager.UsageRecorder;
import com.velledex.cacheengine.manager.WifiPrivacyManager;
import com.velledex.cacheengine.manager.WifiPrivacyManagerFactory;
import com.velledex.cacheengine.manager.WifiSessionListenerIntentService;
import com.velledex.cacheengine.manager.WifiSessionListenerIntentService_MembersInjector;
import com.velledex.cacheengine.manager.blocktraffic.AccountStore;
import com.velledex.cacheengine.manager.blocktraffic.CacheEventNotifier;
import com.velledex.cacheengine.manager.blocktraffic.CacheStore;
import com.velledex.cacheengine.manager.blocktraffic.StoreService;
import com.velledex.cacheengine.permissions.GpsSettingsPromptActivity;
import com.velledex.cacheengine.permissions.GpsSettingsPromptActivityMembersInjector;
import com.velledex.cacheengine.permissions.PermissionRequestActivity;
import com.velledex.cacheengine.permissions.PermissionRequestActivityMembersInjector;
import com.velledex.cacheengine.preference.DnsPreference;
import com.velledex.cacheengine.preference.DnsPreferenceMembersInjector;
import com.velledex.cacheengine.preference.VersionDialogPreference;
import com.velledex.cacheengine.preference.VersionDialogPreferenceMembersInjector;
import com.velledex.cacheengine.savings.AbstractStatisticsFragment;
import com.velledex.cacheengine.savings.CacheActivityInjector;
import com.velledex.cacheengine.savings.SavingsChartFragment;
import com.velledex.cacheengine.savings.SavingsChartFragmentMembersInjector;
import com.velledex.cacheengine.savings.SettingsFragment;
import com.velledex.cacheengine.savings.StatisticsFragmentInjector;
import com.velledex.cacheengine.savings.StatsDialogFragment;
import com.velledex.cacheengine.savings.StatsDialogFragment_MembersInjector;
import com.velledex.cacheengine.savings.SurveyFragment;
import com.velledex.cacheengine.savings.SurveyFragment_MembersInjector;
import com.velledex.cacheengine.ui.mitm.MITMWarningActivity;
import com.velledex.cacheengine.ui.mitm.MITMWarningActivity_MembersInjector;
import com.velledex.cacheengine.wifibonding.CaptivePortalHandlerActivity;
import com.velledex.common.billing.ProductManagerFactory;
import com.velledex.common.billing.mmc.DefaultCommunicationsFactory;
import com.velledex.common.cache3.CacheStoreProvider2;
import com.velledex.common.cache3.SqlStoreProvider;
import com.velledex.common.cache3.StoreFactory;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.common.contracts.Marker;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.common.storage.base.StorageManager;
import com.velledex.core.CachedPreferences;
import com.velledex.core.Clock;
import com.velledex.core.EventStore;
import com.velledex.core.NetworkCallbacks;
import com.velledex.core.OptimizationPolicy;
import com.velledex.core.PreferenceStore;
import com.velledex.core.Preferences;
import com.velledex.core.SettingDefaults;
import com.velledex.core.TrialManager;
import com.velledex.core.TrialScheduler;
import com.velledex.device.BlacklistStore;
import com.velledex.device.Synchronizer;
import com.velledex.f.blacklist.BlacklistUpdater;
import com.velledex.f.blacklist.BlacklistUpdaterFactory;
import com.velledex.f.mitm.MitmDetector;
import com.velledex.json.JsonParser2;
import com.velledex.mmcclient.ConnectionState;
import com.velledex.mmcclient.LogPostScheduler;
import com.velledex.mmcclient.ManagementConsoleClient;
import com.velledex.mmcclient.ObjectSerializer;
import com.velledex.mmcclient.TimeSource;
import com.velledex.proxyserver.ProxyAccessTestThread;
import com.velledex.proxyserver.ProxyConnectionManager;
import com.velledex.proxyserver.ProxyRequestListener;
import com.velledex.proxyserver.ProxyServerContext;
import com.velledex.proxyserver.ProxyTestCallback;
import com.velledex.proxyserver.ProxyTestState;
import com.velledex.q.transfer.EntryReader;
import com.velledex.q.transfer.ReaderFactory;
import com.velledex.user.activity.ActivityRecognitionManager;
import com.velledex.user.activity.ActivityRecognitionMembersInjector;
import com.velledex.util.ConnectivityPoller;
import com.velledex.util.ConnectivityPollerMembersInjector;
import com.velledex.util.ManagerFactory;
import com.velledex.util.NotificationOverlayManager;
import com.velledex.util.NotificationPublisher;
import com.velledex.util.NotificationPublisherMembersInjector;
import com.velledex.util.ServiceStartLatch;
import com.velledex.util.StartServiceJob;
import com.velledex.util.StartServiceJobMembersInjector;
import com.velledex.whitelist.DataWhitelistCapabilities;
import com.velledex.whitelist.DataWhitelistCapabilitiesFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import javax.inject.Provider;

/**
 * The app's Dagger graph: VpnComponent over CacheEngineModule and VpnModule. Written by hand in the
 * form of Dagger's generated components from the factories and members injectors that ship with
 * the code; each scoped binding is created once per component (DoubleCheck).
 */
public final class DaggerVpnInjectorComponent implements VpnComponent {
    private final CacheEngineModule cacheEngineModule;

    private final VpnModule vpnModule;

    private Provider<UsageRecorder> usageRecorderProvider;
    private Provider<Context> contextProvider;
    private Provider<Clock> clockProvider;
    private Provider<SharedPreferences> rawPreferencesProvider;
    private Provider<PreferenceStore> rawPreferencesStoreProvider;
    private Provider<SettingDefaults> settingDefaultsProvider;
    private Provider<ReportCallback> reportCallbackProvider;
    private Provider<CachedPreferences> cachedPreferencesProvider;
    private Provider<PreferenceStore> preferenceStoreProvider;
    private Provider<OptimizationPolicy> optimizationPolicyProvider;
    private Provider<Preferences> preferencesProvider;
    private Provider<BackgroundLimitsDetector> backgroundLimitsDetectorProvider;
    private Provider<ServiceStateChecker> serviceStateCheckerProvider;
    private Provider<ManagerHolder> managerHolderProvider;
    private Provider<VpnCacheFrontConfig> vpnCacheFrontConfigProvider;
    private Provider<NetworkProbe> networkProbeProvider;
    private Provider<StoreFactory> storeFactoryProvider;
    private Provider<JsonParser2> jsonParser2Provider;
    private Provider<SsidCountRecorder> ssidCountRecorderProvider;
    private Provider<AgentSettings> agentSettingsProvider;
    private Provider<MitmDetector> mitmDetectorProvider;
    private Provider<ProxyRequestListener> proxyRequestListenerProvider;
    private Provider<EventStore> eventStoreProvider;
    private Provider<NetworkSettingsManager> networkSettingsManagerProvider;
    private Provider<ReportFileSource> reportFileSourceProvider;
    private Provider<DataCompressionProxyManager> dataCompressionProxyManagerProvider;
    private Provider<ConnectionContext> connectionContextProvider;
    private Provider<HandleResolver> handleResolverProvider;
    private Provider<ServerQuotaOperations> serverQuotaOperationsProvider;
    private Provider<DataWhitelistCapabilities> dataWhitelistCapabilitiesProvider;
    private Provider<NetworkCallbacks> networkCallbacksProvider;
    private Provider<ProxyTestState> proxyTestStateProvider;
    private Provider<ProxyServiceController> proxyServiceControllerProvider;
    private Provider<TrafficStateListener> trafficStateListenerProvider;
    private Provider<ConnectionState> connectionStateProvider;
    private Provider<BandwidthManager> bandwidthManagerProvider;
    private Provider<CacheUsageStore> cacheUsageStoreProvider;
    private Provider<ConnectionSpeedTracker> connectionSpeedTrackerProvider;
    private Provider<ConnectionDetailsManager> connectionDetailsManagerProvider;
    private Provider<ConnectionStateManager> connectionStateManagerProvider;
    private Provider<Database> databaseProvider;
    private Provider<PermissionListener> permissionListenerProvider;
    private Provider<BillingSettings> billingSettingsProvider;
    private Provider<NotificationOverlayManager> notificationOverlayManagerProvider;
    private Provider<CacheManager> cacheManagerProvider;
    private Provider<PauseHandler> pauseHandlerProvider;
    private Provider<WifiPrivacyManager> wifiPrivacyManagerProvider;
    private Provider<ProxyTestCallback> proxyTestCallbackProvider;
    private Provider<MmcReporter> mmcReporterProvider;
    private Provider<BondingPathManager> bondingPathManagerProvider;
    private Provider<ProxyConnectionManager> proxyConnectionManagerProvider;
    private Provider<TrialScheduler> trialSchedulerProvider;
    private Provider<StorageManager> storageManagerProvider;
    private Provider<TrialManager> trialManagerProvider;
    private Provider<ServiceManagerDelegate> serviceManagerDelegateProvider;
    private Provider<ScheduledTaskManager> scheduledTaskManagerProvider;
    private Provider<CacheFront> cacheFrontProvider;
    private Provider<EntryReader> entryReaderProvider;
    private Provider<DirectoryReaderFactory> directoryReaderFactoryProvider;
    private Provider<ReaderFactory> readerFactoryProvider;
    private Provider<SqlStoreProvider> sqlStoreProviderProvider;
    private Provider<CacheAllocator> cacheAllocatorProvider;
    private Provider<CacheEngineService> cacheEngineServiceProvider;
    private Provider<AgentHost> agentHostProvider;
    private Provider<ManagerDependencies2> managerDependencies2Provider;
    private Provider<ManagerInstance> managerInstanceProvider;
    private Provider<CacheStoreProvider2> cacheStoreProvider2Provider;
    private Provider<BlacklistStore> blacklistStoreProvider;
    private Provider<BlacklistUpdater> blacklistUpdaterProvider;
    private Provider<Synchronizer> synchronizerProvider;
    private Provider<ManagementConsoleClient> managementConsoleClientProvider;
    private Provider<TimeSource> timeSourceProvider;
    private Provider<LogPostScheduler> logPostSchedulerProvider;
    private Provider<ObjectSerializer> objectSerializerProvider;
    private Provider<CacheEngineComponentImpl> cacheEngineComponentImplProvider;
    private Provider<ClientManager> clientManagerProvider;
    private Provider<AccountStore> accountStoreProvider;
    private Provider<CacheEventNotifier> cacheEventNotifierProvider;
    private Provider<StoreService> storeServiceProvider;
    private Provider<CacheStore> cacheStoreProvider;
    private Provider<TrafficListenerFactory> trafficListenerFactoryProvider;
    private Provider<ProxyAccessTestThread> proxyAccessTestThreadProvider;
    private Provider<NetworkRestrictor> networkRestrictorProvider;
    private Provider<ProxyServerContext> proxyServerContextProvider;
    private Provider<ServiceStartLatch> serviceStartLatchProvider;
    private Provider<DefaultCommunicationsFactory> defaultCommunicationsFactoryProvider;
    private Provider<ProductManagerFactory> productManagerFactoryProvider;
    private Provider<ActivityRecognitionManager> activityRecognitionManagerProvider;
    private Provider<Marker> markerProvider;
    private Provider<ManualModeManager> manualModeManagerProvider;
    private Provider<SharedPreferences.OnSharedPreferenceChangeListener> onSharedPreferenceChangeListenerProvider;

    private DaggerVpnInjectorComponent(CacheEngineModule cacheEngineModule, VpnModule vpnModule) {
        this.cacheEngineModule = cacheEngineModule;
        this.vpnModule = vpnModule;
        initialize();
    }

    public static Builder builder() {
        return new Builder();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void initialize() {
        final CacheEngineModule m = cacheEngineModule;
        final VpnModule v = vpnModule;
        this.usageRecorderProvider = DoubleCheck.provider((Provider) CacheManagerFactory2.create(m));
        this.contextProvider = DoubleCheck.provider((Provider) ProvideContextFactory.create(m));
        this.clockProvider = DoubleCheck.provider((Provider) SingletonFactory.create(m));
        this.rawPreferencesProvider = DoubleCheck.provider((Provider) RawPreferencesFactory.create(m));
        this.rawPreferencesStoreProvider = DoubleCheck.provider((Provider) PreferenceStoreFactory.create(m, rawPreferencesProvider));
        this.settingDefaultsProvider = DoubleCheck.provider((Provider) ServiceFactory.create(m));
        this.reportCallbackProvider = DoubleCheck.provider((Provider) ProvideConfigFactory.create(m));
        this.cachedPreferencesProvider = DoubleCheck.provider(new Provider<CachedPreferences>() { @Override public CachedPreferences get() { return new CachedPreferences(rawPreferencesStoreProvider.get(), settingDefaultsProvider.get(), reportCallbackProvider.get()); } });
        this.preferenceStoreProvider = DoubleCheck.provider((Provider) PreferenceWrapperFactory.create(m, cachedPreferencesProvider));
        this.optimizationPolicyProvider = DoubleCheck.provider((Provider) CacheEngineModule_ProvidePreferenceValidatorFactory.create(settingDefaultsProvider));
        this.preferencesProvider = DoubleCheck.provider(new Provider<Preferences>() { @Override public Preferences get() { return CacheEngineModule.provideSharedPrefsApi(preferenceStoreProvider.get(), settingDefaultsProvider.get(), optimizationPolicyProvider.get()); } });
        this.backgroundLimitsDetectorProvider = (Provider) BackgroundLimitsDetectorFactory.create(contextProvider, preferencesProvider);
        this.serviceStateCheckerProvider = DoubleCheck.provider(new Provider<ServiceStateChecker>() { @Override public ServiceStateChecker get() { return CacheEngineModule.provideManagerBinding(backgroundLimitsDetectorProvider.get()); } });
        this.managerHolderProvider = DoubleCheck.provider((Provider) VpnModuleManagersFactory.create(v));
        this.vpnCacheFrontConfigProvider = DoubleCheck.provider((Provider) VpnCacheFrontConfig_Factory.create(contextProvider, preferencesProvider, serviceStateCheckerProvider, managerHolderProvider));
        this.networkProbeProvider = DoubleCheck.provider((Provider) VpnModuleClientContextFactory.create(v, vpnCacheFrontConfigProvider));
        this.storeFactoryProvider = DoubleCheck.provider((Provider) ProvideNetworkCheckerFactory.create(m, contextProvider, clockProvider, preferencesProvider, networkProbeProvider));
        this.jsonParser2Provider = DoubleCheck.provider((Provider) DependencyFactory.create(m));
        this.ssidCountRecorderProvider = DoubleCheck.provider((Provider) SettingsManagerFactory.create(m, storeFactoryProvider));
        this.agentSettingsProvider = DoubleCheck.provider((Provider) NetworkConfigFactory.create(m, contextProvider, ssidCountRecorderProvider, preferencesProvider));
        this.mitmDetectorProvider = DoubleCheck.provider(new Provider<MitmDetector>() { @Override public MitmDetector get() { return CacheEngineModule.provideMitmProxyHandler(contextProvider.get(), agentSettingsProvider.get()); } });
        this.proxyRequestListenerProvider = DoubleCheck.provider(new Provider<ProxyRequestListener>() { @Override public ProxyRequestListener get() { return CacheEngineModule.provideProxyRequestListener(contextProvider.get()); } });
        this.eventStoreProvider = DoubleCheck.provider((Provider) ProvideDeviceInfoFactory.create(m, contextProvider));
        this.networkSettingsManagerProvider = DoubleCheck.provider((Provider) ProvideRequestHandlerFactory.create(m, contextProvider, preferencesProvider, reportCallbackProvider, preferenceStoreProvider, settingDefaultsProvider));
        this.reportFileSourceProvider = DoubleCheck.provider(new Provider<ReportFileSource>() { @Override public ReportFileSource get() { return CacheEngineModule.provideDeviceInfoProvider(contextProvider.get()); } });
        this.dataCompressionProxyManagerProvider = DoubleCheck.provider((Provider) ProvideCompressionProxyManagerFactory.create(m));
        this.connectionContextProvider = DoubleCheck.provider((Provider) ProvideCompressionProxyFactory.create(m, dataCompressionProxyManagerProvider));
        this.handleResolverProvider = DoubleCheck.provider((Provider) ContextProviderFactory2.create(m, contextProvider));
        this.serverQuotaOperationsProvider = DoubleCheck.provider((Provider) NetworkPolicyFactory.create(m, storeFactoryProvider, preferencesProvider));
        this.dataWhitelistCapabilitiesProvider = DoubleCheck.provider((Provider) DataWhitelistCapabilitiesFactory.create(preferencesProvider, handleResolverProvider, serverQuotaOperationsProvider));
        this.networkCallbacksProvider = DoubleCheck.provider((Provider) ProvideOptimizationLevelFactory.create(m, reportCallbackProvider, dataWhitelistCapabilitiesProvider, dataCompressionProxyManagerProvider, connectionContextProvider, preferencesProvider));
        this.proxyTestStateProvider = DoubleCheck.provider((Provider) ProvideProxyServerFactory.create(m));
        this.proxyServiceControllerProvider = (Provider) ProxyServiceControllerFactory.create(contextProvider, connectionContextProvider, preferencesProvider, dataCompressionProxyManagerProvider, networkCallbacksProvider, proxyTestStateProvider, agentSettingsProvider, networkSettingsManagerProvider);
        this.trafficStateListenerProvider = DoubleCheck.provider((Provider) CacheBucketsFactory.create(m, proxyServiceControllerProvider));
        this.connectionStateProvider = DoubleCheck.provider(new Provider<ConnectionState>() { @Override public ConnectionState get() { return CacheEngineModule.provideMmcContext(); } });
        this.bandwidthManagerProvider = DoubleCheck.provider((Provider) BandwidthManagerFactory.create(preferencesProvider, handleResolverProvider));
        this.cacheUsageStoreProvider = DoubleCheck.provider((Provider) BitrateManagerFactory.create(m, reportCallbackProvider, preferencesProvider, bandwidthManagerProvider));
        this.connectionSpeedTrackerProvider = DoubleCheck.provider((Provider) ProvideCacheFactory.create(m, cacheUsageStoreProvider));
        this.connectionDetailsManagerProvider = DoubleCheck.provider((Provider) ConnectionDetailsManager_Factory.create(contextProvider, connectionContextProvider, preferencesProvider, networkCallbacksProvider, connectionStateProvider, connectionSpeedTrackerProvider));
        this.connectionStateManagerProvider = DoubleCheck.provider((Provider) ProvideCacheAdapterFactory.create(m, connectionDetailsManagerProvider));
        this.databaseProvider = DoubleCheck.provider((Provider) ProvideManagerArFactory.create(m, preferencesProvider));
        this.permissionListenerProvider = DoubleCheck.provider(new Provider<PermissionListener>() { @Override public PermissionListener get() { return CacheEngineModule.providePermissionNeededNotifier(contextProvider.get(), databaseProvider.get()); } });
        this.billingSettingsProvider = DoubleCheck.provider((Provider) VpnModuleTelephonyFactory.create(v, contextProvider, preferencesProvider, permissionListenerProvider));
        this.notificationOverlayManagerProvider = DoubleCheck.provider((Provider) ManagerFactory.create(contextProvider, preferencesProvider, networkProbeProvider));
        this.cacheManagerProvider = DoubleCheck.provider((Provider) CacheManagerFactory3.create(m, notificationOverlayManagerProvider));
        this.pauseHandlerProvider = DoubleCheck.provider((Provider) CacheStorageFactory.create(m, contextProvider, preferencesProvider, databaseProvider, cacheManagerProvider));
        this.wifiPrivacyManagerProvider = DoubleCheck.provider((Provider) WifiPrivacyManagerFactory.create(contextProvider, proxyTestStateProvider, preferencesProvider, connectionContextProvider, dataCompressionProxyManagerProvider, networkCallbacksProvider, agentSettingsProvider));
        this.proxyTestCallbackProvider = DoubleCheck.provider((Provider) ProvideProxyConnectionFactory.create(m, wifiPrivacyManagerProvider));
        this.mmcReporterProvider = DoubleCheck.provider((Provider) ProvideCacheManagerFactory.create(m, connectionContextProvider, preferencesProvider, proxyTestStateProvider, proxyTestCallbackProvider, dataCompressionProxyManagerProvider, networkCallbacksProvider));
        this.bondingPathManagerProvider = (Provider) CacheManagerFactory.create(contextProvider, preferencesProvider, cacheManagerProvider, reportCallbackProvider, connectionStateManagerProvider, connectionContextProvider, networkCallbacksProvider, networkProbeProvider, agentSettingsProvider, serviceStateCheckerProvider, usageRecorderProvider);
        this.proxyConnectionManagerProvider = DoubleCheck.provider(new Provider<ProxyConnectionManager>() { @Override public ProxyConnectionManager get() { return CacheEngineModule.provideProxyServerBinding(bondingPathManagerProvider.get()); } });
        this.trialSchedulerProvider = DoubleCheck.provider((Provider) TaskFactory.create(m, networkProbeProvider, preferencesProvider));
        this.storageManagerProvider = DoubleCheck.provider(new Provider<StorageManager>() { @Override public StorageManager get() { return CacheEngineModule.provideObjectStoreManagerAPI(); } });
        this.trialManagerProvider = DoubleCheck.provider((Provider) CacheBundleFactory.create(m, preferencesProvider, trialSchedulerProvider, storageManagerProvider, reportFileSourceProvider));
        this.serviceManagerDelegateProvider = DoubleCheck.provider((Provider) VpnModuleServiceManagerStateFactory.create(v, contextProvider, trafficStateListenerProvider, preferencesProvider, agentSettingsProvider, connectionStateManagerProvider, connectionContextProvider, networkCallbacksProvider, networkProbeProvider, storeFactoryProvider, billingSettingsProvider, pauseHandlerProvider, proxyTestCallbackProvider, reportCallbackProvider, mmcReporterProvider, mitmDetectorProvider, proxyConnectionManagerProvider, networkSettingsManagerProvider, trialManagerProvider, cacheManagerProvider));
        this.scheduledTaskManagerProvider = (Provider) ScheduledTaskManager_Factory.create(contextProvider, preferencesProvider);
        this.cacheFrontProvider = DoubleCheck.provider(new Provider<CacheFront>() { @Override public CacheFront get() { return CacheEngineModule.providePeriodicCheckManagerAPI(scheduledTaskManagerProvider.get()); } });
        this.entryReaderProvider = DoubleCheck.provider((Provider) ProvideListenerFactory.create(m));
        this.directoryReaderFactoryProvider = new Provider<DirectoryReaderFactory>() { @Override public DirectoryReaderFactory get() { return new DirectoryReaderFactory(); } };
        this.readerFactoryProvider = DoubleCheck.provider((Provider) ProvideCacheRulesFactory.create(m, directoryReaderFactoryProvider));
        this.sqlStoreProviderProvider = DoubleCheck.provider((Provider) ProvideOptionsFactory.create(m, contextProvider, networkProbeProvider));
        this.cacheAllocatorProvider = DoubleCheck.provider((Provider) ProvideRequestFactory.create(m, readerFactoryProvider, sqlStoreProviderProvider));
        this.cacheEngineServiceProvider = DoubleCheck.provider((Provider) CacheEngineServiceFactory.create(contextProvider, preferencesProvider, preferenceStoreProvider, connectionContextProvider, dataCompressionProxyManagerProvider, storeFactoryProvider, cacheUsageStoreProvider, proxyTestCallbackProvider, networkCallbacksProvider, serviceManagerDelegateProvider, proxyConnectionManagerProvider, mmcReporterProvider, entryReaderProvider, cacheAllocatorProvider, networkSettingsManagerProvider, cacheManagerProvider, networkProbeProvider, agentSettingsProvider, serviceStateCheckerProvider));
        this.agentHostProvider = DoubleCheck.provider(new Provider<AgentHost>() { @Override public AgentHost get() { return CacheEngineModule.provideSharedPreferencesStoreListener(reportCallbackProvider.get(), cacheEngineServiceProvider.get()); } });
        this.managerDependencies2Provider = (Provider) ManagerDependencies2_Factory.create(cacheFrontProvider, preferencesProvider, agentHostProvider);
        this.managerInstanceProvider = DoubleCheck.provider((Provider) ManagerProviderFactory.create(m, managerDependencies2Provider));
        this.cacheStoreProvider2Provider = DoubleCheck.provider((Provider) ProvideStorageFactory.create(m, contextProvider, networkProbeProvider));
        this.blacklistStoreProvider = DoubleCheck.provider((Provider) ProvideNetworkFactory.create(m, cacheStoreProvider2Provider, preferencesProvider));
        this.blacklistUpdaterProvider = (Provider) BlacklistUpdaterFactory.create(readerFactoryProvider, blacklistStoreProvider, preferencesProvider);
        this.synchronizerProvider = DoubleCheck.provider((Provider) ProvideNetworkRulesFactory.create(m, blacklistUpdaterProvider));
        this.managementConsoleClientProvider = new Provider<ManagementConsoleClient>() { @Override public ManagementConsoleClient get() { return CacheEngineModule.provideMmcIoAccessor(); } };
        this.timeSourceProvider = DoubleCheck.provider(new Provider<TimeSource>() { @Override public TimeSource get() { return CacheEngineModule.provideMmcIoIntervals(preferencesProvider.get()); } });
        this.logPostSchedulerProvider = DoubleCheck.provider(new Provider<LogPostScheduler>() { @Override public LogPostScheduler get() { return CacheEngineModule.provideMmcIoScheduler(clockProvider.get(), timeSourceProvider.get(), preferencesProvider.get()); } });
        this.objectSerializerProvider = DoubleCheck.provider((Provider) VpnModuleSettingsFactory.create(v));
        this.cacheEngineComponentImplProvider = DoubleCheck.provider((Provider) ComponentFactory.create(contextProvider, connectionContextProvider, connectionStateProvider, networkProbeProvider, preferencesProvider, agentHostProvider, storageManagerProvider, billingSettingsProvider, storeFactoryProvider, sqlStoreProviderProvider, proxyTestCallbackProvider, connectionStateManagerProvider, blacklistStoreProvider, cacheStoreProvider2Provider, reportCallbackProvider, cacheFrontProvider, synchronizerProvider, jsonParser2Provider, networkCallbacksProvider, serverQuotaOperationsProvider, managementConsoleClientProvider, logPostSchedulerProvider, timeSourceProvider, cacheManagerProvider, mitmDetectorProvider, cacheAllocatorProvider, objectSerializerProvider, reportFileSourceProvider, networkSettingsManagerProvider, trialManagerProvider, serviceManagerDelegateProvider));
        this.clientManagerProvider = DoubleCheck.provider((Provider) ProvideSessionManagerFactory.create(m, cacheEngineComponentImplProvider));
        this.accountStoreProvider = DoubleCheck.provider((Provider) ProvideAccountFactory.create(m, preferencesProvider));
        this.cacheEventNotifierProvider = DoubleCheck.provider((Provider) ProvideContextManagerFactory.create(m, contextProvider));
        this.storeServiceProvider = DoubleCheck.provider((Provider) ProvideStoreFactory.create(m));
        this.cacheStoreProvider = DoubleCheck.provider((Provider) ProvideCacheStoreFactory.create(m));
        this.trafficListenerFactoryProvider = DoubleCheck.provider((Provider) CacheEngineFactory2.create(m, databaseProvider, accountStoreProvider, cacheEventNotifierProvider, storeServiceProvider, cacheStoreProvider, clientManagerProvider, networkProbeProvider));
        this.proxyAccessTestThreadProvider = DoubleCheck.provider((Provider) ProvideProxyHandlerFactory.create(m, connectionContextProvider, preferencesProvider, proxyTestStateProvider, wifiPrivacyManagerProvider, dataCompressionProxyManagerProvider, networkCallbacksProvider, agentSettingsProvider));
        this.networkRestrictorProvider = DoubleCheck.provider((Provider) RestrictNetworkManagerFactory.create(m, contextProvider, preferencesProvider, handleResolverProvider, reportCallbackProvider));
        this.proxyServerContextProvider = DoubleCheck.provider((Provider) ProxyServerFactory2.create(m, contextProvider, clientManagerProvider, connectionContextProvider, dataCompressionProxyManagerProvider, connectionStateManagerProvider, cacheUsageStoreProvider, connectionSpeedTrackerProvider, proxyRequestListenerProvider, trafficStateListenerProvider, serviceManagerDelegateProvider, preferencesProvider, storeFactoryProvider, proxyAccessTestThreadProvider, mmcReporterProvider, proxyTestStateProvider, proxyTestCallbackProvider, billingSettingsProvider, networkCallbacksProvider, networkRestrictorProvider, serverQuotaOperationsProvider, entryReaderProvider, agentSettingsProvider, reportCallbackProvider));
        this.serviceStartLatchProvider = DoubleCheck.provider((Provider) UtilityFactory.create(m));
        this.defaultCommunicationsFactoryProvider = (Provider) VpnModuleBillingConfigFactory.create(v, contextProvider, billingSettingsProvider, preferencesProvider, managementConsoleClientProvider);
        this.productManagerFactoryProvider = DoubleCheck.provider((Provider) VpnModuleBillingServiceFactory.create(v, contextProvider, networkProbeProvider, storeFactoryProvider, preferencesProvider, billingSettingsProvider, serviceStateCheckerProvider, defaultCommunicationsFactoryProvider, settingDefaultsProvider));
        this.activityRecognitionManagerProvider = DoubleCheck.provider((Provider) ContextProviderFactory.create(m, contextProvider));
        this.markerProvider = (Provider) VpnModuleListenerFactory.create(v);
        this.manualModeManagerProvider = DoubleCheck.provider(new Provider<ManualModeManager>() { @Override public ManualModeManager get() { return CacheEngineModule.provideStateStore(preferencesProvider.get(), agentSettingsProvider.get()); } });
        this.onSharedPreferenceChangeListenerProvider = DoubleCheck.provider(new Provider<SharedPreferences.OnSharedPreferenceChangeListener>() { @Override public SharedPreferences.OnSharedPreferenceChangeListener get() { return CacheEngineModule.provideOnSharedPreferenceChangeListener(rawPreferencesProvider.get(), rawPreferencesStoreProvider.get(), settingDefaultsProvider.get(), reportCallbackProvider.get()); } });
    }

    @Override
    public void injectBaseVpnService(BaseVpnCacheService instance) {
        BaseVpnCacheService_MembersInjector.injectStatHandler(instance, usageRecorderProvider.get());
        BaseVpnCacheService_MembersInjector.injectDataUsageFactory(instance, storeFactoryProvider.get());
        BaseVpnCacheService_MembersInjector.injectJsonParser(instance, jsonParser2Provider.get());
        BaseVpnCacheService_MembersInjector.injectEventBus(instance, reportCallbackProvider.get());
        BaseVpnCacheService_MembersInjector.injectMITMState(instance, mitmDetectorProvider.get());
        BaseVpnCacheService_MembersInjector.injectProcReader(instance, proxyRequestListenerProvider.get());
        BaseVpnCacheService_MembersInjector.injectGpsLocation(instance, eventStoreProvider.get());
        BaseVpnCacheService_MembersInjector.injectFeatureManager(instance, networkSettingsManagerProvider.get());
        BaseVpnCacheService_MembersInjector.injectPrHelper(instance, reportFileSourceProvider.get());
        BaseVpnCacheService_MembersInjector.injectServiceManagerState(instance, serviceManagerDelegateProvider.get());
        BaseVpnCacheService_MembersInjector.injectSsidPrefs(instance, agentSettingsProvider.get());
        BaseVpnCacheService_MembersInjector.injectTelephonyManager(instance, billingSettingsProvider.get());
        BaseVpnCacheService_MembersInjector.injectActivationHandler(instance, managerInstanceProvider.get());
        BaseVpnCacheService_MembersInjector.injectDomainBlacklist(instance, blacklistStoreProvider.get());
        BaseVpnCacheService_MembersInjector.injectClientController(instance, clientManagerProvider.get());
        BaseVpnCacheService_MembersInjector.injectDcpManager(instance, dataCompressionProxyManagerProvider.get());
        BaseVpnCacheService_MembersInjector.injectEffectiveOptimizationLevel(instance, networkCallbacksProvider.get());
        BaseVpnCacheService_MembersInjector.injectResponseEventHandlerFactory(instance, trafficListenerFactoryProvider.get());
        BaseVpnCacheService_MembersInjector.injectConnectionClassManager(instance, connectionSpeedTrackerProvider.get());
        BaseVpnCacheService_MembersInjector.injectBitrateManager(instance, cacheUsageStoreProvider.get());
        BaseVpnCacheService_MembersInjector.injectProxyPlatform(instance, proxyServerContextProvider.get());
        BaseVpnCacheService_MembersInjector.injectPathManager(instance, proxyConnectionManagerProvider.get());
        BaseVpnCacheService_MembersInjector.injectPlatformRestrictions(instance, serviceStateCheckerProvider.get());
        BaseVpnCacheService_MembersInjector.injectMoboSharedPrefs(instance, preferencesProvider.get());
        BaseVpnCacheService_MembersInjector.injectConnectionDetailsManager(instance, connectionStateManagerProvider.get());
        BaseVpnCacheService_MembersInjector.injectClientContext(instance, networkProbeProvider.get());
        BaseVpnCacheService_MembersInjector.injectUiHelper(instance, cacheManagerProvider.get());
        BaseVpnCacheService_MembersInjector.injectDcpNotificationState(instance, proxyTestCallbackProvider.get());
        BaseVpnCacheService_MembersInjector.injectDcpTestResults(instance, proxyTestStateProvider.get());
        BaseVpnCacheService_MembersInjector.injectStartServiceWaitLock(instance, serviceStartLatchProvider.get());
        BaseVpnCacheService_MembersInjector.injectCacheEngineContext(instance, connectionContextProvider.get());
        BaseVpnCacheService_MembersInjector.injectBroadcastReceiverFactory(instance, managerHolderProvider.get());
        BaseVpnCacheService_MembersInjector.injectDcpLauncher(instance, mmcReporterProvider.get());
        BaseVpnCacheService_MembersInjector.injectProxyServiceManager(instance, trafficStateListenerProvider.get());
    }

    @Override
    public void injectVpnServiceManager(VpnServiceManager instance) {
        ServiceManagerMembersInjector.setConnectionStateProvider(instance, connectionStateManagerProvider.get());
        ServiceManagerMembersInjector.setProxyManager(instance, trafficStateListenerProvider.get());
        ServiceManagerMembersInjector.setPreferences(instance, preferencesProvider.get());
        ServiceManagerMembersInjector.setServiceHelper(instance, agentHostProvider.get());
        ServiceManagerMembersInjector.setAutoReenabler(instance, cacheFrontProvider.get());
        ServiceManagerMembersInjector.setHeartbeatScheduler(instance, clientManagerProvider.get());
        ServiceManagerMembersInjector.setDcpConfigProvider(instance, connectionContextProvider.get());
        ServiceManagerMembersInjector.setConnectivityHelper(instance, agentSettingsProvider.get());
        ServiceManagerMembersInjector.setProxyServer(instance, proxyTestCallbackProvider.get());
        ServiceManagerMembersInjector.setDcpSettings(instance, networkCallbacksProvider.get());
        ServiceManagerMembersInjector.setCommonSettings(instance, networkProbeProvider.get());
        ServiceManagerMembersInjector.setChangeNotifier(instance, serviceManagerDelegateProvider.get());
        ServiceManagerMembersInjector.setStateHelper(instance, databaseProvider.get());
        ServiceManagerMembersInjector.setCacheCleaner(instance, accountStoreProvider.get());
        ServiceManagerMembersInjector.setCacheInitializer(instance, pauseHandlerProvider.get());
        ServiceManagerMembersInjector.setServiceStarter(instance, reportCallbackProvider.get());
        ServiceManagerMembersInjector.setServiceLauncher(instance, serviceStateCheckerProvider.get());
        ServiceManagerMembersInjector.setPermissionProvider(instance, eventStoreProvider.get());
        ServiceManagerMembersInjector.setCacheSettings(instance, networkSettingsManagerProvider.get());
        ServiceManagerMembersInjector.setProxyServerState(instance, proxyConnectionManagerProvider.get());
        ServiceManagerMembersInjector.setDataStore(instance, managementConsoleClientProvider.get());
        VpnServiceManager_MembersInjector.injectNotificationHelper(instance, cacheManagerProvider.get());
        VpnServiceManager_MembersInjector.injectConnectionMonitor(instance, managerInstanceProvider.get());
        VpnServiceManager_MembersInjector.injectNetworkStateChecker(instance, networkSettingsManagerProvider.get());
        VpnServiceManager_MembersInjector.injectSettingsStore(instance, agentSettingsProvider.get());
        VpnServiceManager_MembersInjector.injectWhitelistManager(instance, reportFileSourceProvider.get());
        VpnServiceManager_MembersInjector.injectSetupCoordinator(instance, trialManagerProvider.get());
        VpnServiceManager_MembersInjector.injectMoboSharedPrefs(instance, preferencesProvider.get());
    }

    @Override
    public void injectVpnActivity(VpnActivity instance) {
        VpnActivity_MembersInjector.injectMoboSharedPrefs(instance, preferencesProvider.get());
    }

    @Override
    public void injectVpnPromptActivity(VpnPromptActivity instance) {
        VpnPromptActivity_MembersInjector.injectMoboSharedPrefs(instance, preferencesProvider.get());
        VpnPromptActivity_MembersInjector.injectClientContext(instance, networkProbeProvider.get());
        VpnPromptActivity_MembersInjector.injectServiceManagerState(instance, serviceManagerDelegateProvider.get());
    }

    @Override
    public void injectVpnCacheService(VpnCacheService instance) {
        BaseVpnCacheService_MembersInjector.injectStatHandler(instance, usageRecorderProvider.get());
        BaseVpnCacheService_MembersInjector.injectDataUsageFactory(instance, storeFactoryProvider.get());
        BaseVpnCacheService_MembersInjector.injectJsonParser(instance, jsonParser2Provider.get());
        BaseVpnCacheService_MembersInjector.injectEventBus(instance, reportCallbackProvider.get());
        BaseVpnCacheService_MembersInjector.injectMITMState(instance, mitmDetectorProvider.get());
        BaseVpnCacheService_MembersInjector.injectProcReader(instance, proxyRequestListenerProvider.get());
        BaseVpnCacheService_MembersInjector.injectGpsLocation(instance, eventStoreProvider.get());
        BaseVpnCacheService_MembersInjector.injectFeatureManager(instance, networkSettingsManagerProvider.get());
        BaseVpnCacheService_MembersInjector.injectPrHelper(instance, reportFileSourceProvider.get());
        BaseVpnCacheService_MembersInjector.injectServiceManagerState(instance, serviceManagerDelegateProvider.get());
        BaseVpnCacheService_MembersInjector.injectSsidPrefs(instance, agentSettingsProvider.get());
        BaseVpnCacheService_MembersInjector.injectTelephonyManager(instance, billingSettingsProvider.get());
        BaseVpnCacheService_MembersInjector.injectActivationHandler(instance, managerInstanceProvider.get());
        BaseVpnCacheService_MembersInjector.injectDomainBlacklist(instance, blacklistStoreProvider.get());
        BaseVpnCacheService_MembersInjector.injectClientController(instance, clientManagerProvider.get());
        BaseVpnCacheService_MembersInjector.injectDcpManager(instance, dataCompressionProxyManagerProvider.get());
        BaseVpnCacheService_MembersInjector.injectEffectiveOptimizationLevel(instance, networkCallbacksProvider.get());
        BaseVpnCacheService_MembersInjector.injectResponseEventHandlerFactory(instance, trafficListenerFactoryProvider.get());
        BaseVpnCacheService_MembersInjector.injectConnectionClassManager(instance, connectionSpeedTrackerProvider.get());
        BaseVpnCacheService_MembersInjector.injectBitrateManager(instance, cacheUsageStoreProvider.get());
        BaseVpnCacheService_MembersInjector.injectProxyPlatform(instance, proxyServerContextProvider.get());
        BaseVpnCacheService_MembersInjector.injectPathManager(instance, proxyConnectionManagerProvider.get());
        BaseVpnCacheService_MembersInjector.injectPlatformRestrictions(instance, serviceStateCheckerProvider.get());
        BaseVpnCacheService_MembersInjector.injectMoboSharedPrefs(instance, preferencesProvider.get());
        BaseVpnCacheService_MembersInjector.injectConnectionDetailsManager(instance, connectionStateManagerProvider.get());
        BaseVpnCacheService_MembersInjector.injectClientContext(instance, networkProbeProvider.get());
        BaseVpnCacheService_MembersInjector.injectUiHelper(instance, cacheManagerProvider.get());
        BaseVpnCacheService_MembersInjector.injectDcpNotificationState(instance, proxyTestCallbackProvider.get());
        BaseVpnCacheService_MembersInjector.injectDcpTestResults(instance, proxyTestStateProvider.get());
        BaseVpnCacheService_MembersInjector.injectStartServiceWaitLock(instance, serviceStartLatchProvider.get());
        BaseVpnCacheService_MembersInjector.injectCacheEngineContext(instance, connectionContextProvider.get());
        BaseVpnCacheService_MembersInjector.injectBroadcastReceiverFactory(instance, managerHolderProvider.get());
        BaseVpnCacheService_MembersInjector.injectDcpLauncher(instance, mmcReporterProvider.get());
        BaseVpnCacheService_MembersInjector.injectProxyServiceManager(instance, trafficStateListenerProvider.get());
    }

    @Override
    public void injectVpnSetupWizardActivity(VpnSetupWizardActivity instance) {
        VpnSetupWizardActivity_MembersInjector.injectClientContext(instance, networkProbeProvider.get());
        VpnSetupWizardActivity_MembersInjector.injectEventBus(instance, reportCallbackProvider.get());
        VpnSetupWizardActivity_MembersInjector.injectFeatureManager(instance, networkSettingsManagerProvider.get());
        VpnSetupWizardActivity_MembersInjector.injectMoboSharedPrefs(instance, preferencesProvider.get());
        VpnSetupWizardActivity_MembersInjector.injectServiceManagerState(instance, serviceManagerDelegateProvider.get());
    }

    @Override
    public void injectBillingActivity(SurveyFragment instance) {
        SurveyFragment_MembersInjector.injectSettings(instance, preferencesProvider.get());
        SurveyFragment_MembersInjector.injectTrialConfig(instance, networkProbeProvider.get());
        SurveyFragment_MembersInjector.injectTrialManager(instance, trialManagerProvider.get());
        SurveyFragment_MembersInjector.injectReminderScheduler(instance, trialSchedulerProvider.get());
    }

    @Override
    public void inject(SimpleBaseActivity instance) {
        SimpleBaseActivityMembersInjector.setMoboSharedPrefs(instance, preferencesProvider.get());
        SimpleBaseActivityMembersInjector.setEventBus(instance, reportCallbackProvider.get());
        SimpleBaseActivityMembersInjector.setDataUsageDataSourceFactory(instance, storeFactoryProvider.get());
        SimpleBaseActivityMembersInjector.setDomainBlacklistDataSourceFactory(instance, cacheStoreProvider2Provider.get());
        SimpleBaseActivityMembersInjector.setObjectStoreManager(instance, storageManagerProvider.get());
        SimpleBaseActivityMembersInjector.setCacheUsage(instance, cacheAllocatorProvider.get());
        SimpleBaseActivityMembersInjector.setFeatureManager(instance, networkSettingsManagerProvider.get());
        SimpleBaseActivityMembersInjector.setJsonParser(instance, jsonParser2Provider.get());
        SimpleBaseActivityMembersInjector.setClientContext(instance, networkProbeProvider.get());
        SimpleBaseActivityMembersInjector.setServiceManagerState(instance, serviceManagerDelegateProvider.get());
        SimpleBaseActivityMembersInjector.setPlatformRestrictions(instance, serviceStateCheckerProvider.get());
    }

    @Override
    public void inject(DomainBlacklistDialogActivity instance) {
        BlacklistDialogMembersInjector.injectLookup(instance, blacklistStoreProvider.get());
    }

    @Override
    public void inject(CacheFrontActivity instance) {
        CacheFrontActivityMembersInjector.injectMoboSharedPrefs(instance, preferencesProvider.get());
        CacheFrontActivityMembersInjector.injectServiceManagerState(instance, serviceManagerDelegateProvider.get());
        CacheFrontActivityMembersInjector.injectPlatformRestrictions(instance, serviceStateCheckerProvider.get());
        CacheFrontActivityMembersInjector.injectClientContext(instance, networkProbeProvider.get());
        CacheFrontActivityMembersInjector.injectProxyPlatform(instance, proxyServerContextProvider.get());
        CacheFrontActivityMembersInjector.injectUiHelper(instance, cacheManagerProvider.get());
    }

    @Override
    public void inject(SimpleCacheFrontActivity instance) {
        SimpleCacheFrontActivityMembersInjector.injectMoboSharedPrefs(instance, preferencesProvider.get());
        SimpleCacheFrontActivityMembersInjector.injectMoboSharedPrefsListener(instance, agentHostProvider.get());
        SimpleCacheFrontActivityMembersInjector.injectServiceManagerState(instance, serviceManagerDelegateProvider.get());
        SimpleCacheFrontActivityMembersInjector.injectPlatformRestrictions(instance, serviceStateCheckerProvider.get());
        SimpleCacheFrontActivityMembersInjector.injectClientContext(instance, networkProbeProvider.get());
        SimpleCacheFrontActivityMembersInjector.injectFeatureManager(instance, networkSettingsManagerProvider.get());
        SimpleCacheFrontActivityMembersInjector.injectPrHelper(instance, reportFileSourceProvider.get());
        SimpleCacheFrontActivityMembersInjector.injectTelephonyManager(instance, billingSettingsProvider.get());
        SimpleCacheFrontActivityMembersInjector.injectGpsLocation(instance, eventStoreProvider.get());
        SimpleCacheFrontActivityMembersInjector.injectTrialUtils(instance, trialManagerProvider.get());
        SimpleCacheFrontActivityMembersInjector.injectConnectionDetailsManager(instance, connectionStateManagerProvider.get());
        SimpleCacheFrontActivityMembersInjector.injectProductManagerFactory(instance, productManagerFactoryProvider.get());
    }

    @Override
    public void inject(CacheFrontPresenter instance) {
        SimpleCacheFrontActivityFieldInjector.injectDataCompressionProxyManager(instance, dataCompressionProxyManagerProvider.get());
        SimpleCacheFrontActivityFieldInjector.injectConnectionDetailsManager(instance, connectionStateManagerProvider.get());
        SimpleCacheFrontActivityFieldInjector.injectSharedPrefs(instance, preferencesProvider.get());
        SimpleCacheFrontActivityFieldInjector.injectTrialUtils(instance, trialManagerProvider.get());
        SimpleCacheFrontActivityFieldInjector.injectServiceStateHelper(instance, cacheAllocatorProvider.get());
        SimpleCacheFrontActivityFieldInjector.injectStatsCollector(instance, storageManagerProvider.get());
        SimpleCacheFrontActivityFieldInjector.injectConfigHelper(instance, storeFactoryProvider.get());
        SimpleCacheFrontActivityFieldInjector.injectConnectivityMonitor(instance, reportCallbackProvider.get());
        SimpleCacheFrontActivityFieldInjector.injectEventLogger(instance, cacheStoreProvider2Provider.get());
        SimpleCacheFrontActivityFieldInjector.injectPrHelper(instance, reportFileSourceProvider.get());
        SimpleCacheFrontActivityFieldInjector.injectProxyServer(instance, proxyConnectionManagerProvider.get());
        SimpleCacheFrontActivityFieldInjector.injectFeatureManager(instance, networkSettingsManagerProvider.get());
    }

    @Override
    public void inject(ConnectionMonitorActivity instance) {
        ConnectionMonitorInjector.setUserActivityTracker(instance, activityRecognitionManagerProvider.get());
    }

    @Override
    public void inject(SimpleDataSaverActivity instance) {
        SimpleBaseActivityMembersInjector.setMoboSharedPrefs(instance, preferencesProvider.get());
        SimpleBaseActivityMembersInjector.setEventBus(instance, reportCallbackProvider.get());
        SimpleBaseActivityMembersInjector.setDataUsageDataSourceFactory(instance, storeFactoryProvider.get());
        SimpleBaseActivityMembersInjector.setDomainBlacklistDataSourceFactory(instance, cacheStoreProvider2Provider.get());
        SimpleBaseActivityMembersInjector.setObjectStoreManager(instance, storageManagerProvider.get());
        SimpleBaseActivityMembersInjector.setCacheUsage(instance, cacheAllocatorProvider.get());
        SimpleBaseActivityMembersInjector.setFeatureManager(instance, networkSettingsManagerProvider.get());
        SimpleBaseActivityMembersInjector.setJsonParser(instance, jsonParser2Provider.get());
        SimpleBaseActivityMembersInjector.setClientContext(instance, networkProbeProvider.get());
        SimpleBaseActivityMembersInjector.setServiceManagerState(instance, serviceManagerDelegateProvider.get());
        SimpleBaseActivityMembersInjector.setPlatformRestrictions(instance, serviceStateCheckerProvider.get());
        SimpleDataSaverActivityMembersInjector.setObjectStoreManager(instance, storageManagerProvider.get());
        SimpleDataSaverActivityMembersInjector.setCacheUsage(instance, cacheAllocatorProvider.get());
    }

    @Override
    public void inject(SimpleDataSaversPreferenceFragment instance) {
        SimpleDataSaversPreferenceFragmentMembersInjector.setMoboSharedPrefs(instance, preferencesProvider.get());
        SimpleDataSaversPreferenceFragmentMembersInjector.setDataSaverSettings(instance, networkSettingsManagerProvider.get());
    }

    @Override
    public void inject(DebugActivity instance) {
        DebugActivityInjector.setStoreFactory(instance, storeFactoryProvider.get());
        DebugActivityInjector.setCacheStore(instance, cacheStoreProvider2Provider.get());
        DebugActivityInjector.setStorageManager(instance, storageManagerProvider.get());
        DebugActivityInjector.setProxyRequestListener(instance, proxyRequestListenerProvider.get());
        DebugActivityInjector.setPreferences(instance, preferencesProvider.get());
        DebugActivityInjector.setCacheAllocator(instance, cacheAllocatorProvider.get());
    }

    @Override
    public void inject(HelpActivity instance) {
        HelpActivityInjector.setPreferences(instance, preferencesProvider.get());
        HelpActivityInjector.setUiHelper(instance, storageManagerProvider.get());
        HelpActivityInjector.setHelp(instance, reportFileSourceProvider.get());
    }

    @Override
    public void inject(ManageSpaceActivity instance) {
        ManageSpaceActivityInjector.setPreferences(instance, preferencesProvider.get());
    }

    @Override
    public void inject(SendSupportRequestActivity instance) {
        SendSupportRequestActivityInjector.setDeviceInfo(instance, storeFactoryProvider.get());
        SendSupportRequestActivityInjector.setAppInfoProvider(instance, cacheStoreProvider2Provider.get());
        SendSupportRequestActivityInjector.setAccountProvider(instance, storageManagerProvider.get());
        SendSupportRequestActivityInjector.setProxyServer(instance, proxyRequestListenerProvider.get());
        SendSupportRequestActivityInjector.setIdentityStore(instance, preferencesProvider.get());
        SendSupportRequestActivityInjector.setSessionComponent(instance, cacheAllocatorProvider.get());
        SendSupportRequestActivityInjector.setServiceProvider(instance, reportFileSourceProvider.get());
        SendSupportRequestActivityInjector.setServiceManager(instance, serviceManagerDelegateProvider.get());
        SendSupportRequestActivityInjector.setSerializer(instance, jsonParser2Provider.get());
    }

    @Override
    public void inject(SettingsActivity instance) {
        SettingsActivityInjector.setUiHelper(instance, cacheManagerProvider.get());
    }

    @Override
    public void inject(SubscriptionsActivity instance) {
        SubscriptionsActivityInjector.setBillingManager(instance, productManagerFactoryProvider.get());
        SubscriptionsActivityInjector.setPreferences(instance, preferencesProvider.get());
        SubscriptionsActivityInjector.setLicenseMapper(instance, networkSettingsManagerProvider.get());
        SubscriptionsActivityInjector.setNextActivityProvider(instance, networkProbeProvider.get());
    }

    @Override
    public void inject(SimpleSafeWebPreferenceFragment instance) {
        SimpleSafeWebPreferenceFragmentMembersInjector.injectSettingsStore(instance, preferencesProvider.get());
        SimpleSafeWebPreferenceFragmentMembersInjector.injectSettingsReader(instance, jsonParser2Provider.get());
    }

    @Override
    public void inject(SimpleSecureWifiActivity instance) {
        SimpleBaseActivityMembersInjector.setMoboSharedPrefs(instance, preferencesProvider.get());
        SimpleBaseActivityMembersInjector.setEventBus(instance, reportCallbackProvider.get());
        SimpleBaseActivityMembersInjector.setDataUsageDataSourceFactory(instance, storeFactoryProvider.get());
        SimpleBaseActivityMembersInjector.setDomainBlacklistDataSourceFactory(instance, cacheStoreProvider2Provider.get());
        SimpleBaseActivityMembersInjector.setObjectStoreManager(instance, storageManagerProvider.get());
        SimpleBaseActivityMembersInjector.setCacheUsage(instance, cacheAllocatorProvider.get());
        SimpleBaseActivityMembersInjector.setFeatureManager(instance, networkSettingsManagerProvider.get());
        SimpleBaseActivityMembersInjector.setJsonParser(instance, jsonParser2Provider.get());
        SimpleBaseActivityMembersInjector.setClientContext(instance, networkProbeProvider.get());
        SimpleBaseActivityMembersInjector.setServiceManagerState(instance, serviceManagerDelegateProvider.get());
        SimpleBaseActivityMembersInjector.setPlatformRestrictions(instance, serviceStateCheckerProvider.get());
        SimpleSecureWifiActivityMembersInjector.setDataUsageDataSourceFactory(instance, storeFactoryProvider.get());
        SimpleSecureWifiActivityMembersInjector.setDomainBlacklistDataSourceFactory(instance, cacheStoreProvider2Provider.get());
        SimpleSecureWifiActivityMembersInjector.setObjectStoreManager(instance, storageManagerProvider.get());
        SimpleSecureWifiActivityMembersInjector.setCacheUsage(instance, cacheAllocatorProvider.get());
    }

    @Override
    public void inject(SimpleIconTextActivity instance) {
        SimpleIconTextActivityMembersInjector.injectAppConfig(instance, networkProbeProvider.get());
    }

    @Override
    public void inject(SimpleWifiBoostActivity instance) {
        SimpleBaseActivityMembersInjector.setMoboSharedPrefs(instance, preferencesProvider.get());
        SimpleBaseActivityMembersInjector.setEventBus(instance, reportCallbackProvider.get());
        SimpleBaseActivityMembersInjector.setDataUsageDataSourceFactory(instance, storeFactoryProvider.get());
        SimpleBaseActivityMembersInjector.setDomainBlacklistDataSourceFactory(instance, cacheStoreProvider2Provider.get());
        SimpleBaseActivityMembersInjector.setObjectStoreManager(instance, storageManagerProvider.get());
        SimpleBaseActivityMembersInjector.setCacheUsage(instance, cacheAllocatorProvider.get());
        SimpleBaseActivityMembersInjector.setFeatureManager(instance, networkSettingsManagerProvider.get());
        SimpleBaseActivityMembersInjector.setJsonParser(instance, jsonParser2Provider.get());
        SimpleBaseActivityMembersInjector.setClientContext(instance, networkProbeProvider.get());
        SimpleBaseActivityMembersInjector.setServiceManagerState(instance, serviceManagerDelegateProvider.get());
        SimpleBaseActivityMembersInjector.setPlatformRestrictions(instance, serviceStateCheckerProvider.get());
        SimpleWifiBoostActivityMembersInjector.injectDataUsageDataSourceFactory(instance, storeFactoryProvider.get());
        SimpleWifiBoostActivityMembersInjector.injectObjectStoreManager(instance, storageManagerProvider.get());
        SimpleWifiBoostActivityMembersInjector.injectCacheUsage(instance, cacheAllocatorProvider.get());
        SimpleWifiBoostActivityMembersInjector.injectPathManager(instance, proxyConnectionManagerProvider.get());
        SimpleWifiBoostActivityMembersInjector.injectUiHelper(instance, cacheManagerProvider.get());
    }

    @Override
    public void inject(SimpleWifiBoostPreferenceFragment instance) {
        SimpleWifiBoostPreferenceFragmentMembersInjector.injectSettingsStore(instance, preferencesProvider.get());
        SimpleWifiBoostPreferenceFragmentMembersInjector.injectUiHelper(instance, cacheManagerProvider.get());
    }

    @Override
    public void inject(DoNotWarnListActivity instance) {
        DoNotWarnListActivityMembersInjector.setSecureWifiPrefs(instance, agentSettingsProvider.get());
        DoNotWarnListActivityMembersInjector.setFeatureStore(instance, preferencesProvider.get());
        DoNotWarnListActivityMembersInjector.setEventTracker(instance, markerProvider.get());
    }

    @Override
    public void inject(SecureWifiHeadsUpNotificationBroadcastReceiver instance) {
        SecureWifiHeadsUpNotificationBroadcastReceiver_MembersInjector.setSecureWifiPrefs(instance, agentSettingsProvider.get());
        SecureWifiHeadsUpNotificationBroadcastReceiver_MembersInjector.setFeatureStore(instance, preferencesProvider.get());
        SecureWifiHeadsUpNotificationBroadcastReceiver_MembersInjector.setCacheManager(instance, serviceManagerDelegateProvider.get());
        SecureWifiHeadsUpNotificationBroadcastReceiver_MembersInjector.setConfigStore(instance, networkProbeProvider.get());
        SecureWifiHeadsUpNotificationBroadcastReceiver_MembersInjector.setEventTracker(instance, markerProvider.get());
        SecureWifiHeadsUpNotificationBroadcastReceiver_MembersInjector.setConfigManager(instance, managerHolderProvider.get());
        SecureWifiHeadsUpNotificationBroadcastReceiver_MembersInjector.setConnectionMonitor(instance, connectionStateManagerProvider.get());
        SecureWifiHeadsUpNotificationBroadcastReceiver_MembersInjector.setConnectionInfoProvider(instance, connectionContextProvider.get());
    }

    @Override
    public void inject(SecureWifiIntentService instance) {
        BaseProductIntentService_MembersInjector.injectMoboSharedPrefs(instance, preferencesProvider.get());
        BaseProductIntentService_MembersInjector.injectClientContext(instance, networkProbeProvider.get());
        BaseProductIntentService_MembersInjector.injectDataUsageDataSourceFactory(instance, storeFactoryProvider.get());
        SecureWifiIntentService_MembersInjector.setDataUsageSourceFactory(instance, storeFactoryProvider.get());
        SecureWifiIntentService_MembersInjector.setUsageRecordReader(instance, billingSettingsProvider.get());
        SecureWifiIntentService_MembersInjector.setAccountSettings(instance, agentSettingsProvider.get());
        SecureWifiIntentService_MembersInjector.setAppEventLogger(instance, productManagerFactoryProvider.get());
        SecureWifiIntentService_MembersInjector.setConnectionMonitor(instance, connectionStateManagerProvider.get());
        SecureWifiIntentService_MembersInjector.setProductCatalog(instance, serviceManagerDelegateProvider.get());
        SecureWifiIntentService_MembersInjector.setProxyConfig(instance, proxyServerContextProvider.get());
        SecureWifiIntentService_MembersInjector.setProxyServer(instance, proxyConnectionManagerProvider.get());
        SecureWifiIntentService_MembersInjector.setConnectionContext(instance, connectionContextProvider.get());
        SecureWifiIntentService_MembersInjector.setPreferenceStore(instance, serviceStateCheckerProvider.get());
        SecureWifiIntentService_MembersInjector.setAnalyticsTracker(instance, markerProvider.get());
        SecureWifiIntentService_MembersInjector.setUsageTracker(instance, managerHolderProvider.get());
    }

    @Override
    public void inject(SecureWifiSettings instance) {
        SecureWifiSettings_MembersInjector.setDataUsageSourceFactory(instance, storeFactoryProvider.get());
        SecureWifiSettings_MembersInjector.setUsageRecordReader(instance, billingSettingsProvider.get());
        SecureWifiSettings_MembersInjector.setSharedPrefs(instance, preferencesProvider.get());
        SecureWifiSettings_MembersInjector.setAccountSettings(instance, agentSettingsProvider.get());
        SecureWifiSettings_MembersInjector.setDataUsageSource(instance, storageManagerProvider.get());
        SecureWifiSettings_MembersInjector.setConnectionTracker(instance, connectionStateManagerProvider.get());
        SecureWifiSettings_MembersInjector.setCarrierInfo(instance, connectionContextProvider.get());
        SecureWifiSettings_MembersInjector.setAppEventLogger(instance, productManagerFactoryProvider.get());
        SecureWifiSettings_MembersInjector.setNavigator(instance, networkProbeProvider.get());
        SecureWifiSettings_MembersInjector.setProductCatalog(instance, serviceManagerDelegateProvider.get());
        SecureWifiSettings_MembersInjector.setProxyServer(instance, proxyConnectionManagerProvider.get());
        SecureWifiSettings_MembersInjector.setProxyConfig(instance, proxyServerContextProvider.get());
        SecureWifiSettings_MembersInjector.setServiceConfig(instance, reportCallbackProvider.get());
        SecureWifiSettings_MembersInjector.setProxyListener(instance, proxyTestCallbackProvider.get());
        SecureWifiSettings_MembersInjector.setNetworkStateProvider(instance, agentHostProvider.get());
        SecureWifiSettings_MembersInjector.setConnectionState(instance, networkCallbacksProvider.get());
        SecureWifiSettings_MembersInjector.setConfigStore(instance, cacheAllocatorProvider.get());
        SecureWifiSettings_MembersInjector.setAnalytics(instance, markerProvider.get());
        SecureWifiSettings_MembersInjector.setManualModeManager(instance, manualModeManagerProvider.get());
        SecureWifiSettings_MembersInjector.setPreferenceStore(instance, serviceStateCheckerProvider.get());
        SecureWifiSettings_MembersInjector.setUsageRecordSink(instance, cacheStoreProvider2Provider.get());
    }

    @Override
    public void inject(UnsecuredWifiNetworkActivity instance) {
        UnsecuredWifiNetworkActivity_MembersInjector.setAccountSettings(instance, agentSettingsProvider.get());
        UnsecuredWifiNetworkActivity_MembersInjector.setConfigStore(instance, networkProbeProvider.get());
        UnsecuredWifiNetworkActivity_MembersInjector.setConnectionMonitor(instance, connectionStateManagerProvider.get());
        UnsecuredWifiNetworkActivity_MembersInjector.setSharedPrefs(instance, preferencesProvider.get());
        UnsecuredWifiNetworkActivity_MembersInjector.setConnectionInfoProvider(instance, connectionContextProvider.get());
        UnsecuredWifiNetworkActivity_MembersInjector.setAnalyticsTracker(instance, markerProvider.get());
    }

    @Override
    public void inject(StatsDialogFragment instance) {
        StatsDialogFragment_MembersInjector.setDataSourceManager(instance, storeFactoryProvider.get());
        StatsDialogFragment_MembersInjector.setAccountProvider(instance, storageManagerProvider.get());
        StatsDialogFragment_MembersInjector.setCacheStore(instance, cacheAllocatorProvider.get());
    }

    @Override
    public void inject(SavingsChartFragment instance) {
        SavingsChartFragmentMembersInjector.injectDataManager(instance, cacheStoreProvider2Provider.get());
        SavingsChartFragmentMembersInjector.injectDataSource(instance, storeFactoryProvider.get());
        SavingsChartFragmentMembersInjector.injectCacheManager(instance, storageManagerProvider.get());
        SavingsChartFragmentMembersInjector.injectPreferences(instance, preferencesProvider.get());
        SavingsChartFragmentMembersInjector.injectSettings(instance, cacheAllocatorProvider.get());
    }

    @Override
    public void inject(SettingsFragment instance) {
        CacheActivityInjector.setNetworkState(instance, proxyRequestListenerProvider.get());
        CacheActivityInjector.setConfig(instance, connectionContextProvider.get());
        CacheActivityInjector.setSettings(instance, preferencesProvider.get());
        CacheActivityInjector.setCacheManager(instance, clientManagerProvider.get());
        CacheActivityInjector.setDataStore(instance, storeFactoryProvider.get());
        CacheActivityInjector.setBillingSettings(instance, billingSettingsProvider.get());
        CacheActivityInjector.setAccountState(instance, reportCallbackProvider.get());
        CacheActivityInjector.setSavingsSource(instance, blacklistStoreProvider.get());
        CacheActivityInjector.setAnalytics(instance, productManagerFactoryProvider.get());
        CacheActivityInjector.setRemoteLogger(instance, serviceManagerDelegateProvider.get());
        CacheActivityInjector.setPreferences(instance, storageManagerProvider.get());
        CacheActivityInjector.setServerControl(instance, proxyConnectionManagerProvider.get());
        CacheActivityInjector.setCacheCallback(instance, cacheManagerProvider.get());
    }

    @Override
    public void inject(AbstractStatisticsFragment instance) {
        StatisticsFragmentInjector.setDataManager(instance, cacheStoreProvider2Provider.get());
        StatisticsFragmentInjector.setDataStore(instance, storeFactoryProvider.get());
        StatisticsFragmentInjector.setPreferences(instance, storageManagerProvider.get());
        StatisticsFragmentInjector.setSettings(instance, preferencesProvider.get());
        StatisticsFragmentInjector.setStatsSource(instance, cacheAllocatorProvider.get());
    }

    @Override
    public void inject(DnsPreference instance) {
        DnsPreferenceMembersInjector.injectDnsField(instance, preferencesProvider.get());
    }

    @Override
    public void inject(VersionDialogPreference instance) {
        VersionDialogPreferenceMembersInjector.injectPreferencesManager(instance, storageManagerProvider.get());
    }

    @Override
    public void inject(MITMWarningActivity instance) {
        MITMWarningActivity_MembersInjector.setWifiInfo(instance, agentSettingsProvider.get());
        MITMWarningActivity_MembersInjector.setSharedPrefs(instance, preferencesProvider.get());
        MITMWarningActivity_MembersInjector.setMitmController(instance, mitmDetectorProvider.get());
        MITMWarningActivity_MembersInjector.setConnectionMonitor(instance, connectionStateManagerProvider.get());
        MITMWarningActivity_MembersInjector.setAppHelper(instance, markerProvider.get());
    }

    @Override
    public void inject(CaptivePortalHandlerActivity instance) {
    }

    @Override
    public void injectBaseProductService(BaseProductIntentService instance) {
        BaseProductIntentService_MembersInjector.injectMoboSharedPrefs(instance, preferencesProvider.get());
        BaseProductIntentService_MembersInjector.injectClientContext(instance, networkProbeProvider.get());
        BaseProductIntentService_MembersInjector.injectDataUsageDataSourceFactory(instance, storeFactoryProvider.get());
    }

    @Override
    public void injectRetryServerService(RetryServerIntentService instance) {
        RetryServerIntentService_MembersInjector.injectConnDetailsManager(instance, connectionStateManagerProvider.get());
        RetryServerIntentService_MembersInjector.injectMoboSharedPrefs(instance, preferencesProvider.get());
        RetryServerIntentService_MembersInjector.injectDataSourceFactory(instance, storeFactoryProvider.get());
        RetryServerIntentService_MembersInjector.injectTelephonyManager(instance, billingSettingsProvider.get());
        RetryServerIntentService_MembersInjector.injectPlatformRestrictions(instance, serviceStateCheckerProvider.get());
        RetryServerIntentService_MembersInjector.injectClientContext(instance, networkProbeProvider.get());
    }

    @Override
    public void injectSecureWifiRetryService(SecureWifiRetryServerIntentService instance) {
        RetryServerIntentService_MembersInjector.injectConnDetailsManager(instance, connectionStateManagerProvider.get());
        RetryServerIntentService_MembersInjector.injectMoboSharedPrefs(instance, preferencesProvider.get());
        RetryServerIntentService_MembersInjector.injectDataSourceFactory(instance, storeFactoryProvider.get());
        RetryServerIntentService_MembersInjector.injectTelephonyManager(instance, billingSettingsProvider.get());
        RetryServerIntentService_MembersInjector.injectPlatformRestrictions(instance, serviceStateCheckerProvider.get());
        RetryServerIntentService_MembersInjector.injectClientContext(instance, networkProbeProvider.get());
        SecureWifiRetryServerIntentService_MembersInjector.injectProductManagerFactory(instance, productManagerFactoryProvider.get());
    }

    @Override
    public void injectBokuBillingActivity(BokuBillingWebViewActivity instance) {
        BokuBillingWebViewActivityMembersInjector.injectAppComponent(instance, markerProvider.get());
    }

    @Override
    public void injectSecureWifiBokuBillingActivity(SecureWifiBokuBillingWebViewActivity instance) {
        BokuBillingWebViewActivityMembersInjector.injectAppComponent(instance, markerProvider.get());
        SecureWifiBokuBillingWebViewActivityMembersInjector.injectBillingProviderFactory(instance, productManagerFactoryProvider.get());
    }

    @Override
    public void injectStatisticsProvider(StatisticsProvider instance) {
        StatisticsProviderMembersInjector.setStore(instance, cacheStoreProvider2Provider.get());
        StatisticsProviderMembersInjector.setSessionDatabase(instance, storeFactoryProvider.get());
        StatisticsProviderMembersInjector.setConnectionTracker(instance, storageManagerProvider.get());
        StatisticsProviderMembersInjector.setPreferences(instance, preferencesProvider.get());
        StatisticsProviderMembersInjector.setUsageStatistics(instance, cacheAllocatorProvider.get());
    }

    @Override
    public void injectFirebaseInstanceIdService(MobolizeFirebaseInstanceIDService instance) {
        MobolizeFirebaseInstanceIDService_MembersInjector.injectPreferences(instance, preferencesProvider.get());
    }

    @Override
    public void injectFirebaseMessagingService(MobolizeFirebaseMessagingService instance) {
    }

    @Override
    public void injectCaptivePortalCheckService(CaptivePortalCheckTaskService instance) {
        CaptivePortalCheckInjector.injectConnectionState(instance, connectionStateManagerProvider.get());
        CaptivePortalCheckInjector.injectSettings(instance, preferencesProvider.get());
        CaptivePortalCheckInjector.injectConnectivity(instance, connectionContextProvider.get());
        CaptivePortalCheckInjector.injectHost(instance, storeFactoryProvider.get());
        CaptivePortalCheckInjector.injectService(instance, serviceManagerDelegateProvider.get());
        CaptivePortalCheckInjector.injectProxyServer(instance, proxyConnectionManagerProvider.get());
        CaptivePortalCheckInjector.injectProxyHandler(instance, proxyServerContextProvider.get());
        CaptivePortalCheckInjector.injectClient(instance, mmcReporterProvider.get());
        CaptivePortalCheckInjector.injectWifi(instance, serviceStateCheckerProvider.get());
        CaptivePortalCheckInjector.injectPhone(instance, agentSettingsProvider.get());
        CaptivePortalCheckInjector.injectGuid(instance, networkProbeProvider.get());
    }

    @Override
    public void injectEventNotificationProvider(EventNotificationManagerProvider instance) {
        EventNotificationManagerProvider_MembersInjector.injectPreferences(instance, preferencesProvider.get());
    }

    @Override
    public void injectProxyManager(ProxyManager instance) {
        ProxyManager_MembersInjector.injectSettings(instance, preferencesProvider.get());
    }

    @Override
    public void injectActivityRecognitionReceiver(ScreenReceiver.ActivityRecognitionReceiver instance) {
        ScreenReceiver_ActivityRecognitionReceiver_MembersInjector.injectReporter(instance, cacheManagerProvider.get());
        ScreenReceiver_ActivityRecognitionReceiver_MembersInjector.injectSettings(instance, preferencesProvider.get());
    }

    @Override
    public void injectScreenReceiver(ScreenReceiver instance) {
        ScreenReceiver_MembersInjector.injectEventBus(instance, reportCallbackProvider.get());
        ScreenReceiver_MembersInjector.injectActivityDetector(instance, activityRecognitionManagerProvider.get());
    }

    @Override
    public void injectServiceManager(ServiceManager instance) {
        ServiceManagerMembersInjector.setConnectionStateProvider(instance, connectionStateManagerProvider.get());
        ServiceManagerMembersInjector.setProxyManager(instance, trafficStateListenerProvider.get());
        ServiceManagerMembersInjector.setPreferences(instance, preferencesProvider.get());
        ServiceManagerMembersInjector.setServiceHelper(instance, agentHostProvider.get());
        ServiceManagerMembersInjector.setAutoReenabler(instance, cacheFrontProvider.get());
        ServiceManagerMembersInjector.setHeartbeatScheduler(instance, clientManagerProvider.get());
        ServiceManagerMembersInjector.setDcpConfigProvider(instance, connectionContextProvider.get());
        ServiceManagerMembersInjector.setConnectivityHelper(instance, agentSettingsProvider.get());
        ServiceManagerMembersInjector.setProxyServer(instance, proxyTestCallbackProvider.get());
        ServiceManagerMembersInjector.setDcpSettings(instance, networkCallbacksProvider.get());
        ServiceManagerMembersInjector.setCommonSettings(instance, networkProbeProvider.get());
        ServiceManagerMembersInjector.setChangeNotifier(instance, serviceManagerDelegateProvider.get());
        ServiceManagerMembersInjector.setStateHelper(instance, databaseProvider.get());
        ServiceManagerMembersInjector.setCacheCleaner(instance, accountStoreProvider.get());
        ServiceManagerMembersInjector.setCacheInitializer(instance, pauseHandlerProvider.get());
        ServiceManagerMembersInjector.setServiceStarter(instance, reportCallbackProvider.get());
        ServiceManagerMembersInjector.setServiceLauncher(instance, serviceStateCheckerProvider.get());
        ServiceManagerMembersInjector.setPermissionProvider(instance, eventStoreProvider.get());
        ServiceManagerMembersInjector.setCacheSettings(instance, networkSettingsManagerProvider.get());
        ServiceManagerMembersInjector.setProxyServerState(instance, proxyConnectionManagerProvider.get());
        ServiceManagerMembersInjector.setDataStore(instance, managementConsoleClientProvider.get());
    }

    @Override
    public void injectServiceManagerIntentService(ServiceManagerIntentService instance) {
        ServiceManagerIntentServiceMembersInjector.setConnectionStateProvider(instance, connectionStateManagerProvider.get());
        ServiceManagerIntentServiceMembersInjector.setPrefs(instance, preferencesProvider.get());
        ServiceManagerIntentServiceMembersInjector.setAlarmScheduler(instance, clientManagerProvider.get());
        ServiceManagerIntentServiceMembersInjector.setDcpConfigProvider(instance, connectionContextProvider.get());
        ServiceManagerIntentServiceMembersInjector.setDcpSettings(instance, networkCallbacksProvider.get());
        ServiceManagerIntentServiceMembersInjector.setCommonSettings(instance, networkProbeProvider.get());
        ServiceManagerIntentServiceMembersInjector.setChangeNotifier(instance, serviceManagerDelegateProvider.get());
        ServiceManagerIntentServiceMembersInjector.setServiceLauncher(instance, serviceStateCheckerProvider.get());
        ServiceManagerIntentServiceMembersInjector.setDataStore(instance, managementConsoleClientProvider.get());
        ServiceManagerIntentServiceMembersInjector.setProxyServerState(instance, proxyConnectionManagerProvider.get());
    }

    @Override
    public void injectSoftwareUpdateCheckService(SoftwareUpdateCheckIntentService instance) {
        SoftwareUpdateCheckIntentServiceMembersInjector.setPreferences(instance, preferencesProvider.get());
        SoftwareUpdateCheckIntentServiceMembersInjector.setConnectionStateManager(instance, connectionStateManagerProvider.get());
        SoftwareUpdateCheckIntentServiceMembersInjector.setNetworkProbe(instance, networkProbeProvider.get());
        SoftwareUpdateCheckIntentServiceMembersInjector.setServiceStateChecker(instance, serviceStateCheckerProvider.get());
    }

    @Override
    public void injectSoftwareUpdateManager(SoftwareUpdateManager instance) {
        SoftwareUpdateManagerMembersInjector.setConnectionContext(instance, connectionContextProvider.get());
        SoftwareUpdateManagerMembersInjector.setConnectionStateManager(instance, connectionStateManagerProvider.get());
        SoftwareUpdateManagerMembersInjector.setPreferences(instance, preferencesProvider.get());
        SoftwareUpdateManagerMembersInjector.setNetworkCallbacks(instance, networkCallbacksProvider.get());
        SoftwareUpdateManagerMembersInjector.setStoreFactory(instance, storeFactoryProvider.get());
        SoftwareUpdateManagerMembersInjector.setAgentHost(instance, agentHostProvider.get());
        SoftwareUpdateManagerMembersInjector.setProxyTestState(instance, proxyTestStateProvider.get());
        SoftwareUpdateManagerMembersInjector.setProxyTestCallback(instance, proxyTestCallbackProvider.get());
        SoftwareUpdateManagerMembersInjector.setCacheFront(instance, cacheFrontProvider.get());
        SoftwareUpdateManagerMembersInjector.setNetworkProbe(instance, networkProbeProvider.get());
        SoftwareUpdateManagerMembersInjector.setDataCompressionProxyManager(instance, dataCompressionProxyManagerProvider.get());
        SoftwareUpdateManagerMembersInjector.setServiceStateChecker(instance, serviceStateCheckerProvider.get());
        SoftwareUpdateManagerMembersInjector.setServiceManagerDelegate(instance, serviceManagerDelegateProvider.get());
        SoftwareUpdateManagerMembersInjector.setProductManagerFactory(instance, productManagerFactoryProvider.get());
    }

    @Override
    public void injectWifiSessionListenerService(WifiSessionListenerIntentService instance) {
        WifiSessionListenerIntentService_MembersInjector.injectRecorder(instance, ssidCountRecorderProvider.get());
    }

    @Override
    public void injectManagerHelper(BaseCacheService instance) {
        ManagerMembersInjector.injectContext(instance, contextProvider.get());
        ManagerMembersInjector.injectMainDependency(instance, manualModeManagerProvider.get());
        ManagerMembersInjector.injectCoreDependency(instance, eventStoreProvider.get());
        ManagerMembersInjector.injectAdDependency(instance, managerHolderProvider.get());
        ManagerMembersInjector.injectBfDependency(instance, serviceStateCheckerProvider.get());
    }

    @Override
    public void injectGpsSettingsPromptActivity(GpsSettingsPromptActivity instance) {
        GpsSettingsPromptActivityMembersInjector.injectPreferences(instance, preferencesProvider.get());
    }

    @Override
    public void injectPermissionRequestActivity(PermissionRequestActivity instance) {
        PermissionRequestActivityMembersInjector.injectPreferences(instance, preferencesProvider.get());
    }

    @Override
    public void injectUserActivityComponent(ActivityRecognitionManager instance) {
        ActivityRecognitionMembersInjector.injectSettings(instance, preferencesProvider.get());
    }

    @Override
    public void injectConnectivityPoller(ConnectivityPoller instance) {
        ConnectivityPollerMembersInjector.injectSettings(instance, preferencesProvider.get());
        ConnectivityPollerMembersInjector.injectPreferences(instance, agentSettingsProvider.get());
        ConnectivityPollerMembersInjector.injectCacheManager(instance, serviceStateCheckerProvider.get());
        ConnectivityPollerMembersInjector.injectConfig(instance, networkProbeProvider.get());
    }

    @Override
    public void injectNotificationPublisher(NotificationPublisher instance) {
        NotificationPublisherMembersInjector.injectCacheManager(instance, cacheManagerProvider.get());
        NotificationPublisherMembersInjector.injectPrefs(instance, trialSchedulerProvider.get());
    }

    @Override
    public void injectStartServiceJob(StartServiceJob instance) {
        StartServiceJobMembersInjector.setLatch(instance, serviceStartLatchProvider.get());
        StartServiceJobMembersInjector.setManager(instance, serviceStateCheckerProvider.get());
        StartServiceJobMembersInjector.setHelper(instance, networkProbeProvider.get());
    }

    @Override
    public Preferences getSettingsStore() {
        return preferencesProvider.get();
    }

    @Override
    public ConnectionStateManager getConfigComponent() {
        return connectionStateManagerProvider.get();
    }

    @Override
    public ProxyTestCallback getProxyServerController() {
        return proxyTestCallbackProvider.get();
    }

    @Override
    public ClientManager getServiceStateManager() {
        return clientManagerProvider.get();
    }

    @Override
    public SharedPreferences.OnSharedPreferenceChangeListener getPreferenceChangeListener() {
        return onSharedPreferenceChangeListenerProvider.get();
    }

    @Override
    public AgentSettings getStatusMonitor() {
        return agentSettingsProvider.get();
    }

    @Override
    public ServiceManagerDelegate getConnectionMonitorService() {
        return serviceManagerDelegateProvider.get();
    }

    @Override
    public ProxyServerContext getProxyServerStatus() {
        return proxyServerContextProvider.get();
    }

    @Override
    public OptimizationPolicy getActivityTracker() {
        return optimizationPolicyProvider.get();
    }

    @Override
    public ManualModeManager getAppComponent() {
        return manualModeManagerProvider.get();
    }

    @Override
    public ServiceStateChecker getWifiManagerHelper() {
        return serviceStateCheckerProvider.get();
    }

    @Override
    public NetworkProbe getCommonComponent() {
        return networkProbeProvider.get();
    }

    @Override
    public NetworkSettingsManager getNetworkSettingsManager() {
        return networkSettingsManagerProvider.get();
    }

    public static final class Builder {
        private CacheEngineModule cacheEngineModule;

        private VpnModule vpnModule;

        private Builder() {
        }

        public Builder cacheEngineModule(CacheEngineModule cacheEngineModule) {
            this.cacheEngineModule = Preconditions.checkNotNull(cacheEngineModule);
            return this;
        }

        public Builder vpnModule(VpnModule vpnModule) {
            this.vpnModule = Preconditions.checkNotNull(vpnModule);
            return this;
        }

        public VpnComponent build() {
            Preconditions.checkBuilderRequirement(cacheEngineModule, CacheEngineModule.class);
            if (vpnModule == null) {
                vpnModule = new VpnModule();
            }
            return new DaggerVpnInjectorComponent(cacheEngineModule, vpnModule);
        }
    }
}
