/*
 * Supplies a TrafficStateListener on demand by handing a freshly resolved ProxyServiceController
 * to the module's provideProxyServiceManager and rejecting a null result.
 */
package com.velledex.cacheengine;

import com.velledex.cacheengine.manager.ProxyServiceController;
import com.velledex.cacheengine.manager.TrafficStateListener;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class CacheBucketsFactory implements Factory<TrafficStateListener> {
  private final CacheEngineModule module;

  private final Provider<ProxyServiceController> proxyServiceControllerProvider;

  private CacheBucketsFactory(CacheEngineModule module,
      Provider<ProxyServiceController> proxyServiceControllerProvider) {
    this.module = module;
    this.proxyServiceControllerProvider = proxyServiceControllerProvider;
  }

  @Override
  public TrafficStateListener get() {
    // The controller is resolved again on every call, so whether instances are shared depends on
    // the provider passed to create; a null from the module makes checkNotNull throw
    // NullPointerException with the message below.
    return Preconditions.checkNotNull(
        module.provideProxyServiceManager(proxyServiceControllerProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static CacheBucketsFactory create(CacheEngineModule module,
      Provider<ProxyServiceController> proxyServiceControllerProvider) {
    return new CacheBucketsFactory(module, proxyServiceControllerProvider);
  }
}
