/*
 * Produces AgentSettings by feeding a Context, an SsidCountRecorder and Preferences to the
 * module's provideSsidPreferences. create only captures the providers, and get() resolves all
 * three on each call and passes the module's result through a null check.
 */
package com.velledex.cacheengine;

import android.content.Context;

import com.velledex.cache4.AgentSettings;
import com.velledex.cacheengine.manager.SsidCountRecorder;
import com.velledex.core.Preferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class NetworkConfigFactory implements Factory<AgentSettings> {
  private final CacheEngineModule module;

  private final Provider<Context> contextProvider;

  private final Provider<SsidCountRecorder> ssidCountRecorderProvider;

  private final Provider<Preferences> preferencesProvider;

  /**
   * Private; reached only through create, which forwards its arguments unchanged.
   */
  private NetworkConfigFactory(CacheEngineModule module, Provider<Context> contextProvider,
      Provider<SsidCountRecorder> ssidCountRecorderProvider,
      Provider<Preferences> preferencesProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.ssidCountRecorderProvider = ssidCountRecorderProvider;
    this.preferencesProvider = preferencesProvider;
  }

  @Override
  public AgentSettings get() {
    // Resolution follows the argument list, context first; a null result raises
    // NullPointerException with the message below rather than returning null.
    return Preconditions.checkNotNull(
        module.provideSsidPreferences(
            contextProvider.get(),
            ssidCountRecorderProvider.get(),
            preferencesProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static NetworkConfigFactory create(CacheEngineModule module,
      Provider<Context> contextProvider,
      Provider<SsidCountRecorder> ssidCountRecorderProvider,
      Provider<Preferences> preferencesProvider) {
    return new NetworkConfigFactory(module, contextProvider, ssidCountRecorderProvider, preferencesProvider);
  }
}
