/*
 * Supplies the Android Context by asking the stored module instance's provideContext on each get
 * call.
 */
package com.velledex.cacheengine;

import android.content.Context;

import dagger.internal.Factory;

public final class ProvideContextFactory implements Factory {
  private final CacheEngineModule module;

  private ProvideContextFactory(CacheEngineModule module) {
    this.module = module;
  }

  public static ProvideContextFactory create(final CacheEngineModule module) {
    return new ProvideContextFactory(module);
  }

  @Override
  public final Object get() {
    final Context proxy = module.provideContext();
    // A missing Context fails fast with NullPointerException instead of being handed to
    // dependents.
    if (proxy == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return proxy;
  }
}
