package com.velledex.cacheengine.vpn;

import com.velledex.cache2.ConnectionContext;
import com.velledex.cache2.ConnectionStateManager;
import com.velledex.cache4.AgentSettings;
import com.velledex.cache4.BillingSettings;
import com.velledex.cache4.CacheUsageStore;
import com.velledex.cache4.ConnectionSpeedTracker;
import com.velledex.cache4.ReportCallback;
import com.velledex.cache4.ReportFileSource;
import com.velledex.cacheengine.NetworkSettingsManager;
import com.velledex.cacheengine.manager.CacheManager;
import com.velledex.cacheengine.manager.ClientManager;
import com.velledex.cacheengine.manager.ManagerHolder;
import com.velledex.cacheengine.manager.ManagerInstance;
import com.velledex.cacheengine.manager.MmcReporter;
import com.velledex.cacheengine.manager.ServiceManagerDelegate;
import com.velledex.cacheengine.manager.ServiceStateChecker;
import com.velledex.cacheengine.manager.TrafficListenerFactory;
import com.velledex.cacheengine.manager.TrafficStateListener;
import com.velledex.cacheengine.manager.UsageRecorder;
import com.velledex.common.cache3.StoreFactory;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.core.EventStore;
import com.velledex.core.NetworkCallbacks;
import com.velledex.core.Preferences;
import com.velledex.device.BlacklistStore;
import com.velledex.f.mitm.MitmDetector;
import com.velledex.json.JsonParser2;
import com.velledex.proxyserver.ProxyConnectionManager;
import com.velledex.proxyserver.ProxyRequestListener;
import com.velledex.proxyserver.ProxyServerContext;
import com.velledex.proxyserver.ProxyTestCallback;
import com.velledex.proxyserver.ProxyTestState;
import com.velledex.util.ServiceStartLatch;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Fills the @Inject fields of BaseVpnCacheService.
 */
public final class BaseVpnCacheService_MembersInjector implements MembersInjector<BaseVpnCacheService> {
    /**
     * Each provider feeds the BaseVpnCacheService field whose name matches the provider's name
     * without the Provider suffix.
     */
    private final Provider<UsageRecorder> statHandlerProvider;
    private final Provider<StoreFactory> dataUsageFactoryProvider;
    private final Provider<JsonParser2> jsonParserProvider;
    private final Provider<ReportCallback> eventBusProvider;
    private final Provider<MitmDetector> mITMStateProvider;
    private final Provider<ProxyRequestListener> procReaderProvider;
    private final Provider<EventStore> gpsLocationProvider;
    private final Provider<NetworkSettingsManager> featureManagerProvider;
    private final Provider<ReportFileSource> prHelperProvider;
    private final Provider<ServiceManagerDelegate> serviceManagerStateProvider;
    private final Provider<AgentSettings> ssidPrefsProvider;
    private final Provider<BillingSettings> telephonyManagerProvider;
    private final Provider<ManagerInstance> activationHandlerProvider;
    private final Provider<BlacklistStore> domainBlacklistProvider;
    private final Provider<ClientManager> clientControllerProvider;
    private final Provider<DataCompressionProxyManager> dcpManagerProvider;
    private final Provider<NetworkCallbacks> effectiveOptimizationLevelProvider;
    private final Provider<TrafficListenerFactory> responseEventHandlerFactoryProvider;
    private final Provider<ConnectionSpeedTracker> connectionClassManagerProvider;
    private final Provider<CacheUsageStore> bitrateManagerProvider;
    private final Provider<ProxyServerContext> proxyPlatformProvider;
    private final Provider<ProxyConnectionManager> pathManagerProvider;
    private final Provider<ServiceStateChecker> platformRestrictionsProvider;
    private final Provider<Preferences> moboSharedPrefsProvider;
    private final Provider<ConnectionStateManager> connectionDetailsManagerProvider;
    private final Provider<NetworkProbe> clientContextProvider;
    private final Provider<CacheManager> uiHelperProvider;
    private final Provider<ProxyTestCallback> dcpNotificationStateProvider;
    private final Provider<ProxyTestState> dcpTestResultsProvider;
    private final Provider<ServiceStartLatch> startServiceWaitLockProvider;
    private final Provider<ConnectionContext> cacheEngineContextProvider;
    private final Provider<ManagerHolder> broadcastReceiverFactoryProvider;
    private final Provider<MmcReporter> dcpLauncherProvider;
    private final Provider<TrafficStateListener> proxyServiceManagerProvider;

