/*
 * Supplies a NetworkSettingsManager through the stored module instance's
 * provideMobileDataUsageAgentState, fed by five providers: a Context, Preferences, a
 * ReportCallback, a PreferenceStore and SettingDefaults. Each is resolved only when get runs, in
 * that order, and a null result is rejected.
 */
package com.velledex.cacheengine;

import android.content.Context;

import com.velledex.cache4.ReportCallback;
import com.velledex.core.PreferenceStore;
import com.velledex.core.Preferences;
import com.velledex.core.SettingDefaults;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ProvideRequestHandlerFactory implements Factory {
  private final CacheEngineModule module;

  private final Provider<Context> contextProvider;

  private final Provider<Preferences> networkProvider;

  /**
   * Yields the ReportCallback, the third argument.
   */
  private final Provider<ReportCallback> configProvider;

  /**
   * Yields the PreferenceStore, the fourth argument.
   */
  private final Provider<PreferenceStore> proxyServerProvider;

  /**
   * Yields the SettingDefaults, passed last.
   */
  private final Provider<SettingDefaults> rulesProvider;

  private ProvideRequestHandlerFactory(CacheEngineModule module, Provider<Context> contextProvider,
      Provider<Preferences> networkProvider, Provider<ReportCallback> configProvider,
      Provider<PreferenceStore> proxyServerProvider,
      Provider<SettingDefaults> rulesProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.networkProvider = networkProvider;
    this.configProvider = configProvider;
    this.proxyServerProvider = proxyServerProvider;
    this.rulesProvider = rulesProvider;
  }

  public static ProvideRequestHandlerFactory create(final CacheEngineModule module,
      final Provider<Context> contextProvider, final Provider<Preferences> networkProvider,
      final Provider<ReportCallback> configProvider,
      final Provider<PreferenceStore> proxyServerProvider,
      final Provider<SettingDefaults> rulesProvider) {
    // Arguments pass straight through to the private constructor in the same order.
    return new ProvideRequestHandlerFactory(module, contextProvider,networkProvider, configProvider, proxyServerProvider, rulesProvider);
  }

  @Override
  public final Object get() {
    // NetworkSettingsManager has no import, so it resolves within this package; the call needs the
    // module instance, not a static method.
    final NetworkSettingsManager proxy = module.provideMobileDataUsageAgentState(contextProvider.get(), networkProvider.get(), configProvider.get(), proxyServerProvider.get(), rulesProvider.get());
    // Null throws NullPointerException with a fixed message.
    if (proxy == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return proxy;
  }
}
