/*
 * Declares typed read and write access to preferences by PreferenceKey, plus helpers built on it:
 * the enabled state, optimization-level checks, string-set editing, the MMC detailed-stats
 * approval and the latest unexpected initialization time.
 */
package com.velledex.core;

import java.util.Map;
import java.util.Set;

public interface Preferences {
  public abstract boolean isEnabled();
  public abstract boolean clearPreference(PreferenceKey key);
  public abstract boolean setInt(PreferenceKey key, int value);
  public abstract boolean setLong(PreferenceKey key, long value);
  public abstract boolean setString(PreferenceKey key, String value);
  public abstract boolean setStringSet(PreferenceKey key, Set<String> value);
  /**
   * The flag decides whether configured defaults count as present. In PreferencesImpl,
   * hasPreference is this call with the flag true.
   */
  public abstract boolean containsPreference(PreferenceKey key, boolean defaultValue);
  public abstract boolean setAll(Map<PreferenceKey, PreferenceValue> preferenceValues);
  public abstract void removePreference(PreferenceKey key);
  @Deprecated
  public abstract boolean isHighOptimization();
  public abstract boolean setBoolean(PreferenceKey key, boolean value);
  public abstract void resetThrottlingOverride();
  public abstract boolean hasPreference(PreferenceKey key);
  @Deprecated
  public abstract boolean isMediumOptimization();
  public abstract boolean getBoolean(PreferenceKey key);
  public abstract int getInt(PreferenceKey key);
  public abstract long getLong(PreferenceKey key);
  public abstract String getString(PreferenceKey key);
  @Deprecated
  public abstract boolean isStandardOptimization();
  @Deprecated
  public abstract boolean isBasicOptimization();
  /**
   * Tri-state: null means no approval decision exists, and the setter accepts null to clear a
   * stored one.
   */
  public abstract Boolean getMmcApprovedDetailedStats();
  public abstract void setMmcApprovedDetailedStats(Boolean mmcApprove);
  public abstract String getLatestUnexpectedInitializationTime();
  public abstract Set<String> getStringSet(PreferenceKey key);
  public abstract boolean isDeveloperMode();
  public abstract boolean addToStringSet(PreferenceKey key, String entry);
  public abstract boolean removeFromStringSet(PreferenceKey key, String entry);
}