    /**
     * Private, so instances are built only through create. Every parameter type is distinct, so
     * swapping two arguments does not compile.
     */
    private BaseVpnCacheService_MembersInjector(Provider<UsageRecorder> statHandlerProvider, Provider<StoreFactory> dataUsageFactoryProvider, Provider<JsonParser2> jsonParserProvider, Provider<ReportCallback> eventBusProvider, Provider<MitmDetector> mITMStateProvider, Provider<ProxyRequestListener> procReaderProvider, Provider<EventStore> gpsLocationProvider, Provider<NetworkSettingsManager> featureManagerProvider, Provider<ReportFileSource> prHelperProvider, Provider<ServiceManagerDelegate> serviceManagerStateProvider, Provider<AgentSettings> ssidPrefsProvider, Provider<BillingSettings> telephonyManagerProvider, Provider<ManagerInstance> activationHandlerProvider, Provider<BlacklistStore> domainBlacklistProvider, Provider<ClientManager> clientControllerProvider, Provider<DataCompressionProxyManager> dcpManagerProvider, Provider<NetworkCallbacks> effectiveOptimizationLevelProvider, Provider<TrafficListenerFactory> responseEventHandlerFactoryProvider, Provider<ConnectionSpeedTracker> connectionClassManagerProvider, Provider<CacheUsageStore> bitrateManagerProvider, Provider<ProxyServerContext> proxyPlatformProvider, Provider<ProxyConnectionManager> pathManagerProvider, Provider<ServiceStateChecker> platformRestrictionsProvider, Provider<Preferences> moboSharedPrefsProvider, Provider<ConnectionStateManager> connectionDetailsManagerProvider, Provider<NetworkProbe> clientContextProvider, Provider<CacheManager> uiHelperProvider, Provider<ProxyTestCallback> dcpNotificationStateProvider, Provider<ProxyTestState> dcpTestResultsProvider, Provider<ServiceStartLatch> startServiceWaitLockProvider, Provider<ConnectionContext> cacheEngineContextProvider, Provider<ManagerHolder> broadcastReceiverFactoryProvider, Provider<MmcReporter> dcpLauncherProvider, Provider<TrafficStateListener> proxyServiceManagerProvider) {
        this.statHandlerProvider = statHandlerProvider;
        this.dataUsageFactoryProvider = dataUsageFactoryProvider;
        this.jsonParserProvider = jsonParserProvider;
        this.eventBusProvider = eventBusProvider;
        this.mITMStateProvider = mITMStateProvider;
        this.procReaderProvider = procReaderProvider;
        this.gpsLocationProvider = gpsLocationProvider;
        this.featureManagerProvider = featureManagerProvider;
        this.prHelperProvider = prHelperProvider;
        this.serviceManagerStateProvider = serviceManagerStateProvider;
        this.ssidPrefsProvider = ssidPrefsProvider;
        this.telephonyManagerProvider = telephonyManagerProvider;
        this.activationHandlerProvider = activationHandlerProvider;
        this.domainBlacklistProvider = domainBlacklistProvider;
        this.clientControllerProvider = clientControllerProvider;
        this.dcpManagerProvider = dcpManagerProvider;
        this.effectiveOptimizationLevelProvider = effectiveOptimizationLevelProvider;
        this.responseEventHandlerFactoryProvider = responseEventHandlerFactoryProvider;
        this.connectionClassManagerProvider = connectionClassManagerProvider;
        this.bitrateManagerProvider = bitrateManagerProvider;
        this.proxyPlatformProvider = proxyPlatformProvider;
        this.pathManagerProvider = pathManagerProvider;
        this.platformRestrictionsProvider = platformRestrictionsProvider;
        this.moboSharedPrefsProvider = moboSharedPrefsProvider;
        this.connectionDetailsManagerProvider = connectionDetailsManagerProvider;
        this.clientContextProvider = clientContextProvider;
        this.uiHelperProvider = uiHelperProvider;
        this.dcpNotificationStateProvider = dcpNotificationStateProvider;
        this.dcpTestResultsProvider = dcpTestResultsProvider;
        this.startServiceWaitLockProvider = startServiceWaitLockProvider;
        this.cacheEngineContextProvider = cacheEngineContextProvider;
        this.broadcastReceiverFactoryProvider = broadcastReceiverFactoryProvider;
        this.dcpLauncherProvider = dcpLauncherProvider;
        this.proxyServiceManagerProvider = proxyServiceManagerProvider;
    }

