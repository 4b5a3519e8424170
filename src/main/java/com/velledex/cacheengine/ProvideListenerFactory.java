/*
 * Supplies an EntryReader by calling provideListener on the stored module instance, which must be
 * non-null when get runs.
 */
package com.velledex.cacheengine;

import com.velledex.q.transfer.EntryReader;

import dagger.internal.Factory;

public final class ProvideListenerFactory implements Factory {
  private final CacheEngineModule module;

  private ProvideListenerFactory(CacheEngineModule module) {
    this.module = module;
  }

  public static ProvideListenerFactory create(final CacheEngineModule module) {
    return new ProvideListenerFactory(module);
  }

  @Override
  public final Object get() {
    final EntryReader proxy = module.provideListener();
    // Null from provideListener becomes a NullPointerException rather than a returned null.
    if (proxy == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return proxy;
  }
}
