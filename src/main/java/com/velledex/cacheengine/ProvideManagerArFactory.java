/*
 * Supplies a Database by passing the Preferences from its provider to
 * CacheEngineModule.provideEventNotificationRegistry.
 */
package com.velledex.cacheengine;

import com.velledex.cacheengine.manager.Database;
import com.velledex.core.Preferences;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ProvideManagerArFactory implements Factory {
  private final CacheEngineModule module;

  /**
   * This is the Preferences source, queried on every get call.
   */
  private final Provider<Preferences> provider;

  private ProvideManagerArFactory(CacheEngineModule module, Provider<Preferences> provider) {
    this.module = module;
    this.provider = provider;
  }

  /**
   * create is the public entry point; the constructor is private.
   */
  public static ProvideManagerArFactory create(final CacheEngineModule module,
      final Provider<Preferences> provider) {
    return new ProvideManagerArFactory(module, provider);
  }

  @Override
  public final Object get() {
    final Database proxy = CacheEngineModule.provideEventNotificationRegistry(provider.get());
    // The null check turns a null Database into a NullPointerException so dependents never see
    // null.
    if (proxy == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return proxy;
  }
}
