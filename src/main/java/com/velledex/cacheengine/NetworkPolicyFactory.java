/*
 * Supplies ServerQuotaOperations from the module's provideServerQuotaManager, giving it a
 * StoreFactory and Preferences resolved anew on each get().
 */
package com.velledex.cacheengine;

import com.velledex.cache4.ServerQuotaOperations;
import com.velledex.common.cache3.StoreFactory;
import com.velledex.core.Preferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class NetworkPolicyFactory implements Factory<ServerQuotaOperations> {
  private final CacheEngineModule module;

  private final Provider<StoreFactory> storeFactoryProvider;

  private final Provider<Preferences> preferencesProvider;

  /**
   * Only stores the module and providers; nothing is resolved until get().
   */
  private NetworkPolicyFactory(CacheEngineModule module,
      Provider<StoreFactory> storeFactoryProvider,
      Provider<Preferences> preferencesProvider) {
    this.module = module;
    this.storeFactoryProvider = storeFactoryProvider;
    this.preferencesProvider = preferencesProvider;
  }

  @Override
  public ServerQuotaOperations get() {
    // The store factory is resolved before preferences; if the module returns null, checkNotNull
    // throws NullPointerException with the message below.
    return Preconditions.checkNotNull(
        module.provideServerQuotaManager(
            storeFactoryProvider.get(),
            preferencesProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static entry point in place of the private constructor.
   */
  public static NetworkPolicyFactory create(CacheEngineModule module,
      Provider<StoreFactory> storeFactoryProvider,
      Provider<Preferences> preferencesProvider) {
    return new NetworkPolicyFactory(module, storeFactoryProvider, preferencesProvider);
  }
}
