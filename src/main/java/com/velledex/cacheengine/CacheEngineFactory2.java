/*
 * Builds a TrafficListenerFactory by passing seven dependencies (database, account store, event
 * notifier, store service, cache store, client manager and network probe) to the module's
 * provideResponseEventHandlerFactory. The static create method captures the module and one
 * provider per dependency, and get() then resolves every provider and invokes the module. Nothing
 * is cached here, so each get() repeats the whole resolution.
 */
package com.velledex.cacheengine;

import com.velledex.cacheengine.manager.ClientManager;
import com.velledex.cacheengine.manager.Database;
import com.velledex.cacheengine.manager.TrafficListenerFactory;
import com.velledex.cacheengine.manager.blocktraffic.AccountStore;
import com.velledex.cacheengine.manager.blocktraffic.CacheEventNotifier;
import com.velledex.cacheengine.manager.blocktraffic.CacheStore;
import com.velledex.cacheengine.manager.blocktraffic.StoreService;
import com.velledex.common.logging.NetworkProbe;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class CacheEngineFactory2 implements Factory<TrafficListenerFactory> {
  private final CacheEngineModule module;

  private final Provider<Database> databaseProvider;

  private final Provider<AccountStore> accountStoreProvider;

  private final Provider<CacheEventNotifier> cacheEventNotifierProvider;

  private final Provider<StoreService> storeServiceProvider;

  private final Provider<CacheStore> cacheStoreProvider;

  private final Provider<ClientManager> clientManagerProvider;

  private final Provider<NetworkProbe> networkProbeProvider;

  /**
   * Private, so instances come only through create, which forwards its arguments here unchanged.
   */
  private CacheEngineFactory2(CacheEngineModule module, Provider<Database> databaseProvider,
      Provider<AccountStore> accountStoreProvider,
      Provider<CacheEventNotifier> cacheEventNotifierProvider,
      Provider<StoreService> storeServiceProvider, Provider<CacheStore> cacheStoreProvider,
      Provider<ClientManager> clientManagerProvider,
      Provider<NetworkProbe> networkProbeProvider) {
    this.module = module;
    this.databaseProvider = databaseProvider;
    this.accountStoreProvider = accountStoreProvider;
    this.cacheEventNotifierProvider = cacheEventNotifierProvider;
    this.storeServiceProvider = storeServiceProvider;
    this.cacheStoreProvider = cacheStoreProvider;
    this.clientManagerProvider = clientManagerProvider;
    this.networkProbeProvider = networkProbeProvider;
  }

  @Override
  public TrafficListenerFactory get() {
    // Providers are resolved left to right in argument order, so any side effects of resolving one
    // dependency happen before the next; a null return from the module makes checkNotNull throw
    // NullPointerException instead of passing null to consumers.
    return Preconditions.checkNotNull(
        module.provideResponseEventHandlerFactory(
            databaseProvider.get(),
            accountStoreProvider.get(),
            cacheEventNotifierProvider.get(),
            storeServiceProvider.get(),
            cacheStoreProvider.get(),
            clientManagerProvider.get(),
            networkProbeProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static entry point in place of the private constructor; it stores the providers without
   * calling them, so no dependency is resolved until get().
   */
  public static CacheEngineFactory2 create(CacheEngineModule module,
      Provider<Database> databaseProvider, Provider<AccountStore> accountStoreProvider,
      Provider<CacheEventNotifier> cacheEventNotifierProvider,
      Provider<StoreService> storeServiceProvider, Provider<CacheStore> cacheStoreProvider,
      Provider<ClientManager> clientManagerProvider,
      Provider<NetworkProbe> networkProbeProvider) {
    return new CacheEngineFactory2(module, databaseProvider, accountStoreProvider, cacheEventNotifierProvider, storeServiceProvider, cacheStoreProvider, clientManagerProvider, networkProbeProvider);
  }
}
