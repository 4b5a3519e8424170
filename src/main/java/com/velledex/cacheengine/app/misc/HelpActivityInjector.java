/*
 * Injects a HelpActivity from three providers given at construction. create builds an injector,
 * and injectMembers copies one value from each provider into the activity's prefs, tracker and
 * eventLogger fields; the static setters assign any one of those fields on its own.
 */
package com.velledex.cacheengine.app.misc;

import com.velledex.cache4.ReportFileSource;
import com.velledex.common.storage.base.StorageManager;
import com.velledex.core.Preferences;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class HelpActivityInjector implements MembersInjector {
  private Provider<Preferences> preferencesProvider;

  private Provider<StorageManager> uiHelperProvider;

  private Provider<ReportFileSource> helpProvider;

  public HelpActivityInjector(
      Provider<Preferences> preferencesProvider,
      Provider<StorageManager> uiHelperProvider,
      Provider<ReportFileSource> helpProvider) {
    this.preferencesProvider = preferencesProvider;
    this.uiHelperProvider = uiHelperProvider;
    this.helpProvider = helpProvider;
  }

  /**
   * Static factory taking the same arguments as the constructor.
   */
  public static MembersInjector create(
      Provider<Preferences> preferencesProvider,
      Provider<StorageManager> uiHelperProvider,
      Provider<ReportFileSource> helpProvider) {
    return new HelpActivityInjector(preferencesProvider, uiHelperProvider, helpProvider);
  }

  @Override
  public void injectMembers(Object instance) {
    // Pairing is by type: the StorageManager provider feeds tracker and the ReportFileSource
    // provider feeds eventLogger. Any argument other than a HelpActivity fails the cast with
    // ClassCastException.
    HelpActivity activity = (HelpActivity) instance;
    activity.prefs = preferencesProvider.get();
    activity.tracker = uiHelperProvider.get();
    activity.eventLogger = helpProvider.get();
  }

  public static void setPreferences(HelpActivity instance, Preferences prefs) {
    instance.prefs = prefs;
  }

  public static void setUiHelper(HelpActivity instance, StorageManager tracker) {
    instance.tracker = tracker;
  }

  public static void setHelp(HelpActivity instance, ReportFileSource eventLogger) {
    instance.eventLogger = eventLogger;
  }
}
