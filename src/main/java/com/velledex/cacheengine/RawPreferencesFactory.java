/*
 * Exposes the module's provideRawSharedPreferences, which takes no inputs, as a SharedPreferences
 * factory; its output is the type PreferenceStoreFactory consumes.
 */
package com.velledex.cacheengine;

import android.content.SharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class RawPreferencesFactory implements Factory<SharedPreferences> {
  private final CacheEngineModule module;

  private RawPreferencesFactory(CacheEngineModule module) {
    this.module = module;
  }

  @Override
  public SharedPreferences get() {
    // A null from the module becomes a NullPointerException with the message below.
    return Preconditions.checkNotNull(
        module.provideRawSharedPreferences(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static RawPreferencesFactory create(CacheEngineModule module) {
    return new RawPreferencesFactory(module);
  }
}