    /**
     * Takes the providers in the same order as the constructor and passes them on unchanged.
     */
    public static MembersInjector<BaseVpnCacheService> create(Provider<UsageRecorder> statHandlerProvider, Provider<StoreFactory> dataUsageFactoryProvider, Provider<JsonParser2> jsonParserProvider, Provider<ReportCallback> eventBusProvider, Provider<MitmDetector> mITMStateProvider, Provider<ProxyRequestListener> procReaderProvider, Provider<EventStore> gpsLocationProvider, Provider<NetworkSettingsManager> featureManagerProvider, Provider<ReportFileSource> prHelperProvider, Provider<ServiceManagerDelegate> serviceManagerStateProvider, Provider<AgentSettings> ssidPrefsProvider, Provider<BillingSettings> telephonyManagerProvider, Provider<ManagerInstance> activationHandlerProvider, Provider<BlacklistStore> domainBlacklistProvider, Provider<ClientManager> clientControllerProvider, Provider<DataCompressionProxyManager> dcpManagerProvider, Provider<NetworkCallbacks> effectiveOptimizationLevelProvider, Provider<TrafficListenerFactory> responseEventHandlerFactoryProvider, Provider<ConnectionSpeedTracker> connectionClassManagerProvider, Provider<CacheUsageStore> bitrateManagerProvider, Provider<ProxyServerContext> proxyPlatformProvider, Provider<ProxyConnectionManager> pathManagerProvider, Provider<ServiceStateChecker> platformRestrictionsProvider, Provider<Preferences> moboSharedPrefsProvider, Provider<ConnectionStateManager> connectionDetailsManagerProvider, Provider<NetworkProbe> clientContextProvider, Provider<CacheManager> uiHelperProvider, Provider<ProxyTestCallback> dcpNotificationStateProvider, Provider<ProxyTestState> dcpTestResultsProvider, Provider<ServiceStartLatch> startServiceWaitLockProvider, Provider<ConnectionContext> cacheEngineContextProvider, Provider<ManagerHolder> broadcastReceiverFactoryProvider, Provider<MmcReporter> dcpLauncherProvider, Provider<TrafficStateListener> proxyServiceManagerProvider) {
        return new BaseVpnCacheService_MembersInjector(statHandlerProvider, dataUsageFactoryProvider, jsonParserProvider, eventBusProvider, mITMStateProvider, procReaderProvider, gpsLocationProvider, featureManagerProvider, prHelperProvider, serviceManagerStateProvider, ssidPrefsProvider, telephonyManagerProvider, activationHandlerProvider, domainBlacklistProvider, clientControllerProvider, dcpManagerProvider, effectiveOptimizationLevelProvider, responseEventHandlerFactoryProvider, connectionClassManagerProvider, bitrateManagerProvider, proxyPlatformProvider, pathManagerProvider, platformRestrictionsProvider, moboSharedPrefsProvider, connectionDetailsManagerProvider, clientContextProvider, uiHelperProvider, dcpNotificationStateProvider, dcpTestResultsProvider, startServiceWaitLockProvider, cacheEngineContextProvider, broadcastReceiverFactoryProvider, dcpLauncherProvider, proxyServiceManagerProvider);
    }

