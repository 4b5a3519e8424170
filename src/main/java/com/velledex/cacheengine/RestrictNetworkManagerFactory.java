/*
 * Builds a NetworkRestrictor, the type ProxyServerFactory2 also consumes, by passing a Context,
 * Preferences, a HandleResolver and a ReportCallback to the module's
 * provideRestrictNetworkManager. create only captures the providers, and each get() resolves all
 * four afresh and null-checks the module's result.
 */
package com.velledex.cacheengine;

import android.content.Context;

import com.velledex.cache.HandleResolver;
import com.velledex.cache.NetworkRestrictor;
import com.velledex.cache4.ReportCallback;
import com.velledex.core.Preferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class RestrictNetworkManagerFactory implements Factory<NetworkRestrictor> {
  private final CacheEngineModule module;

  private final Provider<Context> contextProvider;

  private final Provider<Preferences> preferencesProvider;

  private final Provider<HandleResolver> handleResolverProvider;

  private final Provider<ReportCallback> reportCallbackProvider;

  /**
   * Private; create forwards its arguments here unchanged.
   */
  private RestrictNetworkManagerFactory(CacheEngineModule module,
      Provider<Context> contextProvider, Provider<Preferences> preferencesProvider,
      Provider<HandleResolver> handleResolverProvider,
      Provider<ReportCallback> reportCallbackProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.preferencesProvider = preferencesProvider;
    this.handleResolverProvider = handleResolverProvider;
    this.reportCallbackProvider = reportCallbackProvider;
  }

  @Override
  public NetworkRestrictor get() {
    // Resolution runs context, preferences, handle resolver, then report callback; if the module
    // returns null, checkNotNull throws NullPointerException with the message below instead of
    // handing null onward.
    return Preconditions.checkNotNull(
        module.provideRestrictNetworkManager(
            contextProvider.get(),
            preferencesProvider.get(),
            handleResolverProvider.get(),
            reportCallbackProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static entry point; no provider is called here.
   */
  public static RestrictNetworkManagerFactory create(CacheEngineModule module,
      Provider<Context> contextProvider, Provider<Preferences> preferencesProvider,
      Provider<HandleResolver> handleResolverProvider,
      Provider<ReportCallback> reportCallbackProvider) {
    return new RestrictNetworkManagerFactory(module, contextProvider, preferencesProvider, handleResolverProvider, reportCallbackProvider);
  }
}
