/*
 * Derives SharedPreferences from a CachedPreferences via the module's provideSharedPreferences; it
 * is the counterpart of PreferenceWrapperFactory, which turns the same input type into a
 * PreferenceStore.
 */
package com.velledex.cacheengine;

import android.content.SharedPreferences;

import com.velledex.core.CachedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class SharedPreferencesFactory implements Factory<SharedPreferences> {
  private final CacheEngineModule module;

  private final Provider<CachedPreferences> cachedPreferencesProvider;

  private SharedPreferencesFactory(CacheEngineModule module,
      Provider<CachedPreferences> cachedPreferencesProvider) {
    this.module = module;
    this.cachedPreferencesProvider = cachedPreferencesProvider;
  }

  @Override
  public SharedPreferences get() {
    // The CachedPreferences is resolved anew on each get(); a null from the module throws
    // NullPointerException with the message below.
    return Preconditions.checkNotNull(
        module.provideSharedPreferences(cachedPreferencesProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Stores the provider only.
   */
  public static SharedPreferencesFactory create(CacheEngineModule module,
      Provider<CachedPreferences> cachedPreferencesProvider) {
    return new SharedPreferencesFactory(module, cachedPreferencesProvider);
  }
}
