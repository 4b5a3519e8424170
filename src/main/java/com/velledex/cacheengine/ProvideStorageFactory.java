/*
 * Builds the CacheStoreProvider2 through
 * CacheEngineModule.provideDomainBlacklistDataSourceFactory, resolving both providers each time
 * get is called.
 */
package com.velledex.cacheengine;

import android.content.Context;

import com.velledex.common.logging.NetworkProbe;
import com.velledex.common.cache3.CacheStoreProvider2;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Factory for CacheStoreProvider2 built from a Context and a NetworkProbe.
 */
public final class ProvideStorageFactory implements Factory {
  private final CacheEngineModule module;

  /**
   * Yields the Context, the first argument.
   */
  private final Provider<Context> contextProvider;

  /**
   * Yields the NetworkProbe, the second argument.
   */
  private final Provider<NetworkProbe> probeProvider;

  private ProvideStorageFactory(CacheEngineModule module, Provider<Context> contextProvider,
      Provider<NetworkProbe> probeProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.probeProvider = probeProvider;
  }

  /**
   * create defers all resolution; building the factory touches neither provider.
   */
  public static ProvideStorageFactory create(final CacheEngineModule module,
      final Provider<Context> contextProvider,
      final Provider<NetworkProbe> probeProvider) {
    return new ProvideStorageFactory(module, contextProvider, probeProvider);
  }

  @Override
  public final Object get() {
    // Java evaluates arguments left to right, so the Context provider is asked before the probe
    // provider.
    final CacheStoreProvider2 storeProvider = CacheEngineModule.provideDomainBlacklistDataSourceFactory(contextProvider.get(), probeProvider.get());
    // A null store fails with NullPointerException instead of being returned to injection.
    if (storeProvider == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return storeProvider;
  }
}
