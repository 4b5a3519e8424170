/*
 * Supplies a StoreFactory built by CacheEngineModule.provideDataUsageDataSourceFactory from four
 * dependencies: a Context, a Clock, Preferences and a NetworkProbe. Each is held as a Provider and
 * resolved only when get runs, and the result is then checked for null.
 */
package com.velledex.cacheengine;

import android.content.Context;

import com.velledex.common.logging.NetworkProbe;
import com.velledex.common.cache3.StoreFactory;
import com.velledex.core.Clock;
import com.velledex.core.Preferences;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ProvideNetworkCheckerFactory implements Factory {
  private final CacheEngineModule module;

  private final Provider<Context> contextProvider;

  /**
   * Supplies the Clock, the second argument to the module method.
   */
  private final Provider<Clock> rulesProvider;

  private final Provider<Preferences> networkProvider;

  /**
   * Supplies the NetworkProbe, passed last.
   */
  private final Provider<NetworkProbe> storageProvider;

  private ProvideNetworkCheckerFactory(CacheEngineModule module, Provider<Context> contextProvider,
      Provider<Clock> rulesProvider, Provider<Preferences> networkProvider,
      Provider<NetworkProbe> storageProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.rulesProvider = rulesProvider;
    this.networkProvider = networkProvider;
    this.storageProvider = storageProvider;
  }

  public static ProvideNetworkCheckerFactory create(final CacheEngineModule module,
      final Provider<Context> contextProvider, final Provider<Clock> rulesProvider,
      final Provider<Preferences> networkProvider,
      final Provider<NetworkProbe> storageProvider) {
    return new ProvideNetworkCheckerFactory(module, contextProvider, rulesProvider, networkProvider, storageProvider);
  }

  @Override
  public final Object get() {
    // Arguments are evaluated left to right, so the Context provider is asked first and the
    // NetworkProbe provider last.
    final StoreFactory proxy = CacheEngineModule.provideDataUsageDataSourceFactory(contextProvider.get(), rulesProvider.get(), networkProvider.get(), storageProvider.get());
    // Null throws NullPointerException.
    if (proxy == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return proxy;
  }
}
