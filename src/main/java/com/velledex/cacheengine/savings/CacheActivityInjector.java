/*
 * Dagger members injector for SettingsFragment that holds thirteen providers, one for each
 * injectable field. injectMembers calls get() on every provider and writes each result into the
 * matching field. The static setters assign one field at a time without going through a provider.
 * The fields are written directly, so this class must stay in the same package as
 * SettingsFragment.
 */
package com.velledex.cacheengine.savings;

import com.velledex.cache2.ConnectionContext;
import com.velledex.cache4.BillingSettings;
import com.velledex.cache4.ReportCallback;
import com.velledex.cacheengine.manager.CacheManager;
import com.velledex.cacheengine.manager.ClientManager;
import com.velledex.cacheengine.manager.ServiceManagerDelegate;
import com.velledex.common.billing.ProductManagerFactory;
import com.velledex.common.cache3.StoreFactory;
import com.velledex.common.storage.base.StorageManager;
import com.velledex.core.Preferences;
import com.velledex.device.BlacklistStore;
import com.velledex.proxyserver.ProxyConnectionManager;
import com.velledex.proxyserver.ProxyRequestListener;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class CacheActivityInjector
  implements MembersInjector
{
  /**
   * Each provider is kept and called again on every injectMembers call; whether that yields a new
   * instance depends on the provider's own scope.
   */
  private Provider<ProxyRequestListener> proxyServerProvider;
  private Provider<ConnectionContext> configProvider;
  private Provider<Preferences> settingsProvider;
  private Provider<ClientManager> cacheManagerProvider;
  private Provider<StoreFactory> dataStoreProvider;
  private Provider<BillingSettings> networkStateProvider;
  private Provider<ReportCallback> accountStateProvider;
  private Provider<BlacklistStore> savingsSourceProvider;
  private Provider<ProductManagerFactory> analyticsProvider;
  private Provider<ServiceManagerDelegate> remoteLoggerProvider;
  private Provider<StorageManager> preferencesProvider;
  private Provider<ProxyConnectionManager> serverControlProvider;
  private Provider<CacheManager> cacheCallbackProvider;

  /**
   * Stores the providers as given; nothing is resolved until injectMembers runs.
   */
  public CacheActivityInjector(
      Provider<ProxyRequestListener> proxyServerProvider,
      Provider<ConnectionContext> configProvider,
      Provider<Preferences> settingsProvider,
      Provider<ClientManager> cacheManagerProvider,
      Provider<StoreFactory> dataStoreProvider,
      Provider<BillingSettings> networkStateProvider,
      Provider<ReportCallback> accountStateProvider,
      Provider<BlacklistStore> savingsSourceProvider,
      Provider<ProductManagerFactory> analyticsProvider,
      Provider<ServiceManagerDelegate> remoteLoggerProvider,
      Provider<StorageManager> preferencesProvider,
      Provider<ProxyConnectionManager> serverControlProvider,
      Provider<CacheManager> cacheCallbackProvider)
  {
    this.proxyServerProvider = proxyServerProvider;
    this.configProvider = configProvider;
    this.settingsProvider = settingsProvider;
    this.cacheManagerProvider = cacheManagerProvider;
    this.dataStoreProvider = dataStoreProvider;
    this.networkStateProvider = networkStateProvider;
    this.accountStateProvider = accountStateProvider;
    this.savingsSourceProvider = savingsSourceProvider;
    this.analyticsProvider = analyticsProvider;
    this.remoteLoggerProvider = remoteLoggerProvider;
    this.preferencesProvider = preferencesProvider;
    this.serverControlProvider = serverControlProvider;
    this.cacheCallbackProvider = cacheCallbackProvider;
  }

  /**
   * Static factory with the same parameter order as the constructor.
   */
  public static MembersInjector create(
      Provider<ProxyRequestListener> proxyServerProvider,
      Provider<ConnectionContext> configProvider,
      Provider<Preferences> settingsProvider,
      Provider<ClientManager> cacheManagerProvider,
      Provider<StoreFactory> dataStoreProvider,
      Provider<BillingSettings> networkStateProvider,
      Provider<ReportCallback> accountStateProvider,
      Provider<BlacklistStore> savingsSourceProvider,
      Provider<ProductManagerFactory> analyticsProvider,
      Provider<ServiceManagerDelegate> remoteLoggerProvider,
      Provider<StorageManager> preferencesProvider,
      Provider<ProxyConnectionManager> serverControlProvider,
      Provider<CacheManager> cacheCallbackProvider)
  {
    return new CacheActivityInjector(proxyServerProvider, configProvider, settingsProvider,
        cacheManagerProvider, dataStoreProvider, networkStateProvider, accountStateProvider,
        savingsSourceProvider, analyticsProvider, remoteLoggerProvider, preferencesProvider,
        serverControlProvider, cacheCallbackProvider);
  }
  
  /**
   * Each static setter writes one field of the given fragment directly. The setter names do not
   * always match the field names, so check the body before using one.
   */
  public static void setNetworkState(SettingsFragment fragment, ProxyRequestListener proxyListener)
  {
    fragment.proxyManager = proxyListener;
  }
  
  public static void setConfig(SettingsFragment fragment, ConnectionContext config)
  {
    fragment.preferenceHelper = config;
  }
  
  public static void setSettings(SettingsFragment fragment, Preferences preferences)
  {
    fragment.settings = preferences;
  }
  
  public static void setCacheManager(SettingsFragment fragment, ClientManager clientManager)
  {
    fragment.reporter = clientManager;
  }
  
  public static void setDataStore(SettingsFragment fragment, StoreFactory storeFactory)
  {
    fragment.mmcClient = storeFactory;
  }
  
  public static void setBillingSettings(SettingsFragment fragment, BillingSettings billingSettings)
  {
    fragment.networkState = billingSettings;
  }
  
  public static void setAccountState(SettingsFragment fragment, ReportCallback reportCallback)
  {
    fragment.receiverRegistry = reportCallback;
  }
  
  public static void setSavingsSource(SettingsFragment fragment, BlacklistStore blacklistStore)
  {
    fragment.blockedSites = blacklistStore;
  }
  
  public static void setAnalytics(SettingsFragment fragment, ProductManagerFactory productManagerFactory)
  {
    fragment.dataStore = productManagerFactory;
  }
  
  public static void setRemoteLogger(SettingsFragment fragment, ServiceManagerDelegate serviceManagerDelegate)
  {
    fragment.serviceState = serviceManagerDelegate;
  }
  
  public static void setPreferences(SettingsFragment fragment, StorageManager storageManager)
  {
    fragment.preferencesHolder = storageManager;
  }
  
  public static void setServerControl(SettingsFragment fragment, ProxyConnectionManager proxyConnectionManager)
  {
    fragment.proxyController = proxyConnectionManager;
  }
  
  public static void setCacheCallback(SettingsFragment fragment, CacheManager cacheManager)
  {
    fragment.cacheManager = cacheManager;
  }
  
  /**
   * Fills every injected field in one pass. It must run before the fragment uses any of them.
   */
  @Override
  public final void injectMembers(Object instance)
  {
    // Throws ClassCastException if anything other than a SettingsFragment is passed.
    SettingsFragment fragment = (SettingsFragment)instance;
    // Each get() call may create or look up a dependency, and the results are assigned in the
    // order the fields are listed.
    fragment.proxyManager = this.proxyServerProvider.get();
    fragment.preferenceHelper = this.configProvider.get();
    fragment.settings = this.settingsProvider.get();
    fragment.reporter = this.cacheManagerProvider.get();
    fragment.mmcClient = this.dataStoreProvider.get();
    fragment.networkState = this.networkStateProvider.get();
    fragment.receiverRegistry = this.accountStateProvider.get();
    fragment.blockedSites = this.savingsSourceProvider.get();
    fragment.dataStore = this.analyticsProvider.get();
    fragment.serviceState = this.remoteLoggerProvider.get();
    fragment.preferencesHolder = this.preferencesProvider.get();
    fragment.proxyController = this.serverControlProvider.get();
    fragment.cacheManager = this.cacheCallbackProvider.get();
  }
}
