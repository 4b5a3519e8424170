/*
 * Dagger members injector that fills the fragment's settingsStore and settingsReader fields from
 * two providers. injectMembers takes one instance from each provider per call and assigns it
 * through the static helpers, which can also be called directly with ready values.
 */
package com.velledex.cacheengine.app.safeweb;

import com.velledex.core.Preferences;
import com.velledex.json.JsonParser2;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SimpleSafeWebPreferenceFragmentMembersInjector implements MembersInjector<SimpleSafeWebPreferenceFragment> {
  /**
   * Providers are held rather than values, so each injectMembers call asks them afresh.
   */
  private Provider<Preferences> settingsStoreProvider;
  private Provider<JsonParser2> settingsReaderProvider;

  public SimpleSafeWebPreferenceFragmentMembersInjector(Provider<Preferences> settingsStoreProvider,
      Provider<JsonParser2> settingsReaderProvider) {
    this.settingsStoreProvider = settingsStoreProvider;
    this.settingsReaderProvider = settingsReaderProvider;
  }

  public static MembersInjector<SimpleSafeWebPreferenceFragment> create(
      Provider<Preferences> settingsStoreProvider, Provider<JsonParser2> settingsReaderProvider) {
    return new SimpleSafeWebPreferenceFragmentMembersInjector(settingsStoreProvider, settingsReaderProvider);
  }

  /**
   * Assigns settingsStore before settingsReader, calling each provider's get once per injected
   * instance.
   */
  @Override
  public void injectMembers(SimpleSafeWebPreferenceFragment instance) {
    injectSettingsStore(instance, settingsStoreProvider.get());
    injectSettingsReader(instance, settingsReaderProvider.get());
  }

  public static void injectSettingsStore(SimpleSafeWebPreferenceFragment instance,
      Preferences settingsStore) {
    instance.settingsStore = settingsStore;
  }

  public static void injectSettingsReader(SimpleSafeWebPreferenceFragment instance,
      JsonParser2 settingsReader) {
    instance.settingsReader = settingsReader;
  }
}
