/*
 * Supplies a ConnectionSpeedTracker by handing the CacheUsageStore from its provider to
 * CacheEngineModule.provideConnectionClassManagerAPI. The result is returned as Object through the
 * raw Factory interface.
 */
package com.velledex.cacheengine;

import com.velledex.cache4.CacheUsageStore;
import com.velledex.cache4.ConnectionSpeedTracker;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ProvideCacheFactory implements Factory {
  private final CacheEngineModule module;

  private final Provider<CacheUsageStore> provider;

  private ProvideCacheFactory(CacheEngineModule module, Provider<CacheUsageStore> provider) {
    this.module = module;
    this.provider = provider;
  }

  public static ProvideCacheFactory create(final CacheEngineModule module,
      final Provider<CacheUsageStore> provider) {
    return new ProvideCacheFactory(module, provider);
  }

  @Override
  public final Object get() {
    // There is one provider lookup per get call.
    final ConnectionSpeedTracker proxy = CacheEngineModule.provideConnectionClassManagerAPI(provider.get());
    // Null is turned into a NullPointerException with a fixed message instead of being returned.
    if (proxy == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return proxy;
  }
}
