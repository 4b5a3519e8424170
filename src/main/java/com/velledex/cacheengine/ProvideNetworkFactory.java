/*
 * Supplies a BlacklistStore by passing a CacheStoreProvider2 and Preferences, each taken from its
 * provider at get time, to CacheEngineModule.provideDomainBlacklist.
 */
package com.velledex.cacheengine;

import com.velledex.device.BlacklistStore;
import com.velledex.common.cache3.CacheStoreProvider2;
import com.velledex.core.Preferences;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ProvideNetworkFactory implements Factory {
  private final CacheEngineModule module;

  /**
   * Supplies the CacheStoreProvider2, passed first to the module method.
   */
  private final Provider<CacheStoreProvider2> storageProvider;

  /**
   * Supplies the Preferences, passed second.
   */
  private final Provider<Preferences> networkProvider;

  private ProvideNetworkFactory(CacheEngineModule module,
      Provider<CacheStoreProvider2> storageProvider, Provider<Preferences> networkProvider) {
    this.module = module;
    this.storageProvider = storageProvider;
    this.networkProvider = networkProvider;
  }

  public static ProvideNetworkFactory create(final CacheEngineModule module,
      final Provider<CacheStoreProvider2> storageProvider,
      final Provider<Preferences> networkProvider) {
    return new ProvideNetworkFactory(module, storageProvider, networkProvider);
  }

  @Override
  public final Object get() {
    // Both providers are asked on every get, storage before preferences, since Java evaluates
    // arguments left to right.
    final BlacklistStore proxy = CacheEngineModule.provideDomainBlacklist(storageProvider.get(), networkProvider.get());
    // A null store throws rather than being returned.
    if (proxy == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return proxy;
  }
}
