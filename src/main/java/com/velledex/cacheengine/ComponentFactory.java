/*
 * Supplies new CacheEngineComponentImpl instances through Dagger's Factory interface, typed as
 * Object. create() captures thirty-one providers, one per constructor argument. Each get() call
 * pulls one value from every provider, in the order the fields are declared, and passes them by
 * position into a freshly built component. Nothing is cached here, so two get() calls give two
 * separate components. Whether those components share dependencies depends only on what each
 * provider returns.
 */
package com.velledex.cacheengine;

import android.content.Context;

import com.velledex.cache4.BillingSettings;
import com.velledex.cache4.CacheAllocator;
import com.velledex.cache4.ReportCallback;
import com.velledex.cache4.ReportFileSource;
import com.velledex.cache4.ServerQuotaOperations;
import com.velledex.device.BlacklistStore;
import com.velledex.device.Synchronizer;
import com.velledex.mmcclient.ConnectionState;
import com.velledex.mmcclient.LogPostScheduler;
import com.velledex.mmcclient.ManagementConsoleClient;
import com.velledex.mmcclient.ObjectSerializer;
import com.velledex.mmcclient.TimeSource;
import com.velledex.cacheengine.manager.AgentHost;
import com.velledex.cacheengine.manager.CacheFront;
import com.velledex.cacheengine.manager.CacheManager;
import com.velledex.cacheengine.manager.ServiceManagerDelegate;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.common.storage.base.StorageManager;
import com.velledex.common.cache3.CacheStoreProvider2;
import com.velledex.common.cache3.SqlStoreProvider;
import com.velledex.common.cache3.StoreFactory;
import com.velledex.cache2.ConnectionContext;
import com.velledex.cache2.ConnectionStateManager;
import com.velledex.f.mitm.MitmDetector;
import com.velledex.core.NetworkCallbacks;
import com.velledex.core.Preferences;
import com.velledex.core.TrialManager;
import com.velledex.json.JsonParser2;
import com.velledex.proxyserver.ProxyTestCallback;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * The class is declared as Factory<Object> rather than with the concrete component type, so any
 * caller of get() must cast the result to the type it needs.
 */
public final class ComponentFactory implements Factory<Object> {
  /**
   * Each provider field feeds the constructor argument at the same position in get(). The fields
   * are final and set once, so one factory always reads from the same providers.
   */
  private final Provider<Context> contextProvider; 
  private final Provider<ConnectionContext> cacheFrontProvider;

  private final Provider<ConnectionState> settingsProvider;
  private final Provider<NetworkProbe> appConfigProvider;
  private final Provider<Preferences> accountProvider;
  private final Provider<AgentHost> managerProvider;
  private final Provider<StorageManager> deviceProvider;
  private final Provider<BillingSettings> preferencesProvider;
  private final Provider<StoreFactory> connectionProvider;
  private final Provider<SqlStoreProvider> dataProvider;
  private final Provider<ProxyTestCallback> proxyProvider;
  private final Provider<ConnectionStateManager> wifiProvider;
  private final Provider<BlacklistStore> networkProvider;
  private final Provider<CacheStoreProvider2> dnsProvider;
  private final Provider<ReportCallback> serviceProvider;
  private final Provider<CacheFront> bandwidthProvider;
  private final Provider<Synchronizer> clockProvider;
  private final Provider<JsonParser2> loggerProvider;
  private final Provider<NetworkCallbacks> accountManagerProvider;
  private final Provider<ServerQuotaOperations> vpnProvider;
  private final Provider<ManagementConsoleClient> sessionProvider;
  private final Provider<LogPostScheduler> statusProvider;
  private final Provider<TimeSource> alertProvider;
  private final Provider<CacheManager> policyProvider;
  private final Provider<MitmDetector> rulesProvider;
  private final Provider<CacheAllocator> eventProvider;
  private final Provider<ObjectSerializer> prefsProvider;
  private final Provider<ReportFileSource> authProvider;
  /**
   * NetworkSettingsManager is not imported, so it resolves to a type in this same package.
   */
  private final Provider<NetworkSettingsManager> proxyConfigProvider;
  private final Provider<TrialManager> premiumProvider;
  /**
   * This is the last field and the last constructor argument. A dependency appended after it must
   * also be appended in the constructor, in create() and in get(), at the same position.
   */
  private final Provider<ServiceManagerDelegate> cacheManagerProvider;