    @Override
    public void injectMembers(BaseVpnCacheService instance) {
        // Each get is called once per injection, in this order. If a provider throws, the fields
        // set before it stay set and the rest stay unset.
        injectStatHandler(instance, statHandlerProvider.get());
        injectDataUsageFactory(instance, dataUsageFactoryProvider.get());
        injectJsonParser(instance, jsonParserProvider.get());
        injectEventBus(instance, eventBusProvider.get());
        injectMITMState(instance, mITMStateProvider.get());
        injectProcReader(instance, procReaderProvider.get());
        injectGpsLocation(instance, gpsLocationProvider.get());
        injectFeatureManager(instance, featureManagerProvider.get());
        injectPrHelper(instance, prHelperProvider.get());
        injectServiceManagerState(instance, serviceManagerStateProvider.get());
        injectSsidPrefs(instance, ssidPrefsProvider.get());
        injectTelephonyManager(instance, telephonyManagerProvider.get());
        injectActivationHandler(instance, activationHandlerProvider.get());
        injectDomainBlacklist(instance, domainBlacklistProvider.get());
        injectClientController(instance, clientControllerProvider.get());
        injectDcpManager(instance, dcpManagerProvider.get());
        injectEffectiveOptimizationLevel(instance, effectiveOptimizationLevelProvider.get());
        // Every listener the service makes for a connection comes from this one factory instance.
        injectResponseEventHandlerFactory(instance, responseEventHandlerFactoryProvider.get());
        injectConnectionClassManager(instance, connectionClassManagerProvider.get());
        injectBitrateManager(instance, bitrateManagerProvider.get());
        injectProxyPlatform(instance, proxyPlatformProvider.get());
        injectPathManager(instance, pathManagerProvider.get());
        injectPlatformRestrictions(instance, platformRestrictionsProvider.get());
        injectMoboSharedPrefs(instance, moboSharedPrefsProvider.get());
        injectConnectionDetailsManager(instance, connectionDetailsManagerProvider.get());
        injectClientContext(instance, clientContextProvider.get());
        injectUiHelper(instance, uiHelperProvider.get());
        injectDcpNotificationState(instance, dcpNotificationStateProvider.get());
        injectDcpTestResults(instance, dcpTestResultsProvider.get());
        injectStartServiceWaitLock(instance, startServiceWaitLockProvider.get());
        injectCacheEngineContext(instance, cacheEngineContextProvider.get());
        injectBroadcastReceiverFactory(instance, broadcastReceiverFactoryProvider.get());
        injectDcpLauncher(instance, dcpLauncherProvider.get());
        // The last field set, so it is assigned only after every other provider has returned.
        injectProxyServiceManager(instance, proxyServiceManagerProvider.get());
    }

    /**
     * Public and static, so a component can set one field without building the whole injector.
     * Each helper only assigns the value, with no null check.
     */
    public static void injectStatHandler(BaseVpnCacheService instance, UsageRecorder statHandler) {
        instance.statHandler = statHandler;
    }

    public static void injectDataUsageFactory(BaseVpnCacheService instance, StoreFactory dataUsageFactory) {
        instance.dataUsageFactory = dataUsageFactory;
    }

    public static void injectJsonParser(BaseVpnCacheService instance, JsonParser2 jsonParser) {
        instance.jsonParser = jsonParser;
    }

    public static void injectEventBus(BaseVpnCacheService instance, ReportCallback eventBus) {
        instance.eventBus = eventBus;
    }

    public static void injectMITMState(BaseVpnCacheService instance, MitmDetector mITMState) {
        instance.mITMState = mITMState;
    }

    public static void injectProcReader(BaseVpnCacheService instance, ProxyRequestListener procReader) {
        instance.procReader = procReader;
    }

    public static void injectGpsLocation(BaseVpnCacheService instance, EventStore gpsLocation) {
        instance.gpsLocation = gpsLocation;
    }

    public static void injectFeatureManager(BaseVpnCacheService instance, NetworkSettingsManager featureManager) {
        instance.featureManager = featureManager;
    }

    public static void injectPrHelper(BaseVpnCacheService instance, ReportFileSource prHelper) {
        instance.prHelper = prHelper;
    }

    public static void injectServiceManagerState(BaseVpnCacheService instance, ServiceManagerDelegate serviceManagerState) {
        instance.serviceManagerState = serviceManagerState;
    }

