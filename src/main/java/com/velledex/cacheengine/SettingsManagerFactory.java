/*
 * Produces an SsidCountRecorder by passing a StoreFactory to the module's
 * provideTrafficStatsManager; that recorder is the type NetworkConfigFactory feeds into
 * AgentSettings.
 */
package com.velledex.cacheengine;

import com.velledex.cacheengine.manager.SsidCountRecorder;
import com.velledex.common.cache3.StoreFactory;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SettingsManagerFactory implements Factory<SsidCountRecorder> {
  private final CacheEngineModule module;

  private final Provider<StoreFactory> storeFactoryProvider;

  private SettingsManagerFactory(CacheEngineModule module,
      Provider<StoreFactory> storeFactoryProvider) {
    this.module = module;
    this.storeFactoryProvider = storeFactoryProvider;
  }

  @Override
  public SsidCountRecorder get() {
    // The StoreFactory is resolved on every call; a null from the module throws
    // NullPointerException with the message below.
    return Preconditions.checkNotNull(
        module.provideTrafficStatsManager(storeFactoryProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Captures the provider without calling it.
   */
  public static SettingsManagerFactory create(CacheEngineModule module,
      Provider<StoreFactory> storeFactoryProvider) {
    return new SettingsManagerFactory(module, storeFactoryProvider);
  }
}