  /**
   * The constructor is private, so instances come only from create(). It stores the providers
   * without calling any of them, so no dependency is resolved until get() runs.
   */
  private ComponentFactory(Provider<Context> contextProvider,
      Provider<ConnectionContext> cacheFrontProvider,
      Provider<ConnectionState> settingsProvider,
      Provider<NetworkProbe> appConfigProvider,
      Provider<Preferences> accountProvider,
      Provider<AgentHost> managerProvider,
      Provider<StorageManager> deviceProvider,
      Provider<BillingSettings> preferencesProvider,
      Provider<StoreFactory> connectionProvider,
      Provider<SqlStoreProvider> dataProvider,
      Provider<ProxyTestCallback> proxyProvider,
      Provider<ConnectionStateManager> wifiProvider,
      Provider<BlacklistStore> networkProvider,
      Provider<CacheStoreProvider2> dnsProvider,
      Provider<ReportCallback> serviceProvider,
      Provider<CacheFront> bandwidthProvider,
      Provider<Synchronizer> clockProvider,
      Provider<JsonParser2> loggerProvider,
      Provider<NetworkCallbacks> accountManagerProvider,
      Provider<ServerQuotaOperations> vpnProvider,
      Provider<ManagementConsoleClient> sessionProvider,
      Provider<LogPostScheduler> statusProvider,
      Provider<TimeSource> alertProvider,
      Provider<CacheManager> policyProvider,
      Provider<MitmDetector> rulesProvider,
      Provider<CacheAllocator> eventProvider,
      Provider<ObjectSerializer> prefsProvider,
      Provider<ReportFileSource> authProvider,
      Provider<NetworkSettingsManager> proxyConfigProvider,
      Provider<TrialManager> premiumProvider,
      Provider<ServiceManagerDelegate> cacheManagerProvider) { 
    // No null checks are made. A null provider is noticed only when get() dereferences it, which
    // throws a NullPointerException at that point.
    this.contextProvider = contextProvider;
    this.cacheFrontProvider = cacheFrontProvider;
    this.settingsProvider = settingsProvider;
    this.appConfigProvider = appConfigProvider;
    this.accountProvider = accountProvider;
    this.managerProvider = managerProvider;
    this.deviceProvider = deviceProvider;
    this.preferencesProvider = preferencesProvider;
    this.connectionProvider = connectionProvider;
    this.dataProvider = dataProvider;
    this.proxyProvider = proxyProvider;
    this.wifiProvider = wifiProvider;
    this.networkProvider = networkProvider;
    this.dnsProvider = dnsProvider;
    this.serviceProvider = serviceProvider;
    this.bandwidthProvider = bandwidthProvider;
    this.clockProvider = clockProvider;
    this.loggerProvider = loggerProvider;
    this.accountManagerProvider = accountManagerProvider;
    this.vpnProvider = vpnProvider;
    this.sessionProvider = sessionProvider;
    this.statusProvider = statusProvider;
    this.alertProvider = alertProvider;
    this.policyProvider = policyProvider;
    this.rulesProvider = rulesProvider;
    this.eventProvider = eventProvider;
    this.prefsProvider = prefsProvider;
    this.authProvider = authProvider;
    this.proxyConfigProvider = proxyConfigProvider;
    this.premiumProvider = premiumProvider;
    // Once the last assignment runs every field is set, and because the fields are final the
    // wiring cannot change after create() returns.
    this.cacheManagerProvider = cacheManagerProvider;
  }

