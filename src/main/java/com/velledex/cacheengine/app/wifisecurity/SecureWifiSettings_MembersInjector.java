/*
 * Dagger members injector for SecureWifiSettings. Twenty-one providers are kept in fields, and
 * injectMembers reads each one exactly once and assigns the result to one field of the given
 * instance, with no base-class helper step. Each of the twenty-one static setters writes a single
 * one of those fields from a caller-supplied value, so one dependency can be replaced without any
 * provider. Provider, setter and parameter names often differ from the name of the field they end
 * up in, so the mapping is given by the assignments, not by the names. All target fields are
 * written directly and must remain accessible from this package.
 */
package com.velledex.cacheengine.app.wifisecurity;

import com.velledex.ManualModeManager;
import com.velledex.cache2.ConnectionContext;
import com.velledex.cache2.ConnectionStateManager;
import com.velledex.cache4.AgentSettings;
import com.velledex.cache4.BillingSettings;
import com.velledex.cache4.ReportCallback;
import com.velledex.cache4.CacheAllocator;
import com.velledex.cacheengine.manager.AgentHost;
import com.velledex.cacheengine.manager.ServiceManagerDelegate;
import com.velledex.cacheengine.manager.ServiceStateChecker;
import com.velledex.common.billing.ProductManagerFactory;
import com.velledex.common.cache3.CacheStoreProvider2;
import com.velledex.common.cache3.StoreFactory;
import com.velledex.common.contracts.Marker;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.common.storage.base.StorageManager;
import com.velledex.core.NetworkCallbacks;
import com.velledex.core.Preferences;
import com.velledex.proxyserver.ProxyConnectionManager;
import com.velledex.proxyserver.ProxyServerContext;
import com.velledex.proxyserver.ProxyTestCallback;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SecureWifiSettings_MembersInjector implements MembersInjector<SecureWifiSettings> {
  /**
   * Its StoreFactory is read once per injection and stored in localDb; no other field of this
   * class takes a StoreFactory.
   */
  private Provider<StoreFactory> dataUsageSourceFactoryProvider;

  /**
   * Its BillingSettings value is stored in activityRouter.
   */
  private Provider<BillingSettings> usageRecordReaderProvider;

  /**
   * Its Preferences value is stored in the field named settings.
   */
  private Provider<Preferences> sharedPrefsProvider;

  /**
   * Its AgentSettings value goes to protectionManager, not to the field named accountSettings.
   */
  private Provider<AgentSettings> accountSettingsProvider;

  /**
   * Its StorageManager is assigned to clientConnection.
   */
  private Provider<StorageManager> dataUsageSourceProvider;

  /**
   * Its ConnectionStateManager is stored in connectionTracker, while the field named
   * networkMonitor receives a ServiceStateChecker instead.
   */
  private Provider<ConnectionStateManager> networkMonitorProvider;

  private Provider<ConnectionContext> carrierInfoProvider;

  /**
   * Its ProductManagerFactory ends up in billingFactory.
   */
  private Provider<ProductManagerFactory> appEventLoggerProvider;

  /**
   * Its NetworkProbe becomes navigator.
   */
  private Provider<NetworkProbe> clientContextProvider;

  /**
   * Its ServiceManagerDelegate is stored in usageTracker.
   */
  private Provider<ServiceManagerDelegate> productCatalogProvider;

  /**
   * Its ProxyConnectionManager is stored in productStore, and the next provider's
   * ProxyServerContext in billingConnection.
   */
  private Provider<ProxyConnectionManager> proxyServerProvider;

  private Provider<ProxyServerContext> proxyConfigProvider;

  /**
   * Its ReportCallback is stored in eventBus.
   */
  private Provider<ReportCallback> serviceConfigProvider;

  /**
   * Its ProxyTestCallback is stored in cacheRegistry.
   */
  private Provider<ProxyTestCallback> proxyListenerProvider;

  /**
   * Its AgentHost is stored in licenseService, the same field setNetworkStateProvider writes.
   */
  private Provider<AgentHost> networkStateProvider;

  /**
   * Its NetworkCallbacks value is stored in sessionState.
   */
  private Provider<NetworkCallbacks> connectionStateProvider;

  /**
   * Its CacheAllocator is kept in subscriptionCache.
   */
  private Provider<CacheAllocator> configStoreProvider;

  /**
   * Its Marker lands in the field named accountSettings, so that field holds a Marker, not an
   * AgentSettings.
   */
  private Provider<Marker> analyticsTrackerProvider;

  /**
   * Its ManualModeManager lands in autoSecureStore.
   */
  private Provider<ManualModeManager> analyticsProvider;

  private Provider<ServiceStateChecker> preferenceStoreProvider;

  /**
   * Its CacheStoreProvider2 lands in statsRepository.
   */
  private Provider<CacheStoreProvider2> usageRecordSinkProvider;

  /**
   * Keeps the providers exactly as given, and nothing is fetched yet. A null provider surfaces
   * only as a NullPointerException inside injectMembers.
   */
  public SecureWifiSettings_MembersInjector(
      Provider<StoreFactory> dataUsageSourceFactoryProvider,
      Provider<BillingSettings> usageRecordReaderProvider,
      Provider<Preferences> sharedPrefsProvider,
      Provider<AgentSettings> accountSettingsProvider,
      Provider<StorageManager> dataUsageSourceProvider,
      Provider<ConnectionStateManager> networkMonitorProvider,
      Provider<ConnectionContext> carrierInfoProvider,
      Provider<ProductManagerFactory> appEventLoggerProvider,
      Provider<NetworkProbe> clientContextProvider,
      Provider<ServiceManagerDelegate> productCatalogProvider,
      Provider<ProxyConnectionManager> proxyServerProvider,
      Provider<ProxyServerContext> proxyConfigProvider,
      Provider<ReportCallback> serviceConfigProvider,
      Provider<ProxyTestCallback> proxyListenerProvider,
      Provider<AgentHost> networkStateProvider,
      Provider<NetworkCallbacks> connectionStateProvider,
      Provider<CacheAllocator> configStoreProvider,
      Provider<Marker> analyticsTrackerProvider,
      Provider<ManualModeManager> analyticsProvider,
      Provider<ServiceStateChecker> preferenceStoreProvider,
      Provider<CacheStoreProvider2> usageRecordSinkProvider) {
    this.dataUsageSourceFactoryProvider = dataUsageSourceFactoryProvider;
    this.usageRecordReaderProvider = usageRecordReaderProvider;
    this.sharedPrefsProvider = sharedPrefsProvider;
    this.accountSettingsProvider = accountSettingsProvider;
    this.dataUsageSourceProvider = dataUsageSourceProvider;
    this.networkMonitorProvider = networkMonitorProvider;
    this.carrierInfoProvider = carrierInfoProvider;
    this.appEventLoggerProvider = appEventLoggerProvider;
    this.clientContextProvider = clientContextProvider;
    this.productCatalogProvider = productCatalogProvider;
    this.proxyServerProvider = proxyServerProvider;
    this.proxyConfigProvider = proxyConfigProvider;
    this.serviceConfigProvider = serviceConfigProvider;
    this.proxyListenerProvider = proxyListenerProvider;
    this.networkStateProvider = networkStateProvider;
    this.connectionStateProvider = connectionStateProvider;
    this.configStoreProvider = configStoreProvider;
    this.analyticsTrackerProvider = analyticsTrackerProvider;
    this.analyticsProvider = analyticsProvider;
    this.preferenceStoreProvider = preferenceStoreProvider;
    this.usageRecordSinkProvider = usageRecordSinkProvider;
  }

  /**
   * Forwards all twenty-one providers to the constructor in the same order. Because every provider
   * has a different type argument, a swapped pair will not compile.
   */
  public static MembersInjector<SecureWifiSettings> create(
      Provider<StoreFactory> dataUsageSourceFactoryProvider,
      Provider<BillingSettings> usageRecordReaderProvider,
      Provider<Preferences> sharedPrefsProvider,
      Provider<AgentSettings> accountSettingsProvider,
      Provider<StorageManager> dataUsageSourceProvider,
      Provider<ConnectionStateManager> networkMonitorProvider,
      Provider<ConnectionContext> carrierInfoProvider,
      Provider<ProductManagerFactory> appEventLoggerProvider,
      Provider<NetworkProbe> clientContextProvider,
      Provider<ServiceManagerDelegate> productCatalogProvider,
      Provider<ProxyConnectionManager> proxyServerProvider,
      Provider<ProxyServerContext> proxyConfigProvider,
      Provider<ReportCallback> serviceConfigProvider,
      Provider<ProxyTestCallback> proxyListenerProvider,
      Provider<AgentHost> networkStateProvider,
      Provider<NetworkCallbacks> connectionStateProvider,
      Provider<CacheAllocator> configStoreProvider,
      Provider<Marker> analyticsTrackerProvider,
      Provider<ManualModeManager> analyticsProvider,
      Provider<ServiceStateChecker> preferenceStoreProvider,
      Provider<CacheStoreProvider2> usageRecordSinkProvider) {
    return new SecureWifiSettings_MembersInjector(dataUsageSourceFactoryProvider,
        usageRecordReaderProvider, sharedPrefsProvider, accountSettingsProvider,
        dataUsageSourceProvider, networkMonitorProvider, carrierInfoProvider,
        appEventLoggerProvider, clientContextProvider, productCatalogProvider, proxyServerProvider,
        proxyConfigProvider, serviceConfigProvider, proxyListenerProvider, networkStateProvider,
        connectionStateProvider, configStoreProvider, analyticsTrackerProvider, analyticsProvider,
        preferenceStoreProvider, usageRecordSinkProvider);
  }

  /**
   * Every call fetches a value from each provider again and overwrites the instance's fields.
   * Injecting the same object twice therefore replaces anything a setter or an earlier injection
   * stored with whatever the providers now return.
   */
  @Override
  public void injectMembers(SecureWifiSettings instance) {
    // The first two assignments fill localDb and activityRouter.
    instance.localDb = dataUsageSourceFactoryProvider.get();
    instance.activityRouter = usageRecordReaderProvider.get();
    instance.settings = sharedPrefsProvider.get();
    instance.protectionManager = accountSettingsProvider.get();
    instance.clientConnection = dataUsageSourceProvider.get();
    instance.connectionTracker = networkMonitorProvider.get();
    instance.connectivityHelper = carrierInfoProvider.get();
    instance.billingFactory = appEventLoggerProvider.get();
    instance.navigator = clientContextProvider.get();
    instance.usageTracker = productCatalogProvider.get();
    instance.productStore = proxyServerProvider.get();
    instance.billingConnection = proxyConfigProvider.get();
    // These four lines store the callback, listener, host and network-callback values in eventBus,
    // cacheRegistry, licenseService and sessionState.
    instance.eventBus = serviceConfigProvider.get();
    instance.cacheRegistry = proxyListenerProvider.get();
    instance.licenseService = networkStateProvider.get();
    instance.sessionState = connectionStateProvider.get();
    instance.subscriptionCache = configStoreProvider.get();
    // The Marker goes into accountSettings here, and the ManualModeManager follows into
    // autoSecureStore.
    instance.accountSettings = analyticsTrackerProvider.get();
    instance.autoSecureStore = analyticsProvider.get();
    instance.networkMonitor = preferenceStoreProvider.get();
    instance.statsRepository = usageRecordSinkProvider.get();
  }

  /**
   * Sets localDb, the field injectMembers fills from dataUsageSourceFactoryProvider.
   */
  public static void setDataUsageSourceFactory(SecureWifiSettings instance,
      StoreFactory dataUsageSourceFactory) {
    instance.localDb = dataUsageSourceFactory;
  }

  /**
   * Sets activityRouter.
   */
  public static void setUsageRecordReader(SecureWifiSettings instance,
      BillingSettings usageRecordReader) {
    instance.activityRouter = usageRecordReader;
  }

  /**
   * Sets settings, the same field injectMembers fills from sharedPrefsProvider.
   */
  public static void setSharedPrefs(SecureWifiSettings instance, Preferences sharedPrefs) {
    instance.settings = sharedPrefs;
  }

  /**
   * Sets protectionManager, not the field named accountSettings; that one is set by setAnalytics.
   */
  public static void setAccountSettings(SecureWifiSettings instance,
      AgentSettings accountSettings) {
    instance.protectionManager = accountSettings;
  }

  /**
   * Sets clientConnection from the StorageManager.
   */
  public static void setDataUsageSource(SecureWifiSettings instance,
      StorageManager dataUsageSource) {
    instance.clientConnection = dataUsageSource;
  }

  /**
   * Sets connectionTracker, the field fed by networkMonitorProvider during injection.
   */
  public static void setConnectionTracker(SecureWifiSettings instance,
      ConnectionStateManager connectionTracker) {
    instance.connectionTracker = connectionTracker;
  }

  /**
   * Sets connectivityHelper from the ConnectionContext.
   */
  public static void setCarrierInfo(SecureWifiSettings instance,
      ConnectionContext carrierInfo) {
    instance.connectivityHelper = carrierInfo;
  }

  /**
   * Sets billingFactory.
   */
  public static void setAppEventLogger(SecureWifiSettings instance,
      ProductManagerFactory appEventLogger) {
    instance.billingFactory = appEventLogger;
  }

  /**
   * Sets navigator, the field fed by clientContextProvider during injection.
   */
  public static void setNavigator(SecureWifiSettings instance, NetworkProbe navigator) {
    instance.navigator = navigator;
  }

  /**
   * Sets usageTracker, which holds a ServiceManagerDelegate.
   */
  public static void setProductCatalog(SecureWifiSettings instance,
      ServiceManagerDelegate productCatalog) {
    instance.usageTracker = productCatalog;
  }

  /**
   * Sets productStore from the ProxyConnectionManager.
   */
  public static void setProxyServer(SecureWifiSettings instance, ProxyConnectionManager proxyServer) {
    instance.productStore = proxyServer;
  }

  /**
   * Sets billingConnection from the ProxyServerContext.
   */
  public static void setProxyConfig(SecureWifiSettings instance, ProxyServerContext proxyConfig) {
    instance.billingConnection = proxyConfig;
  }

  /**
   * Sets eventBus.
   */
  public static void setServiceConfig(SecureWifiSettings instance, ReportCallback serviceConfig) {
    instance.eventBus = serviceConfig;
  }

  /**
   * Sets cacheRegistry.
   */
  public static void setProxyListener(SecureWifiSettings instance,
      ProxyTestCallback proxyListener) {
    instance.cacheRegistry = proxyListener;
  }

  /**
   * Sets licenseService; the parameter shares its name with a provider field of this injector, but
   * the value is an AgentHost.
   */
  public static void setNetworkStateProvider(SecureWifiSettings instance,
      AgentHost networkStateProvider) {
    instance.licenseService = networkStateProvider;
  }

  /**
   * Sets sessionState.
   */
  public static void setConnectionState(SecureWifiSettings instance,
      NetworkCallbacks connectionState) {
    instance.sessionState = connectionState;
  }

  /**
   * Sets subscriptionCache.
   */
  public static void setConfigStore(SecureWifiSettings instance, CacheAllocator configStore) {
    instance.subscriptionCache = configStore;
  }

  /**
   * Writes the Marker into accountSettings.
   */
  public static void setAnalytics(SecureWifiSettings instance, Marker analytics) {
    instance.accountSettings = analytics;
  }

  /**
   * Writes autoSecureStore; its parameter is named analytics but holds a ManualModeManager.
   */
  public static void setManualModeManager(SecureWifiSettings instance,
      ManualModeManager analytics) {
    instance.autoSecureStore = analytics;
  }

  /**
   * Sets networkMonitor from the ServiceStateChecker, a field separate from connectionTracker.
   */
  public static void setPreferenceStore(SecureWifiSettings instance,
      ServiceStateChecker preferenceStore) {
    instance.networkMonitor = preferenceStore;
  }

  /**
   * Sets statsRepository.
   */
  public static void setUsageRecordSink(SecureWifiSettings instance,
      CacheStoreProvider2 usageRecordSink) {
    instance.statsRepository = usageRecordSink;
  }
}
