/*
 * Supplies a ConnectionStateManager to the injection graph by passing the ConnectionDetailsManager
 * from its provider to CacheEngineModule.provideConnectionDetailsManager. create is the only
 * public way to build one, since the constructor is private.
 */
package com.velledex.cacheengine;

import com.velledex.cacheengine.manager.ConnectionDetailsManager;
import com.velledex.cache2.ConnectionStateManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ProvideCacheAdapterFactory implements Factory {
  private final CacheEngineModule module;

  private final Provider<ConnectionDetailsManager> provider;

  private ProvideCacheAdapterFactory(CacheEngineModule module, Provider<ConnectionDetailsManager> provider) {
    this.module = module;
    this.provider = provider;
  }

  public static ProvideCacheAdapterFactory create(final CacheEngineModule module,
      final Provider<ConnectionDetailsManager> provider) {
    return new ProvideCacheAdapterFactory(module, provider);
  }

  @Override
  public final Object get() {
    // The provider is asked again on every get call.
    final ConnectionStateManager proxy = CacheEngineModule.provideConnectionDetailsManager(provider.get());
    // A null result throws here, so callers of get never receive null.
    if (proxy == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return proxy;
  }
}
