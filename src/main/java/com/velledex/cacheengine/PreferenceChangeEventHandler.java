/*
 * Receives StoreHandle events through a Guava @Subscribe method and replays each one as an
 * onSharedPreferenceChanged call on the wrapped listener.
 */
package com.velledex.cacheengine;

import android.content.SharedPreferences;

import com.velledex.core.StoreHandle;

public final class PreferenceChangeEventHandler {
  private final SharedPreferences.OnSharedPreferenceChangeListener listener;

  public PreferenceChangeEventHandler(
      final SharedPreferences.OnSharedPreferenceChangeListener listener) {
    this.listener = listener;
  }

  @com.google.common.eventbus.Subscribe
  public void onEvent(final StoreHandle handle) {
    // The handle's store must be a SharedPreferencesStore; any other PreferenceStore makes this
    // cast throw ClassCastException.
    final SharedPreferences prefs = ((SharedPreferencesStore)handle.store).prefs;
    listener.onSharedPreferenceChanged(prefs, handle.name);
  }
}
