/*
 * Supplies the DataCompressionProxyManager from the no-argument
 * CacheEngineModule.provideDataCompressionProxyManager, so it has no dependencies beyond the
 * module it is built with.
 */
package com.velledex.cacheengine;

import com.velledex.common.config.DataCompressionProxyManager;

import dagger.internal.Factory;

public final class ProvideCompressionProxyManagerFactory implements Factory {
  private final CacheEngineModule module;

  private ProvideCompressionProxyManagerFactory(CacheEngineModule module) {
    this.module = module;
  }

  public static ProvideCompressionProxyManagerFactory create(final CacheEngineModule module) {
    return new ProvideCompressionProxyManagerFactory(module);
  }

  @Override
  public final Object get() {
    // This is called afresh on every get; the module method decides whether the same manager comes
    // back each time.
    final DataCompressionProxyManager proxy = CacheEngineModule.provideDataCompressionProxyManager();
    if (proxy == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return proxy;
  }
}
