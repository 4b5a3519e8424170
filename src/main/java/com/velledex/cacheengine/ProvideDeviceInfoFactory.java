/*
 * Supplies an EventStore by passing the Context from its provider to
 * CacheEngineModule.provideGpsLocation.
 */
package com.velledex.cacheengine;

import android.content.Context;

import com.velledex.core.EventStore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ProvideDeviceInfoFactory implements Factory {
  private final CacheEngineModule module;

  /**
   * The Context is resolved only when get runs, not at construction.
   */
  private final Provider<Context> contextProvider;

  private ProvideDeviceInfoFactory(CacheEngineModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  public static ProvideDeviceInfoFactory create(final CacheEngineModule module,
      final Provider<Context> contextProvider) {
    return new ProvideDeviceInfoFactory(module, contextProvider);
  }

  @Override
  public final Object get() {
    // Each get call resolves the Context and calls the module method again.
    final EventStore proxy = CacheEngineModule.provideGpsLocation(contextProvider.get());
    // Null results throw NullPointerException with a fixed message.
    if (proxy == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return proxy;
  }
}
