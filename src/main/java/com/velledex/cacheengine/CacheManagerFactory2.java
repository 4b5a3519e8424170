/*
 * Yields a UsageRecorder by calling the module's provideProxyStatsCollector, which takes no
 * dependencies, on every get().
 */
package com.velledex.cacheengine;

import com.velledex.cacheengine.manager.UsageRecorder;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class CacheManagerFactory2 implements Factory<UsageRecorder> {
  private final CacheEngineModule module;

  private CacheManagerFactory2(CacheEngineModule module) {
    this.module = module;
  }

  @Override
  public UsageRecorder get() {
    // A null from the module triggers NullPointerException with the message below, so callers
    // never receive null.
    return Preconditions.checkNotNull(
        module.provideProxyStatsCollector(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static CacheManagerFactory2 create(CacheEngineModule module) {
    return new CacheManagerFactory2(module);
  }
}
