/*
 * Assembles a ProxyServerContext by passing twenty-three dependencies, from Context through
 * ReportCallback, to the module's provideProxyPlatformAPI. create captures the module and one
 * provider per dependency, and get() resolves every provider in declaration order and rejects a
 * null result. Field names do not always match the types they hold, so go by each field's declared
 * type to see which module parameter it feeds. Nothing is cached here, so each get() repeats all
 * twenty-three resolutions.
 */
package com.velledex.cacheengine;

import android.content.Context;

import com.velledex.cache.NetworkRestrictor;
import com.velledex.cache2.ConnectionContext;
import com.velledex.cache2.ConnectionStateManager;
import com.velledex.cache4.AgentSettings;
import com.velledex.cache4.BillingSettings;
import com.velledex.cache4.CacheUsageStore;
import com.velledex.cache4.ConnectionSpeedTracker;
import com.velledex.cache4.ReportCallback;
import com.velledex.cache4.ServerQuotaOperations;
import com.velledex.cacheengine.manager.ClientManager;
import com.velledex.cacheengine.manager.MmcReporter;
import com.velledex.cacheengine.manager.ServiceManagerDelegate;
import com.velledex.cacheengine.manager.TrafficStateListener;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.common.cache3.StoreFactory;
import com.velledex.core.NetworkCallbacks;
import com.velledex.core.Preferences;
import com.velledex.q.transfer.EntryReader;
import com.velledex.proxyserver.ProxyAccessTestThread;
import com.velledex.proxyserver.ProxyRequestListener;
import com.velledex.proxyserver.ProxyServerContext;
import com.velledex.proxyserver.ProxyTestCallback;
import com.velledex.proxyserver.ProxyTestState;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ProxyServerFactory2 implements Factory<ProxyServerContext> {
  private final CacheEngineModule module;

  /**
   * Argument 1 to provideProxyPlatformAPI, the Android Context.
   */
  private final Provider<Context> contextProvider;

  /**
   * Argument 2, holding a ClientManager.
   */
  private final Provider<ClientManager> cacheManagerProvider;

  /**
   * Argument 3, holding a ConnectionContext.
   */
  private final Provider<ConnectionContext> configSourceProvider;

  /**
   * Argument 4, holding the DataCompressionProxyManager.
   */
  private final Provider<DataCompressionProxyManager> proxyManagerProvider;

  /**
   * Argument 5, holding a ConnectionStateManager.
   */
  private final Provider<ConnectionStateManager> storageProvider;

  /**
   * Argument 6, holding a CacheUsageStore.
   */
  private final Provider<CacheUsageStore> networkConfigProvider;

  /**
   * Argument 7, holding a ConnectionSpeedTracker.
   */
  private final Provider<ConnectionSpeedTracker> appInfoProvider;

  /**
   * Argument 8, holding a ProxyRequestListener.
   */
  private final Provider<ProxyRequestListener> proxySettingsProvider;

  /**
   * Argument 9, a TrafficStateListener, the same type CacheBucketsFactory supplies.
   */
  private final Provider<TrafficStateListener> cacheBucketsProvider;

  /**
   * Argument 10, holding a ServiceManagerDelegate.
   */
  private final Provider<ServiceManagerDelegate> cacheTasksProvider;

  /**
   * Argument 11, the Preferences.
   */
  private final Provider<Preferences> prefsProvider;

  /**
   * Argument 12, a StoreFactory, the type NetworkPolicyFactory and SettingsManagerFactory also
   * consume.
   */
  private final Provider<StoreFactory> connectionInfoProvider;

  /**
   * Argument 13, holding a ProxyAccessTestThread.
   */
  private final Provider<ProxyAccessTestThread> serverHandlerProvider;

  /**
   * Argument 14, holding an MmcReporter.
   */
  private final Provider<MmcReporter> cacheStoreProvider;

  /**
   * Argument 15, holding a ProxyTestState.
   */
  private final Provider<ProxyTestState> proxyConfigProvider;

  /**
   * Argument 16, holding a ProxyTestCallback.
   */
  private final Provider<ProxyTestCallback> proxyRouterProvider;

  /**
   * Argument 17, holding BillingSettings.
   */
  private final Provider<BillingSettings> networkStateProvider;

  /**
   * Argument 18, holding NetworkCallbacks.
   */
  private final Provider<NetworkCallbacks> pathProvider;

  /**
   * Argument 19, a NetworkRestrictor, the type RestrictNetworkManagerFactory supplies.
   */
  private final Provider<NetworkRestrictor> restrictorProvider;

  /**
   * Argument 20, a ServerQuotaOperations, the type NetworkPolicyFactory supplies.
   */
  private final Provider<ServerQuotaOperations> netPolicyProvider;

  /**
   * Argument 21, holding an EntryReader.
   */
  private final Provider<EntryReader> dirEntryProvider;

  /**
   * Argument 22, AgentSettings, the type NetworkConfigFactory supplies.
   */
  private final Provider<AgentSettings> netSettingsProvider;

  /**
   * Argument 23, a ReportCallback, also consumed by RestrictNetworkManagerFactory.
   */
  private final Provider<ReportCallback> netListenerProvider;

  /**
   * Private; create is the only way in and forwards all twenty-three providers in this same order,
   * so adding a dependency means changing the fields, this constructor, create and get together.
   */
  private ProxyServerFactory2(CacheEngineModule module, Provider<Context> contextProvider,
      Provider<ClientManager> cacheManagerProvider,
      Provider<ConnectionContext> configSourceProvider,
      Provider<DataCompressionProxyManager> proxyManagerProvider,
      Provider<ConnectionStateManager> storageProvider,
      Provider<CacheUsageStore> networkConfigProvider,
      Provider<ConnectionSpeedTracker> appInfoProvider,
      Provider<ProxyRequestListener> proxySettingsProvider,
      Provider<TrafficStateListener> cacheBucketsProvider,
      Provider<ServiceManagerDelegate> cacheTasksProvider, Provider<Preferences> prefsProvider,
      Provider<StoreFactory> connectionInfoProvider,
      Provider<ProxyAccessTestThread> serverHandlerProvider,
      Provider<MmcReporter> cacheStoreProvider, Provider<ProxyTestState> proxyConfigProvider,
      Provider<ProxyTestCallback> proxyRouterProvider,
      Provider<BillingSettings> networkStateProvider, Provider<NetworkCallbacks> pathProvider,
      Provider<NetworkRestrictor> restrictorProvider,
      Provider<ServerQuotaOperations> netPolicyProvider, Provider<EntryReader> dirEntryProvider,
      Provider<AgentSettings> netSettingsProvider,
      Provider<ReportCallback> netListenerProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.cacheManagerProvider = cacheManagerProvider;
    this.configSourceProvider = configSourceProvider;
    this.proxyManagerProvider = proxyManagerProvider;
    this.storageProvider = storageProvider;
    this.networkConfigProvider = networkConfigProvider;
    this.appInfoProvider = appInfoProvider;
    this.proxySettingsProvider = proxySettingsProvider;
    this.cacheBucketsProvider = cacheBucketsProvider;
    this.cacheTasksProvider = cacheTasksProvider;
    this.prefsProvider = prefsProvider;
    this.connectionInfoProvider = connectionInfoProvider;
    this.serverHandlerProvider = serverHandlerProvider;
    this.cacheStoreProvider = cacheStoreProvider;
    this.proxyConfigProvider = proxyConfigProvider;
    this.proxyRouterProvider = proxyRouterProvider;
    this.networkStateProvider = networkStateProvider;
    this.pathProvider = pathProvider;
    this.restrictorProvider = restrictorProvider;
    this.netPolicyProvider = netPolicyProvider;
    this.dirEntryProvider = dirEntryProvider;
    this.netSettingsProvider = netSettingsProvider;
    this.netListenerProvider = netListenerProvider;
  }

  @Override
  public ProxyServerContext get() {
    // Every provider is resolved before the module runs, in the order listed, so a failure in any
    // one aborts construction without calling provideProxyPlatformAPI; a null result throws
    // NullPointerException with the message below.
    return Preconditions.checkNotNull(
        module.provideProxyPlatformAPI(
            contextProvider.get(),
            cacheManagerProvider.get(),
            configSourceProvider.get(),
            proxyManagerProvider.get(),
            storageProvider.get(),
            networkConfigProvider.get(),
            appInfoProvider.get(),
            proxySettingsProvider.get(),
            cacheBucketsProvider.get(),
            cacheTasksProvider.get(),
            prefsProvider.get(),
            connectionInfoProvider.get(),
            serverHandlerProvider.get(),
            cacheStoreProvider.get(),
            proxyConfigProvider.get(),
            proxyRouterProvider.get(),
            networkStateProvider.get(),
            pathProvider.get(),
            restrictorProvider.get(),
            netPolicyProvider.get(),
            dirEntryProvider.get(),
            netSettingsProvider.get(),
            netListenerProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Stores the providers only; nothing is resolved until get().
   */
  public static ProxyServerFactory2 create(CacheEngineModule module,
      Provider<Context> contextProvider,
      Provider<ClientManager> cacheManagerProvider,
      Provider<ConnectionContext> configSourceProvider,
      Provider<DataCompressionProxyManager> proxyManagerProvider,
      Provider<ConnectionStateManager> storageProvider,
      Provider<CacheUsageStore> networkConfigProvider,
      Provider<ConnectionSpeedTracker> appInfoProvider,
      Provider<ProxyRequestListener> proxySettingsProvider,
      Provider<TrafficStateListener> cacheBucketsProvider,
      Provider<ServiceManagerDelegate> cacheTasksProvider, Provider<Preferences> prefsProvider,
      Provider<StoreFactory> connectionInfoProvider,
      Provider<ProxyAccessTestThread> serverHandlerProvider,
      Provider<MmcReporter> cacheStoreProvider, Provider<ProxyTestState> proxyConfigProvider,
      Provider<ProxyTestCallback> proxyRouterProvider,
      Provider<BillingSettings> networkStateProvider, Provider<NetworkCallbacks> pathProvider,
      Provider<NetworkRestrictor> restrictorProvider,
      Provider<ServerQuotaOperations> netPolicyProvider, Provider<EntryReader> dirEntryProvider,
      Provider<AgentSettings> netSettingsProvider,
      Provider<ReportCallback> netListenerProvider) {
    return new ProxyServerFactory2(module, contextProvider, cacheManagerProvider, configSourceProvider, proxyManagerProvider, storageProvider, networkConfigProvider, appInfoProvider, proxySettingsProvider, cacheBucketsProvider, cacheTasksProvider, prefsProvider, connectionInfoProvider, serverHandlerProvider, cacheStoreProvider, proxyConfigProvider, proxyRouterProvider, networkStateProvider, pathProvider, restrictorProvider, netPolicyProvider, dirEntryProvider, netSettingsProvider, netListenerProvider);
  }
}
