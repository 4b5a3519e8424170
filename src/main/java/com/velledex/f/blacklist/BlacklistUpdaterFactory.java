/*
 * Dagger factory that builds a new BlacklistUpdater on every get() call from its injected
 * providers. get() takes a ReaderFactory and a BlacklistStore and passes them to the updater's
 * constructor; it also calls the Preferences provider, whose result is not used. Instances come
 * only from create, because the constructor is private.
 */
package com.velledex.f.blacklist;

import com.velledex.core.Preferences;
import com.velledex.q.transfer.ReaderFactory;
import com.velledex.device.BlacklistStore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BlacklistUpdaterFactory implements Factory {
  private final Provider<ReaderFactory> copierProvider;
  private final Provider<BlacklistStore> storeProvider;
  private final Provider<Preferences> settingsProvider;

  private BlacklistUpdaterFactory(Provider<ReaderFactory> copierProvider,
                                  Provider<BlacklistStore> storeProvider,
                                  Provider<Preferences> settingsProvider) {
    this.copierProvider = copierProvider;
    this.storeProvider = storeProvider;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public final Object get() {
    ReaderFactory fileSource = copierProvider.get();
    BlacklistStore store = storeProvider.get();
    settingsProvider.get();
    return new BlacklistUpdater(fileSource, store);
  }

  public static BlacklistUpdaterFactory create(Provider<ReaderFactory> copierProvider,
                                               Provider<BlacklistStore> storeProvider,
                                               Provider<Preferences> settingsProvider) {
    return new BlacklistUpdaterFactory(copierProvider, storeProvider, settingsProvider);
  }
}
