/*
 * Turns each SharedPreferences change callback into a StoreHandle carrying the preference store,
 * the changed key and the setting defaults, then passes it to the ReportCallback's onCancel
 * method. PreferenceChangeEventHandler unpacks the same handle type back into a listener call.
 */
package com.velledex.cacheengine;

import android.content.SharedPreferences;

import com.velledex.core.PreferenceStore;
import com.velledex.core.SettingDefaults;
import com.velledex.core.StoreHandle;
import com.velledex.cache4.ReportCallback;

public final class PreferenceChangeBroadcaster
    implements
      SharedPreferences.OnSharedPreferenceChangeListener {
  private final PreferenceStore preferenceStore;
  private final SettingDefaults settingKeys;
  private final ReportCallback eventBus;

  public PreferenceChangeBroadcaster(
      final PreferenceStore preferenceStore,
      final SettingDefaults settingKeys,
      final ReportCallback eventBus) {
    this.preferenceStore = preferenceStore;
    this.settingKeys = settingKeys;
    this.eventBus = eventBus;
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                        String key) {
    // A new handle is built for each change; the SharedPreferences argument is not used, so the
    // handle always names the store given at construction.
    final StoreHandle handle = new StoreHandle(preferenceStore, key, settingKeys);
    eventBus.onCancel(handle);
  }
}
