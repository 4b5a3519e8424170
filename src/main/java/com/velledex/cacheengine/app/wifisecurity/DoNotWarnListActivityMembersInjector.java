/*
 * Fills three fields of a DoNotWarnListActivity from Dagger providers, either all at once through
 * injectMembers or one at a time through the static setters. Field names on the activity differ
 * from the provider names, so the mapping is set out in the methods.
 */
package com.velledex.cacheengine.app.wifisecurity;

import com.velledex.cache4.AgentSettings;
import com.velledex.common.contracts.Marker;
import com.velledex.core.Preferences;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings("all")
public final class DoNotWarnListActivityMembersInjector implements MembersInjector {

  private Provider<AgentSettings> secureWifiPrefsProvider;
  private Provider<Preferences> featureStoreProvider;
  private Provider<Marker> eventTrackerProvider;

  @Override
  public void injectMembers(Object o) {
    // The cast throws ClassCastException for anything but a DoNotWarnListActivity; each get() is
    // read once per call, so the secure Wi-Fi prefs go to doNotWarnRepository, the feature store
    // to settings and the event tracker to analytics.
    DoNotWarnListActivity instance = (DoNotWarnListActivity) o;
    instance.doNotWarnRepository = secureWifiPrefsProvider.get();
    instance.settings = featureStoreProvider.get();
    instance.analytics = eventTrackerProvider.get();
  }

  public static void setSecureWifiPrefs(
      DoNotWarnListActivity instance, AgentSettings secureWifiPrefs) {
    instance.doNotWarnRepository = secureWifiPrefs;
  }

  public static void setFeatureStore(
      DoNotWarnListActivity instance, Preferences featureStore) {
    instance.settings = featureStore;
  }

  public static void setEventTracker(
      DoNotWarnListActivity instance, Marker eventTracker) {
    instance.analytics = eventTracker;
  }
}
