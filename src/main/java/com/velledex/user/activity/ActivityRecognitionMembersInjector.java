/*
 * Dagger members injector for ActivityRecognitionManager: injectMembers casts the given instance
 * and sets its settings field from the provider on each call, while injectSettings assigns a given
 * Preferences directly; an instance of any other type fails the cast.
 */
package com.velledex.user.activity;

import com.velledex.core.Preferences;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ActivityRecognitionMembersInjector implements
MembersInjector {
  private Provider<Preferences> settingsProvider;

  public ActivityRecognitionMembersInjector(Provider<Preferences> settingsProvider) {
    this.settingsProvider = settingsProvider;
  }

  public static MembersInjector create(Provider<Preferences> settingsProvider) {
    return new ActivityRecognitionMembersInjector(settingsProvider);
  }

  @Override
public final void injectMembers(Object instance) {
    ((ActivityRecognitionManager) instance).settings = settingsProvider.get();
  }

  public static void injectSettings(
      ActivityRecognitionManager instance, Preferences settings) {
    instance.settings = settings;
  }
}
