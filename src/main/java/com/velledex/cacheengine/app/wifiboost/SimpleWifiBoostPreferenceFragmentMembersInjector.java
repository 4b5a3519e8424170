/*
 * Dagger members injector for SimpleWifiBoostPreferenceFragment: injectMembers fetches a
 * Preferences and a CacheManager from its providers and writes them into settingsStore and
 * uiHelper through the static setters.
 */
package com.velledex.cacheengine.app.wifiboost;

import com.velledex.cacheengine.manager.CacheManager;
import com.velledex.core.Preferences;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SimpleWifiBoostPreferenceFragmentMembersInjector implements
    MembersInjector<SimpleWifiBoostPreferenceFragment> {
  private Provider<Preferences> settingsProvider;

  private Provider<CacheManager> uiHelperProvider;

  @Override
  public final void injectMembers(SimpleWifiBoostPreferenceFragment instance) {
    injectSettingsStore(instance, settingsProvider.get());
    injectUiHelper(instance, uiHelperProvider.get());
  }

  /**
   * The static setters write the fragment's protected fields directly, so this class must stay in
   * the fragment's package.
   */
  public static void injectSettingsStore(SimpleWifiBoostPreferenceFragment simpleWifiBoostPreferenceFragment,
      Preferences settingsStore) {
    simpleWifiBoostPreferenceFragment.settingsStore = settingsStore;
  }

  public static void injectUiHelper(SimpleWifiBoostPreferenceFragment simpleWifiBoostPreferenceFragment,
      CacheManager uiHelper) {
    simpleWifiBoostPreferenceFragment.uiHelper = uiHelper;
  }
}
