/*
 * Adapts an Android SharedPreferences file to the PreferenceStore interface. Each single put opens
 * its own editor and commits synchronously, returning commit()'s success flag, while putAll
 * gathers all values into one editor and commits once. The string getter and setter refuse the
 * NETWORK_TRAFFIC_REDIRECTING_STATE key. PreferenceChangeEventHandler reads the package-private
 * prefs field to reach the underlying file.
 */
package com.velledex.cacheengine;

import android.content.SharedPreferences;

import com.velledex.core.PreferenceKey;
import com.velledex.core.PreferenceStore;
import com.velledex.core.PreferenceValue;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class SharedPreferencesStore implements PreferenceStore {

  /**
   * Package-private so that PreferenceChangeEventHandler can pass the underlying SharedPreferences
   * to its listener.
   */
  final SharedPreferences prefs;

  public SharedPreferencesStore(final SharedPreferences preferences) {
    this.prefs = preferences;
  }

  @Override
  public boolean getBoolean(String preferenceKey, boolean defaultValue) {
    return prefs.getBoolean(preferenceKey, defaultValue);
  }

  @Override
  public boolean putBoolean2(String preferenceKey, boolean value) {
    return prefs.edit().putBoolean(preferenceKey, value).commit();
  }

  @Override
  public int getInt(String preferenceKey, int defaultValue) {
    return prefs.getInt(preferenceKey, defaultValue);
  }

  @Override
  public boolean putInt2(String preferenceKey, int value) {
    return prefs.edit().putInt(preferenceKey, value).commit();
  }

  @Override
  public long getLong(String preferenceKey, long defaultValue) {
    return prefs.getLong(preferenceKey, defaultValue);
  }

  @Override
  public boolean putLong2(String preferenceKey, long value) {
    return prefs.edit().putLong(preferenceKey, value).commit();
  }

  @Override
  public float getFloat(String preferenceKey, float defaultValue) {
    return prefs.getFloat(preferenceKey, defaultValue);
  }

  /**
   * Reading NETWORK_TRAFFIC_REDIRECTING_STATE throws IllegalArgumentException rather than
   * returning a stored value; any other key goes straight to SharedPreferences.
   */
  @Override
  public String getString(String preferenceKey, String defaultValue) {
    if (PreferenceKey.NETWORK_TRAFFIC_REDIRECTING_STATE.key
        .equals(preferenceKey)) {
      throw new IllegalArgumentException(
                                         "NETWORK_TRAFFIC_REDIRECTING_STATE is a virtual pref only available through the MobolizeController");

    } else {
      return prefs.getString(preferenceKey, defaultValue);
    }
  }

  /**
   * The same key is refused for writes too, so putString2 can never store it; other keys are
   * committed and the commit result is returned.
   */
  @Override
  public boolean putString2(String preferenceKey, String value) {
    if (PreferenceKey.NETWORK_TRAFFIC_REDIRECTING_STATE.key
        .equals(preferenceKey)) {
      throw new IllegalArgumentException(
                                         "Not allowed to set NETWORK_TRAFFIC_REDIRECTING_STATE. It is a virtual pref available through the MobolizeController");

    } else {
      return prefs.edit().putString(preferenceKey, value).commit();
    }
  }

  @Override
  public Set<String> getStringSet(String preferenceKey,
                                  Set<String> defaultValue) {
    return prefs.getStringSet(preferenceKey, defaultValue);
  }

  @Override
  public boolean putStringSet2(String preferenceKey, Set<String> value) {
    return prefs.edit().putStringSet(preferenceKey, value).commit();
  }

  @Override
  public boolean contains(String preferenceKey) {
    return contains(preferenceKey, true);
  }

  /**
   * countDefaults has no effect here: only keys actually stored in the file count, so the
   * one-argument overload gives the same answer.
   */
  @Override
  public boolean contains(String preferenceKey, boolean countDefaults) {
    return prefs.contains(preferenceKey);
  }

  @Override
  public void remove2(String preferenceKey) {
    prefs.edit().remove(preferenceKey).commit();
  }

  /**
   * Each PreferenceValue's type picks the matching put call on one shared editor. The whole batch
   * is then written with a single synchronous commit, whose result is returned.
   */
  @Override
  public boolean putAll(Map<String, PreferenceValue> preferences) {
    final Set<String> keysToRemove = emptySet;
    final SharedPreferences.Editor editor = prefs.edit();
    for (final Map.Entry<String, PreferenceValue> entry : preferences.entrySet()) {
      final String key = entry.getKey();
      final PreferenceValue value = entry.getValue();
      switch (value.type) {
        case Boolean :
          editor.putBoolean(key, value.getBoolValue());
          break;
        case Int :
          editor.putInt(key, value.getIntValue());
          break;
        case Long :
          editor.putLong(key, value.getLongValue());
          break;
        case Float :
          editor.putFloat(key, value.getFloatValue());
          break;
        case String :
          editor.putString(key, value.getStringValue());
          break;
        case StringSet :
          editor.putStringSet(key, value.getStringSetValue());
          break;
      }
    }
    for (final String key : keysToRemove) {
      editor.remove(key);
    }
    return editor.commit();
  }

  private static final Set<String> emptySet = Collections.unmodifiableSet(new HashSet<String>());
}
