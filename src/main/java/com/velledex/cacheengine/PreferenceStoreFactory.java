/*
 * Turns Android SharedPreferences into a PreferenceStore through the module's
 * provideRawSharedPreferencesStore, resolving the SharedPreferences provider on each get().
 */
package com.velledex.cacheengine;

import android.content.SharedPreferences;

import com.velledex.core.PreferenceStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class PreferenceStoreFactory implements Factory<PreferenceStore> {
  private final CacheEngineModule module;

  private final Provider<SharedPreferences> sharedPreferencesProvider;

  private PreferenceStoreFactory(CacheEngineModule module,
      Provider<SharedPreferences> sharedPreferencesProvider) {
    this.module = module;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
  }

  @Override
  public PreferenceStore get() {
    // Whatever SharedPreferences instance the provider yields at call time is passed in; a null
    // result from the module becomes a NullPointerException carrying the message below.
    return Preconditions.checkNotNull(
        module.provideRawSharedPreferencesStore(sharedPreferencesProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Captures the provider without calling it.
   */
  public static PreferenceStoreFactory create(CacheEngineModule module,
      Provider<SharedPreferences> sharedPreferencesProvider) {
    return new PreferenceStoreFactory(module, sharedPreferencesProvider);
  }
}