  /**
   * Calls get() on each provider exactly once, left to right in argument order, as Java guarantees
   * for argument evaluation. If a provider throws, the later providers are not called and no
   * component is built. Every successful call allocates a new component, so a caller that needs
   * one shared instance must keep the first result.
   */
  @Override public Object get() { 
    // Values are passed by position, so the order of these calls must keep matching the
    // CacheEngineComponentImpl constructor's parameter list. Adding a dependency means adding a
    // field, a parameter to both the constructor and create(), and an argument here, all at the
    // same position.
    return new CacheEngineComponentImpl(contextProvider.get(), 
        cacheFrontProvider.get(), 
        
        settingsProvider.get(), 
        appConfigProvider.get(), 
        accountProvider.get(), 
        managerProvider.get(), 
        deviceProvider.get(), 
        preferencesProvider.get(), 
        connectionProvider.get(), 
        dataProvider.get(), 
        proxyProvider.get(), 
        wifiProvider.get(), 
        networkProvider.get(), 
        dnsProvider.get(), 
        serviceProvider.get(), 
        bandwidthProvider.get(), 
        clockProvider.get(), 
        loggerProvider.get(), 
        accountManagerProvider.get(), 
        vpnProvider.get(), 
        sessionProvider.get(), 
        statusProvider.get(), 
        alertProvider.get(), 
        policyProvider.get(), 
        rulesProvider.get(), 
        eventProvider.get(), 
        prefsProvider.get(), 
        authProvider.get(), 
        proxyConfigProvider.get(), 
        premiumProvider.get(), 
        cacheManagerProvider.get());
  }

  /**
   * This is the static entry point for building the factory. Its parameter list mirrors the
   * private constructor one for one, and these same providers are the ones later read by get().
   */
  public static ComponentFactory create(Provider<Context> contextProvider,
      Provider<ConnectionContext> cacheFrontProvider,
      Provider<ConnectionState> settingsProvider,
      Provider<NetworkProbe> appConfigProvider,
      Provider<Preferences> accountProvider,
      Provider<AgentHost> managerProvider,
      Provider<StorageManager> deviceProvider,
      Provider<BillingSettings> preferencesProvider,
      Provider<StoreFactory> connectionProvider,
      Provider<SqlStoreProvider> dataProvider,
      Provider<ProxyTestCallback> proxyProvider,
      Provider<ConnectionStateManager> wifiProvider,
      Provider<BlacklistStore> networkProvider,
      Provider<CacheStoreProvider2> dnsProvider,
      Provider<ReportCallback> serviceProvider,
      Provider<CacheFront> bandwidthProvider,
      Provider<Synchronizer> clockProvider,
      Provider<JsonParser2> loggerProvider,
      Provider<NetworkCallbacks> accountManagerProvider,
      Provider<ServerQuotaOperations> vpnProvider,
      Provider<ManagementConsoleClient> sessionProvider,
      Provider<LogPostScheduler> statusProvider,
      Provider<TimeSource> alertProvider,
      Provider<CacheManager> policyProvider,
      Provider<MitmDetector> rulesProvider,
      Provider<CacheAllocator> eventProvider,
      Provider<ObjectSerializer> prefsProvider,
      Provider<ReportFileSource> authProvider,
      Provider<NetworkSettingsManager> proxyConfigProvider,
      Provider<TrialManager> premiumProvider,
      Provider<ServiceManagerDelegate> cacheManagerProvider) { 
    // Passes the providers straight through in the same order. Swapping two providers whose types
    // are compatible would quietly wire the wrong dependency into the component.
    return new ComponentFactory(contextProvider,
        cacheFrontProvider,
         
        settingsProvider,
        appConfigProvider,
        accountProvider,
        managerProvider,
        deviceProvider,
        preferencesProvider,
        connectionProvider,
        dataProvider,
        proxyProvider,
        wifiProvider,
        networkProvider,
        dnsProvider,
        serviceProvider,
        bandwidthProvider,
        clockProvider,
        loggerProvider,
        accountManagerProvider,
        vpnProvider,
        sessionProvider,
        statusProvider,
        alertProvider,
        policyProvider,
        rulesProvider,
        eventProvider,
        prefsProvider,
        authProvider,
        proxyConfigProvider,
        premiumProvider,
        cacheManagerProvider);
  }
}
