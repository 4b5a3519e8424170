/*
 * Supplies the DevicePlatform interface by handing the DevicePlatformImpl from its provider to
 * CacheEngineModule.provideDevicePlatform, so dependents can ask for the interface type.
 */
package com.velledex.cacheengine;

import com.velledex.cacheengine.manager.DevicePlatform;
import com.velledex.cacheengine.manager.DevicePlatformImpl;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ProvideManagerFactory implements Factory {
  private final CacheEngineModule module;

  private final Provider<DevicePlatformImpl> provider;

  private ProvideManagerFactory(CacheEngineModule module, Provider<DevicePlatformImpl> provider) {
    this.module = module;
    this.provider = provider;
  }

  public static ProvideManagerFactory create(final CacheEngineModule module,
      final Provider<DevicePlatformImpl> provider) {
    return new ProvideManagerFactory(module, provider);
  }

  @Override
  public final Object get() {
    // The implementation is resolved on each get call before the module method sees it.
    final DevicePlatform proxy = CacheEngineModule.provideDevicePlatform(provider.get());
    // Null becomes a NullPointerException instead of a returned value.
    if (proxy == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return proxy;
  }
}
