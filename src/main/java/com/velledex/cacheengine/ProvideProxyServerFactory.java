/*
 * Supplies the ProxyTestState from the argument-free
 * CacheEngineModule.provideDataCompressionProxyAccessibilityTestResults, so it needs no providers.
 */
package com.velledex.cacheengine;

import com.velledex.proxyserver.ProxyTestState;

import dagger.internal.Factory;

public final class ProvideProxyServerFactory implements Factory {
  private final CacheEngineModule module;

  private ProvideProxyServerFactory(CacheEngineModule module) {
    this.module = module;
  }

  public static ProvideProxyServerFactory create(final CacheEngineModule module) {
    return new ProvideProxyServerFactory(module);
  }

  @Override
  public final Object get() {
    // This is called on every get; the module method decides whether the same state object comes
    // back.
    final ProxyTestState proxy = CacheEngineModule.provideDataCompressionProxyAccessibilityTestResults();
    // Null throws NullPointerException.
    if (proxy == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return proxy;
  }
}
