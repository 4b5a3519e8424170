/*
 * Dagger members injector for SecureWifiIntentService. It keeps fourteen providers, and
 * injectMembers asks each one for a value and stores it on a given service instance. The first
 * three values go through the static helpers of BaseProductIntentService_MembersInjector, which
 * fill the base class's fields. The remaining values are written straight into the service's own
 * fields. The static setters write one field each from a value the caller already holds, with no
 * provider involved. Because the fields are assigned directly, they must stay visible to this
 * class from within this package.
 */
package com.velledex.cacheengine.app.wifisecurity;

import com.velledex.billing.services.BaseProductIntentService_MembersInjector;
import com.velledex.cache2.ConnectionContext;
import com.velledex.cache2.ConnectionStateManager;
import com.velledex.cache4.AgentSettings;
import com.velledex.cache4.BillingSettings;
import com.velledex.cacheengine.manager.ManagerHolder;
import com.velledex.cacheengine.manager.ServiceManagerDelegate;
import com.velledex.cacheengine.manager.ServiceStateChecker;
import com.velledex.common.billing.ProductManagerFactory;
import com.velledex.common.contracts.Marker;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.common.cache3.StoreFactory;
import com.velledex.core.Preferences;
import com.velledex.proxyserver.ProxyConnectionManager;
import com.velledex.proxyserver.ProxyServerContext;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SecureWifiIntentService_MembersInjector implements MembersInjector<SecureWifiIntentService> {
  /**
   * Its Preferences value is handed to the base class through injectMoboSharedPrefs rather than
   * written to a field of this service.
   */
  private Provider<Preferences> sharedPrefsProvider;

  private Provider<NetworkProbe> clientContextProvider;

  /**
   * Queried twice per injection: once for the base class's data-usage source factory and once for
   * licenseStore.
   */
  private Provider<StoreFactory> dataUsageSourceFactoryProvider;

  private Provider<BillingSettings> usageRecordReaderProvider;

  private Provider<AgentSettings> accountSettingsProvider;

  private Provider<ProductManagerFactory> appEventLoggerProvider;

  private Provider<ConnectionStateManager> networkMonitorProvider;

  /**
   * Supplies the ServiceManagerDelegate that injectMembers stores in vpnController.
   */
  private Provider<ServiceManagerDelegate> productCatalogProvider;

  private Provider<ProxyServerContext> proxyConfigProvider;

  private Provider<ProxyConnectionManager> proxyServerProvider;

  private Provider<ConnectionContext> carrierInfoProvider;

  private Provider<ServiceStateChecker> preferenceStoreProvider;

  private Provider<Marker> analyticsTrackerProvider;

  private Provider<ManagerHolder> usageTrackerProvider;

  /**
   * Stores the providers without checking them, and nothing is fetched yet. A null provider fails
   * with a NullPointerException only when injectMembers calls get() on it.
   */
  public SecureWifiIntentService_MembersInjector(
      Provider<Preferences> sharedPrefsProvider,
      Provider<NetworkProbe> clientContextProvider,
      Provider<StoreFactory> dataUsageSourceFactoryProvider,
      Provider<BillingSettings> usageRecordReaderProvider,
      Provider<AgentSettings> accountSettingsProvider,
      Provider<ProductManagerFactory> appEventLoggerProvider,
      Provider<ConnectionStateManager> networkMonitorProvider,
      Provider<ServiceManagerDelegate> productCatalogProvider,
      Provider<ProxyServerContext> proxyConfigProvider,
      Provider<ProxyConnectionManager> proxyServerProvider,
      Provider<ConnectionContext> carrierInfoProvider,
      Provider<ServiceStateChecker> preferenceStoreProvider,
      Provider<Marker> analyticsTrackerProvider,
      Provider<ManagerHolder> usageTrackerProvider) {
    this.sharedPrefsProvider = sharedPrefsProvider;
    this.clientContextProvider = clientContextProvider;
    this.dataUsageSourceFactoryProvider = dataUsageSourceFactoryProvider;
    this.usageRecordReaderProvider = usageRecordReaderProvider;
    this.accountSettingsProvider = accountSettingsProvider;
    this.appEventLoggerProvider = appEventLoggerProvider;
    this.networkMonitorProvider = networkMonitorProvider;
    this.productCatalogProvider = productCatalogProvider;
    this.proxyConfigProvider = proxyConfigProvider;
    this.proxyServerProvider = proxyServerProvider;
    this.carrierInfoProvider = carrierInfoProvider;
    this.preferenceStoreProvider = preferenceStoreProvider;
    this.analyticsTrackerProvider = analyticsTrackerProvider;
    this.usageTrackerProvider = usageTrackerProvider;
  }

  /**
   * Only forwards to the constructor, keeping the same parameter order. Every provider has a
   * different type argument, so a swapped pair of arguments fails to compile rather than injecting
   * the wrong object.
   */
  public static MembersInjector<SecureWifiIntentService> create(
      Provider<Preferences> sharedPrefsProvider,
      Provider<NetworkProbe> clientContextProvider,
      Provider<StoreFactory> dataUsageSourceFactoryProvider,
      Provider<BillingSettings> usageRecordReaderProvider,
      Provider<AgentSettings> accountSettingsProvider,
      Provider<ProductManagerFactory> appEventLoggerProvider,
      Provider<ConnectionStateManager> networkMonitorProvider,
      Provider<ServiceManagerDelegate> productCatalogProvider,
      Provider<ProxyServerContext> proxyConfigProvider,
      Provider<ProxyConnectionManager> proxyServerProvider,
      Provider<ConnectionContext> carrierInfoProvider,
      Provider<ServiceStateChecker> preferenceStoreProvider,
      Provider<Marker> analyticsTrackerProvider,
      Provider<ManagerHolder> usageTrackerProvider) {
    return new SecureWifiIntentService_MembersInjector(sharedPrefsProvider, clientContextProvider,
        dataUsageSourceFactoryProvider, usageRecordReaderProvider, accountSettingsProvider,
        appEventLoggerProvider, networkMonitorProvider, productCatalogProvider, proxyConfigProvider,
        proxyServerProvider, carrierInfoProvider, preferenceStoreProvider, analyticsTrackerProvider,
        usageTrackerProvider);
  }

  /**
   * Each call asks every provider again, so whether the service gets a fresh or a shared object
   * depends on how each provider is bound, not on this class. Base-class fields are filled before
   * the subclass's own fields.
   */
  @Override
  public void injectMembers(SecureWifiIntentService instance) {
    BaseProductIntentService_MembersInjector.injectMoboSharedPrefs(instance, sharedPrefsProvider.get());
    BaseProductIntentService_MembersInjector.injectClientContext(instance, clientContextProvider.get());
    // This line and the next each call get() separately. licenseStore and the base-class factory
    // field therefore hold the same object only if the provider returns a shared instance.
    BaseProductIntentService_MembersInjector.injectDataUsageDataSourceFactory(instance, dataUsageSourceFactoryProvider.get());
    instance.licenseStore = dataUsageSourceFactoryProvider.get();
    instance.prefsHelper = usageRecordReaderProvider.get();
    // The AgentSettings value lands in wifiStateChecker and, on the next line, the
    // ProductManagerFactory lands in productManagerFactory.
    instance.wifiStateChecker = accountSettingsProvider.get();
    instance.productManagerFactory = appEventLoggerProvider.get();
    instance.connectionMonitor = networkMonitorProvider.get();
    instance.vpnController = productCatalogProvider.get();
    // The ProxyServerContext is stored in proxyManager and, on the next line, the
    // ProxyConnectionManager in proxyConfig, so these field names do not follow the types.
    instance.proxyManager = proxyConfigProvider.get();
    instance.proxyConfig = proxyServerProvider.get();
    instance.networkInfoProvider = carrierInfoProvider.get();
    // The ServiceStateChecker goes to serviceRunner, the Marker to eventTracker and the
    // ManagerHolder to adSupport.
    instance.serviceRunner = preferenceStoreProvider.get();
    instance.eventTracker = analyticsTrackerProvider.get();
    instance.adSupport = usageTrackerProvider.get();
  }

  /**
   * Writes licenseStore only; unlike injectMembers, it leaves the base class's data-usage factory
   * field unchanged.
   */
  public static void setDataUsageSourceFactory(SecureWifiIntentService instance,
      StoreFactory dataUsageSourceFactory) {
    instance.licenseStore = dataUsageSourceFactory;
  }

  /**
   * Writes the BillingSettings into prefsHelper.
   */
  public static void setUsageRecordReader(SecureWifiIntentService instance,
      BillingSettings usageRecordReader) {
    instance.prefsHelper = usageRecordReader;
  }

  /**
   * Writes the AgentSettings into wifiStateChecker.
   */
  public static void setAccountSettings(SecureWifiIntentService instance,
      AgentSettings accountSettings) {
    instance.wifiStateChecker = accountSettings;
  }

  public static void setAppEventLogger(SecureWifiIntentService instance,
      ProductManagerFactory appEventLogger) {
    instance.productManagerFactory = appEventLogger;
  }

  public static void setConnectionMonitor(SecureWifiIntentService instance,
      ConnectionStateManager connectionMonitor) {
    instance.connectionMonitor = connectionMonitor;
  }

  /**
   * Writes the ServiceManagerDelegate into vpnController.
   */
  public static void setProductCatalog(SecureWifiIntentService instance,
      ServiceManagerDelegate productCatalog) {
    instance.vpnController = productCatalog;
  }

  /**
   * Sets proxyManager, not proxyConfig; the field proxyConfig is set by setProxyServer below.
   */
  public static void setProxyConfig(SecureWifiIntentService instance, ProxyServerContext proxyConfig) {
    instance.proxyManager = proxyConfig;
  }

  public static void setProxyServer(SecureWifiIntentService instance,
      ProxyConnectionManager proxyServer) {
    instance.proxyConfig = proxyServer;
  }

  /**
   * Sets networkInfoProvider from the ConnectionContext.
   */
  public static void setConnectionContext(SecureWifiIntentService instance,
      ConnectionContext connectionContext) {
    instance.networkInfoProvider = connectionContext;
  }

  /**
   * Sets serviceRunner from the ServiceStateChecker.
   */
  public static void setPreferenceStore(SecureWifiIntentService instance,
      ServiceStateChecker preferenceStore) {
    instance.serviceRunner = preferenceStore;
  }

  public static void setAnalyticsTracker(SecureWifiIntentService instance, Marker analyticsTracker) {
    instance.eventTracker = analyticsTracker;
  }

  /**
   * Sets adSupport from the ManagerHolder.
   */
  public static void setUsageTracker(SecureWifiIntentService instance, ManagerHolder usageTracker) {
    instance.adSupport = usageTracker;
  }
}
