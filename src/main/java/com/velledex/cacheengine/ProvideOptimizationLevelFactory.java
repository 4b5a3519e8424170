/*
 * Supplies NetworkCallbacks through the stored module instance's
 * provideEffectiveOptimizationLevelAPI, fed by five providers: a ReportCallback,
 * DataWhitelistCapabilities, the DataCompressionProxyManager, a ConnectionContext and Preferences.
 * get resolves all five in that order, makes the call and rejects a null result.
 */
package com.velledex.cacheengine;

import com.velledex.cache4.ReportCallback;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.core.NetworkCallbacks;
import com.velledex.core.Preferences;
import com.velledex.cache2.ConnectionContext;
import com.velledex.whitelist.DataWhitelistCapabilities;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ProvideOptimizationLevelFactory implements Factory {
  private final CacheEngineModule module;

  /**
   * Supplies the ReportCallback, the first argument.
   */
  private final Provider<ReportCallback> configProvider;

  /**
   * Supplies the DataWhitelistCapabilities, the second argument.
   */
  private final Provider<DataWhitelistCapabilities> networkProvider;

  private final Provider<DataCompressionProxyManager> compressionProvider;

  /**
   * Supplies the ConnectionContext, the fourth argument.
   */
  private final Provider<ConnectionContext> rulesProvider;

  /**
   * Supplies the Preferences, the last argument; it is distinct from networkProvider, which yields
   * DataWhitelistCapabilities.
   */
  private final Provider<Preferences> networkProvider2;

  private ProvideOptimizationLevelFactory(CacheEngineModule module,
      Provider<ReportCallback> configProvider, Provider<DataWhitelistCapabilities> networkProvider,
      Provider<DataCompressionProxyManager> compressionProvider,
      Provider<ConnectionContext> rulesProvider, Provider<Preferences> networkProvider2) {
    this.module = module;
    this.configProvider = configProvider;
    this.networkProvider = networkProvider;
    this.compressionProvider = compressionProvider;
    this.rulesProvider = rulesProvider;
    this.networkProvider2 = networkProvider2;
  }

  /**
   * Parameters follow the module method's argument order. Each is typed, so swapping two providers
   * of different types fails to compile at this call site.
   */
  public static ProvideOptimizationLevelFactory create(final CacheEngineModule module,
      final Provider<ReportCallback> configProvider,
      final Provider<DataWhitelistCapabilities> networkProvider,
      final Provider<DataCompressionProxyManager> compressionProvider,
      final Provider<ConnectionContext> rulesProvider,
      final Provider<Preferences> networkProvider2) {
    return new ProvideOptimizationLevelFactory(module, configProvider, networkProvider, compressionProvider, rulesProvider, networkProvider2);
  }

  @Override
  public final Object get() {
    // Each get resolves all five providers again before calling the module.
    final NetworkCallbacks proxy = module.provideEffectiveOptimizationLevelAPI(configProvider.get(), networkProvider.get(), compressionProvider.get(), rulesProvider.get(), networkProvider2.get());
    // Null becomes a NullPointerException.
    if (proxy == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return proxy;
  }
}
