/*
 * Builds an MmcReporter on demand from six dependencies, each held as a Provider: connection
 * context, preferences, proxy test state, proxy test callback, compression proxy manager and
 * network callbacks. get resolves all six and passes them to the module instance's
 * provideDataCompressionProxyState, then rejects a null result. Holding providers rather than
 * values defers resolving each dependency until get runs.
 */
package com.velledex.cacheengine;

import com.velledex.cacheengine.manager.MmcReporter;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.core.NetworkCallbacks;
import com.velledex.core.Preferences;
import com.velledex.cache2.ConnectionContext;
import com.velledex.proxyserver.ProxyTestCallback;
import com.velledex.proxyserver.ProxyTestState;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ProvideCacheManagerFactory implements Factory {
  private final CacheEngineModule module;

  private final Provider<ConnectionContext> requestProvider;

  private final Provider<Preferences> networkProvider;

  private final Provider<ProxyTestState> proxyServerProvider;

  private final Provider<ProxyTestCallback> proxyConnectionProvider;

  private final Provider<DataCompressionProxyManager> compressionProvider;

  private final Provider<NetworkCallbacks> configProvider;

  private ProvideCacheManagerFactory(CacheEngineModule module,
      Provider<ConnectionContext> requestProvider, Provider<Preferences> networkProvider,
      Provider<ProxyTestState> proxyServerProvider,
      Provider<ProxyTestCallback> proxyConnectionProvider,
      Provider<DataCompressionProxyManager> compressionProvider,
      Provider<NetworkCallbacks> configProvider) {
    this.module = module;
    this.requestProvider = requestProvider;
    this.networkProvider = networkProvider;
    this.proxyServerProvider = proxyServerProvider;
    this.proxyConnectionProvider = proxyConnectionProvider;
    this.compressionProvider = compressionProvider;
    this.configProvider = configProvider;
  }

  /**
   * Takes the module and providers in the same order the constructor stores them; nothing is
   * resolved at creation.
   */
  public static ProvideCacheManagerFactory create(final CacheEngineModule module,
      final Provider<ConnectionContext> requestProvider,
      final Provider<Preferences> networkProvider,
      final Provider<ProxyTestState> proxyServerProvider,
      final Provider<ProxyTestCallback> proxyConnectionProvider,
      final Provider<DataCompressionProxyManager> compressionProvider,
      final Provider<NetworkCallbacks> configProvider) {
    return new ProvideCacheManagerFactory(module, requestProvider, networkProvider, proxyServerProvider, proxyConnectionProvider, compressionProvider, configProvider);
  }

  @Override
  public final Object get() {
    // Java evaluates arguments left to right, so the providers are consulted in the order listed.
    // This call goes through the stored module instance rather than a static method.
    final MmcReporter proxy = module.provideDataCompressionProxyState(requestProvider.get(), networkProvider.get(), proxyServerProvider.get(), proxyConnectionProvider.get(), compressionProvider.get(), configProvider.get());
    // A null MmcReporter raises NullPointerException rather than reaching the injection site.
    if (proxy == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return proxy;
  }
}
