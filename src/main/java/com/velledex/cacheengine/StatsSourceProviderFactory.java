/*
 * A Dagger factory that builds a new StatsSourceProvider on every get call, fetching the Context
 * from the injected provider at that moment.
 */
package com.velledex.cacheengine;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class StatsSourceProviderFactory implements Factory<StatsSourceProvider> {
  private final Provider<Context> velledexContextProvider;

  /**
   * Private constructor, so instances are made only through create.
   */
  private StatsSourceProviderFactory(Provider<Context> velledexContextProvider) {
    this.velledexContextProvider = velledexContextProvider;
  }

  public static StatsSourceProviderFactory create(
      Provider<Context> velledexContextProvider) {
    return new StatsSourceProviderFactory(velledexContextProvider);
  }

  @Override
  public StatsSourceProvider get() {
    // The context is fetched lazily on each call and not cached inside the factory.
    return new StatsSourceProvider(velledexContextProvider.get());
  }
}
