/*
 * Injects the one CacheManager dependency of a SettingsActivity into its uiHelper field, either
 * through injectMembers, using the provider given at construction or to create, or directly
 * through setUiHelper.
 */
package com.velledex.cacheengine.app.misc;

import com.velledex.cacheengine.manager.CacheManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SettingsActivityInjector implements MembersInjector {
  private Provider<CacheManager> uiHelperProvider;

  public SettingsActivityInjector(Provider<CacheManager> uiHelperProvider) {
    this.uiHelperProvider = uiHelperProvider;
  }

  public static MembersInjector create(Provider<CacheManager> uiHelperProvider) {
    return new SettingsActivityInjector(uiHelperProvider);
  }

  @Override
  public void injectMembers(Object instance) {
    // Throws ClassCastException for other types.
    SettingsActivity activity = (SettingsActivity) instance;
    activity.uiHelper = uiHelperProvider.get();
  }

  public static void setUiHelper(SettingsActivity instance, CacheManager uiHelper) {
    instance.uiHelper = uiHelper;
  }
}
