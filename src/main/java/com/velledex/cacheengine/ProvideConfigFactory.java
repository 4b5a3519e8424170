/*
 * Supplies a ReportCallback from the argument-free CacheEngineModule.provideEventBus, with no
 * providers to resolve.
 */
package com.velledex.cacheengine;

import com.velledex.cache4.ReportCallback;

import dagger.internal.Factory;

public final class ProvideConfigFactory implements Factory {
  private final CacheEngineModule module;

  private ProvideConfigFactory(CacheEngineModule module) {
    this.module = module;
  }

  /**
   * create only wraps the module; no call happens until get.
   */
  public static ProvideConfigFactory create(final CacheEngineModule module) {
    return new ProvideConfigFactory(module);
  }

  @Override
  public final Object get() {
    final ReportCallback proxy = CacheEngineModule.provideEventBus();
    // Rejects a null ReportCallback with a NullPointerException so injection never receives null.
    if (proxy == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return proxy;
  }
}
