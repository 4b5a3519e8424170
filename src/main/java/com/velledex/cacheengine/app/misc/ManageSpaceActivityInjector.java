/*
 * Injects the single Preferences dependency of a ManageSpaceActivity, either from the provider
 * held since construction through injectMembers, or directly through setPreferences.
 */
package com.velledex.cacheengine.app.misc;

import com.velledex.core.Preferences;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ManageSpaceActivityInjector implements MembersInjector {
  private Provider<Preferences> preferencesProvider;

  public ManageSpaceActivityInjector(Provider<Preferences> preferencesProvider) {
    this.preferencesProvider = preferencesProvider;
  }

  @Override
  public void injectMembers(Object instance) {
    // Throws ClassCastException for any other type.
    ManageSpaceActivity activity = (ManageSpaceActivity) instance;
    activity.prefs = preferencesProvider.get();
  }

  public static void setPreferences(ManageSpaceActivity instance, Preferences prefs) {
    instance.prefs = prefs;
  }
}
