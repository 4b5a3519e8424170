/*
 * Supplies a ProxyTestCallback by passing the WifiPrivacyManager from its provider to
 * CacheEngineModule.provideDataCompressionProxyNotificationState.
 */
package com.velledex.cacheengine;

import com.velledex.cacheengine.manager.WifiPrivacyManager;
import com.velledex.proxyserver.ProxyTestCallback;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ProvideProxyConnectionFactory implements Factory {
  private final CacheEngineModule module;

  /**
   * Yields the WifiPrivacyManager handed to the module method on each get.
   */
  private final Provider<WifiPrivacyManager> cacheProvider;

  private ProvideProxyConnectionFactory(CacheEngineModule module,
      Provider<WifiPrivacyManager> cacheProvider) {
    this.module = module;
    this.cacheProvider = cacheProvider;
  }

  /**
   * create keeps the provider unresolved.
   */
  public static ProvideProxyConnectionFactory create(final CacheEngineModule module,
      final Provider<WifiPrivacyManager> cacheProvider) {
    return new ProvideProxyConnectionFactory(module, cacheProvider);
  }

  @Override
  public final Object get() {
    // The result is typed as ProxyTestCallback and passed on as Object.
    final ProxyTestCallback proxy = CacheEngineModule.provideDataCompressionProxyNotificationState(cacheProvider.get());
    // A null result throws NullPointerException instead of reaching dependents.
    if (proxy == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return proxy;
  }
}
