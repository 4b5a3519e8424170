/*
 * Like PreferenceStoreFactory it yields a PreferenceStore, but builds it from a CachedPreferences
 * passed to the module's provideSharedPreferenceStore.
 */
package com.velledex.cacheengine;

import com.velledex.core.CachedPreferences;
import com.velledex.core.PreferenceStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class PreferenceWrapperFactory implements Factory<PreferenceStore> {
  private final CacheEngineModule module;

  private final Provider<CachedPreferences> cachedPreferencesProvider;

  private PreferenceWrapperFactory(CacheEngineModule module,
      Provider<CachedPreferences> cachedPreferencesProvider) {
    this.module = module;
    this.cachedPreferencesProvider = cachedPreferencesProvider;
  }

  @Override
  public PreferenceStore get() {
    // The CachedPreferences provider is resolved on every call; a null from the module throws
    // NullPointerException with the message below.
    return Preconditions.checkNotNull(
        module.provideSharedPreferenceStore(cachedPreferencesProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Stores the provider without resolving it.
   */
  public static PreferenceWrapperFactory create(CacheEngineModule module,
      Provider<CachedPreferences> cachedPreferencesProvider) {
    return new PreferenceWrapperFactory(module, cachedPreferencesProvider);
  }
}
