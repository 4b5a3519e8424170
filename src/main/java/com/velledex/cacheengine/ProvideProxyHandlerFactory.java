/*
 * Supplies a ProxyAccessTestThread built by CacheEngineModule.provideDataCompressionProxyHandler
 * from seven dependencies: connection context, preferences, proxy test state, WifiPrivacyManager,
 * compression proxy manager, network callbacks and agent settings. Each arrives as a Provider, so
 * nothing is resolved until get runs. get then resolves all seven in that order, calls the module
 * method and rejects a null result.
 */
package com.velledex.cacheengine;

import com.velledex.cache4.AgentSettings;
import com.velledex.cacheengine.manager.WifiPrivacyManager;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.core.NetworkCallbacks;
import com.velledex.core.Preferences;
import com.velledex.cache2.ConnectionContext;
import com.velledex.proxyserver.ProxyAccessTestThread;
import com.velledex.proxyserver.ProxyTestState;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ProvideProxyHandlerFactory implements Factory {
  private final CacheEngineModule module;

  private final Provider<ConnectionContext> contextProvider;

  private final Provider<Preferences> networkProvider;

  /**
   * Yields the ProxyTestState, the third argument.
   */
  private final Provider<ProxyTestState> proxyServerProvider;

  /**
   * Yields the WifiPrivacyManager, the fourth argument.
   */
  private final Provider<WifiPrivacyManager> cacheProvider;

  private final Provider<DataCompressionProxyManager> compressionProvider;

  /**
   * Yields the NetworkCallbacks, the sixth argument.
   */
  private final Provider<NetworkCallbacks> optimizationProvider;

  /**
   * Yields the AgentSettings, passed last.
   */
  private final Provider<AgentSettings> configProvider;

  private ProvideProxyHandlerFactory(CacheEngineModule module,
      Provider<ConnectionContext> contextProvider, Provider<Preferences> networkProvider,
      Provider<ProxyTestState> proxyServerProvider, Provider<WifiPrivacyManager> cacheProvider,
      Provider<DataCompressionProxyManager> compressionProvider,
      Provider<NetworkCallbacks> optimizationProvider, Provider<AgentSettings> configProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.networkProvider = networkProvider;
    this.proxyServerProvider = proxyServerProvider;
    this.cacheProvider = cacheProvider;
    this.compressionProvider = compressionProvider;
    this.optimizationProvider = optimizationProvider;
    this.configProvider = configProvider;
  }

  /**
   * Parameter order matches the constructor and the module method, so the three lists must change
   * together if a dependency is added.
   */
  public static ProvideProxyHandlerFactory create(final CacheEngineModule module,
      final Provider<ConnectionContext> contextProvider, final Provider<Preferences> networkProvider,
      final Provider<ProxyTestState> proxyServerProvider,
      final Provider<WifiPrivacyManager> cacheProvider,
      final Provider<DataCompressionProxyManager> compressionProvider,
      final Provider<NetworkCallbacks> optimizationProvider,
      final Provider<AgentSettings> configProvider) {
    return new ProvideProxyHandlerFactory(module, contextProvider, networkProvider, proxyServerProvider, cacheProvider, compressionProvider, optimizationProvider, configProvider);
  }

  @Override
  public final Object get() {
    // Every get resolves all seven providers again, left to right, then calls the module method
    // once.
    final ProxyAccessTestThread proxy = CacheEngineModule.provideDataCompressionProxyHandler(contextProvider.get(), networkProvider.get(), proxyServerProvider.get(), cacheProvider.get(), compressionProvider.get(), optimizationProvider.get(), configProvider.get());
    // A null handler throws NullPointerException rather than being returned.
    if (proxy == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return proxy;
  }
}