    public static void injectSsidPrefs(BaseVpnCacheService instance, AgentSettings ssidPrefs) {
        instance.ssidPrefs = ssidPrefs;
    }

    public static void injectTelephonyManager(BaseVpnCacheService instance, BillingSettings telephonyManager) {
        instance.telephonyManager = telephonyManager;
    }

    public static void injectActivationHandler(BaseVpnCacheService instance, ManagerInstance activationHandler) {
        instance.activationHandler = activationHandler;
    }

    public static void injectDomainBlacklist(BaseVpnCacheService instance, BlacklistStore domainBlacklist) {
        instance.domainBlacklist = domainBlacklist;
    }

    public static void injectClientController(BaseVpnCacheService instance, ClientManager clientController) {
        instance.clientController = clientController;
    }

    public static void injectDcpManager(BaseVpnCacheService instance, DataCompressionProxyManager dcpManager) {
        instance.dcpManager = dcpManager;
    }

    public static void injectEffectiveOptimizationLevel(BaseVpnCacheService instance, NetworkCallbacks effectiveOptimizationLevel) {
        instance.effectiveOptimizationLevel = effectiveOptimizationLevel;
    }

    public static void injectResponseEventHandlerFactory(BaseVpnCacheService instance, TrafficListenerFactory responseEventHandlerFactory) {
        instance.responseEventHandlerFactory = responseEventHandlerFactory;
    }

    public static void injectConnectionClassManager(BaseVpnCacheService instance, ConnectionSpeedTracker connectionClassManager) {
        instance.connectionClassManager = connectionClassManager;
    }

    public static void injectBitrateManager(BaseVpnCacheService instance, CacheUsageStore bitrateManager) {
        instance.bitrateManager = bitrateManager;
    }

    public static void injectProxyPlatform(BaseVpnCacheService instance, ProxyServerContext proxyPlatform) {
        instance.proxyPlatform = proxyPlatform;
    }

    public static void injectPathManager(BaseVpnCacheService instance, ProxyConnectionManager pathManager) {
        instance.pathManager = pathManager;
    }

    public static void injectPlatformRestrictions(BaseVpnCacheService instance, ServiceStateChecker platformRestrictions) {
        instance.platformRestrictions = platformRestrictions;
    }

    public static void injectMoboSharedPrefs(BaseVpnCacheService instance, Preferences moboSharedPrefs) {
        instance.moboSharedPrefs = moboSharedPrefs;
    }

    public static void injectConnectionDetailsManager(BaseVpnCacheService instance, ConnectionStateManager connectionDetailsManager) {
        instance.connectionDetailsManager = connectionDetailsManager;
    }

    public static void injectClientContext(BaseVpnCacheService instance, NetworkProbe clientContext) {
        instance.clientContext = clientContext;
    }

    public static void injectUiHelper(BaseVpnCacheService instance, CacheManager uiHelper) {
        instance.uiHelper = uiHelper;
    }

    public static void injectDcpNotificationState(BaseVpnCacheService instance, ProxyTestCallback dcpNotificationState) {
        instance.dcpNotificationState = dcpNotificationState;
    }

    public static void injectDcpTestResults(BaseVpnCacheService instance, ProxyTestState dcpTestResults) {
        instance.dcpTestResults = dcpTestResults;
    }

    public static void injectStartServiceWaitLock(BaseVpnCacheService instance, ServiceStartLatch startServiceWaitLock) {
        instance.startServiceWaitLock = startServiceWaitLock;
    }

    public static void injectCacheEngineContext(BaseVpnCacheService instance, ConnectionContext cacheEngineContext) {
        instance.cacheEngineContext = cacheEngineContext;
    }

    public static void injectBroadcastReceiverFactory(BaseVpnCacheService instance, ManagerHolder broadcastReceiverFactory) {
        instance.broadcastReceiverFactory = broadcastReceiverFactory;
    }

    public static void injectDcpLauncher(BaseVpnCacheService instance, MmcReporter dcpLauncher) {
        instance.dcpLauncher = dcpLauncher;
    }

    public static void injectProxyServiceManager(BaseVpnCacheService instance, TrafficStateListener proxyServiceManager) {
        instance.proxyServiceManager = proxyServiceManager;
    }
}
