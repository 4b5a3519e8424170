/*
 * Wraps a module method as an injectable factory: create stores the module with four providers,
 * and get() hands their current values to the module and returns its non-null result.
 */
package com.velledex.cacheengine;

import android.content.Context;

import com.velledex.cacheengine.manager.CacheManager;
import com.velledex.cacheengine.manager.Database;
import com.velledex.cacheengine.manager.PauseHandler;
import com.velledex.core.Preferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Supplies PauseHandler through provideSimRestrictionNotifier. It draws on Context,
 * Preferences, Database and CacheManager, each re-resolved whenever get() runs.
 */
public final class CacheStorageFactory implements Factory<PauseHandler> {
  private final CacheEngineModule module;

  private final Provider<Context> contextProvider;

  private final Provider<Preferences> preferencesProvider;

  private final Provider<Database> databaseProvider;

  private final Provider<CacheManager> cacheManagerProvider;

  /**
   * Private constructor reachable only through create; it only stores references and resolves
   * nothing, so a provider that fails surfaces at get() time rather than here.
   */
  private CacheStorageFactory(CacheEngineModule module, Provider<Context> contextProvider,
      Provider<Preferences> preferencesProvider, Provider<Database> databaseProvider,
      Provider<CacheManager> cacheManagerProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.preferencesProvider = preferencesProvider;
    this.databaseProvider = databaseProvider;
    this.cacheManagerProvider = cacheManagerProvider;
  }

  @Override
  public PauseHandler get() {
    // Arguments are resolved in the order context, preferences, database, cache manager;
    // checkNotNull turns a null PauseHandler into a NullPointerException carrying the message
    // below, so callers never receive null.
    return Preconditions.checkNotNull(
        module.provideSimRestrictionNotifier(
            contextProvider.get(),
            preferencesProvider.get(),
            databaseProvider.get(),
            cacheManagerProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static CacheStorageFactory create(CacheEngineModule module,
      Provider<Context> contextProvider, Provider<Preferences> preferencesProvider,
      Provider<Database> databaseProvider, Provider<CacheManager> cacheManagerProvider) {
    return new CacheStorageFactory(module, contextProvider, preferencesProvider, databaseProvider, cacheManagerProvider);
  }
}
