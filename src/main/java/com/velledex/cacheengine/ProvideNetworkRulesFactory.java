/*
 * Supplies a Synchronizer by handing the BlacklistUpdater from its provider to
 * CacheEngineModule.provideDomainBlacklistUpdater.
 */
package com.velledex.cacheengine;

import com.velledex.device.Synchronizer;
import com.velledex.f.blacklist.BlacklistUpdater;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ProvideNetworkRulesFactory implements Factory {
  private final CacheEngineModule module;

  /**
   * This is the source of the BlacklistUpdater, resolved per get call rather than at construction.
   */
  private final Provider<BlacklistUpdater> provider;

  private ProvideNetworkRulesFactory(CacheEngineModule module,
      Provider<BlacklistUpdater> provider) {
    this.module = module;
    this.provider = provider;
  }

  /**
   * create is the static entry point, as the constructor is private.
   */
  public static ProvideNetworkRulesFactory create(final CacheEngineModule module,
      final Provider<BlacklistUpdater> provider) {
    return new ProvideNetworkRulesFactory(module, provider);
  }

  @Override
  public final Object get() {
    final Synchronizer proxy = CacheEngineModule.provideDomainBlacklistUpdater(provider.get());
    // A null Synchronizer becomes a NullPointerException with a fixed message.
    if (proxy == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return proxy;
  }
}
