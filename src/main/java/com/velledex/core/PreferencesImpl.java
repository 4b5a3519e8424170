/*
 * Exposes typed preference access by PreferenceKey on top of a PreferenceStore. Each getter
 * fetches the key's definition from SettingDefaults and throws if it is missing or its type
 * differs from the one requested. It then passes the definition's value to the store as the
 * fallback. The DNS IP keys instead get a definition computed from the DNS method and safe DNS
 * level. Setters hand values straight to the store, except setString, which first asks the
 * OptimizationPolicy.
 */
package com.velledex.core;

import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.core.logging.LoggerFactory2;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;

public class PreferencesImpl implements Preferences {
  
  private static final Logger logger = LoggerFactory2.INSTANCE
      .getLogger(PreferencesImpl.class.getName());
  
  private final PreferenceStore store;
  private final SettingDefaults defaults;
  /**
   * Consulted only by setString; the other setters write without a check.
   */
  private final OptimizationPolicy guard;
  
  public PreferencesImpl(PreferenceStore store, SettingDefaults defaults, OptimizationPolicy guard) {
    this.store = store;
    this.defaults = defaults;
    this.guard = guard;
  }

  /**
   * A stored LAST_SEEN_ENABLED_STATE wins; otherwise ENABLED applies. The ENABLED lookup runs on
   * every call because it is an argument, so a missing ENABLED default throws even when the
   * last-seen state is stored.
   */
  @Override
  public final boolean isEnabled() {
    return store.getBoolean(PreferenceKey.LAST_SEEN_ENABLED_STATE.key,
        getBoolean(PreferenceKey.ENABLED));
  }

  @Override
  public final boolean isHighOptimization() {
    int level = Integer.parseInt(getString(PreferenceKey.OPTIMIZATION_LEVEL));
    return (level & 4) > 0
        || (level & 8) > 0;
  }

  @Override
  public final void resetThrottlingOverride() {
    String override = getString(PreferenceKey.THROTTLING_MAX_KBPS_OVERRIDE);
    boolean invalid = false;
    try {
      Integer.valueOf(override);
    } catch (NumberFormatException e) {
      invalid = true;
    }
    if (override.equalsIgnoreCase("0") || invalid) {
      removePreference(PreferenceKey.THROTTLING_MAX_KBPS_OVERRIDE);
    }
  }

  @Override
  public final boolean isMediumOptimization() {
    int level = Integer.parseInt(getString(PreferenceKey.OPTIMIZATION_LEVEL));
    return (level & 2) > 0;
  }

  @Override
  public final boolean isStandardOptimization() {
    int level = Integer.parseInt(getString(PreferenceKey.OPTIMIZATION_LEVEL));
    return (level & 4) > 0;
  }

  @Override
  public final boolean isBasicOptimization() {
    int level = Integer.parseInt(getString(PreferenceKey.OPTIMIZATION_LEVEL));
    return (level & 1) > 0;
  }
  
  @Override
  public final Boolean getMmcApprovedDetailedStats() {
    Boolean ret = null;
    final MoboConfig config = MoboConfigInstance.get();
    Boolean approved = config.getGlobal().getMmcApprovePostDetailedStatsDefault();
    if (approved != null || store.contains("mmc_approved_detailed_stats")) {
      final Boolean setting = (approved == null) ? Boolean.TRUE : approved;
      logger.info("isMmcApprovedDetailedStats - set MMC_APPROVED_DETAILED_STATS to " + setting);
      ret = store.getBoolean("mmc_approved_detailed_stats", setting);
    }
    return ret;
  }
  
  @Override
  public final void setMmcApprovedDetailedStats(final Boolean mmcApprove) {
    if (mmcApprove == null) {
      logger.info("setMmcApprovedDetailedStats - set MMC_APPROVED_DETAILED_STATS to NULL");
      store.remove2("mmc_approved_detailed_stats");
    } else {
      logger.info("setMmcApprovedDetailedStats - set MMC_APPROVED_DETAILED_STATS to " + mmcApprove);
      store.putBoolean2("mmc_approved_detailed_stats", mmcApprove);
    }
  }
  
  /**
   * @return the latest of the unexpected initialization times, as a string, or null if there are none.
   */
  @Override
  public final String getLatestUnexpectedInitializationTime() {
    // Orders entries numerically through Long and falls back to string order when either side is
    // not a number. Entries the comparator ranks equal, such as "5" and "05", collapse to one.
    TreeSet<String> sorted = new TreeSet<>(new Comparator<String>() {
      @Override
      public int compare(String object1, String object2) {
        try {
          return (Long.valueOf(object1)).compareTo(Long.valueOf(object2));
        } catch (NumberFormatException e) {
          return object1.compareTo(object2);
        }
      }
    });
    sorted.addAll(getStringSet(PreferenceKey.UNEXPECTED_INITIALIZATION_TIMES));
    try {
      // last() on an empty set throws NoSuchElementException, which becomes the documented null.
      return sorted.last();
    } catch (NoSuchElementException e) {
      return null;
    }
  }

  @Override
  public final boolean clearPreference(PreferenceKey key) {
    if (store.contains(key.key)) {
      store.remove2(key.key);
      return true;
    }
    return false;
  }

  @Override
  public final void removePreference(PreferenceKey key) {
    store.remove2(key.key);
  }

  @Override
  public final boolean hasPreference(PreferenceKey key) {
    return containsPreference(key, true);
  }

  @Override
  public final boolean containsPreference(PreferenceKey key, boolean defaultValue) {
    // The boolean chooses whether cached defaults count.
    return store.contains(key.key, defaultValue);
  }

  @Override
  public final boolean getBoolean(PreferenceKey key) {
    PreferenceValue defValue = defaults.getValue(key);
    if (defValue == null) {
      throw new IllegalStateException("No default for key: " + key);
    }
    if (defValue.type != PreferenceType.Boolean) {
      throw new ClassCastException(
          "Preference default is unexpected type: " + "key=" + key + ", type=" + defValue.type);
    }
    return store.getBoolean(key.key, defValue.getBoolValue());
  }
  
  @Override
  public final int getInt(PreferenceKey key) {
    PreferenceValue defValue = defaults.getValue(key);
    if (defValue == null) {
      throw new IllegalStateException("No default for key: " + key);
    }
    if (defValue.type != PreferenceType.Int) {
      throw new ClassCastException(
          "Preference default is unexpected type: " + "key=" + key + ", type=" + defValue.type);
    }
    return store.getInt(key.key, defValue.getIntValue());
  }

  @Override
  public final long getLong(PreferenceKey key) {
    PreferenceValue defValue = defaults.getValue(key);
    if (defValue == null) {
      throw new IllegalStateException("No default for key: " + key);
    }
    if (defValue.type != PreferenceType.Long) {
      throw new ClassCastException(
          "Preference default is unexpected type: " + "key=" + key + ", type=" + defValue.type);
    }
    return store.getLong(key.key, defValue.getLongValue());
  }

  @Override
  public final String getString(PreferenceKey key) {
    PreferenceValue defValue = getDefinition(key);
    if (defValue.type != PreferenceType.String) {
      throw new ClassCastException(
          "Preference default is unexpected type: " + "key=" + key + ", type=" + defValue.type);
    }
    return store.getString(key.key, defValue.getStringValue());
  }

  @Override
  public final Set<String> getStringSet(PreferenceKey key) {
    PreferenceValue defValue = defaults.getValue(key);
    if (defValue == null) {
      throw new IllegalStateException("No default for key: " + key);
    }
    if (defValue.type != PreferenceType.StringSet) {
      throw new ClassCastException(
          "Preference default is unexpected type: " + "key=" + key + ", type=" + defValue.type);
    }
    return store.getStringSet(key.key, defValue.getStringSetValue());
  }

  @Override
  public final boolean setBoolean(PreferenceKey key, boolean value) {
    return store.putBoolean2(key.key, value);
  }
  
  @Override
  public final boolean setInt(PreferenceKey key, int value) {
    return store.putInt2(key.key, value);
  }

  @Override
  public final boolean setLong(PreferenceKey key, long value) {
    return store.putLong2(key.key, value);
  }

  @Override
  public final boolean setString(PreferenceKey key, String value) {
    if(guard.isValueAllowed(key,value)) {
      return store.putString2(key.key, value);
    } else {
      return false;
    }
  }

  @Override
  public final boolean setStringSet(PreferenceKey key, Set<String> value) {
    return store.putStringSet2(key.key, value);
  }
  
  @Override
  public final boolean setAll(Map<PreferenceKey, PreferenceValue> preferenceValues) {
    Map<String, PreferenceValue> values = new HashMap<String, PreferenceValue>(preferenceValues.size());
    for (Map.Entry<PreferenceKey, PreferenceValue> entry : preferenceValues.entrySet()) {
      PreferenceKey key = entry.getKey();
      PreferenceValue value = entry.getValue();
      values.put(key.key, value);
    }
    return store.putAll(values);
  }

  /**
   * @return true if the entry was successfully added
   */
  @Override
  public final boolean addToStringSet(PreferenceKey key, String entry) {
    final Set<String> set = getStringSet(key);
    Set<String> newSet = new HashSet<String>(set.size() + 1);
    newSet.addAll(set);
    newSet.add(entry);
    setStringSet(key, newSet);
    return newSet.size() > set.size();
  }

  /**
   * @return true if the entry was successfully removed
   */
  @Override
  public final boolean removeFromStringSet(PreferenceKey key, String entry) {
    boolean ret = false;
    // The entry is removed from the set returned by getStringSet, which is written back only when
    // the entry was present.
    final Set<String> set = getStringSet(key);
    if (set.remove(entry)) {
      setStringSet(key, set);
      ret = true;
    }
    return ret;
  }

  @Override
  public final boolean isDeveloperMode() {
    return (getInt(PreferenceKey.DEVELOPER_MODE) > 8);
  }

  private PreferenceValue getDefinition(PreferenceKey key) {
    // Four DNS keys bypass SettingDefaults lookup by key. The flag selects IPv6, and index 0 or 1
    // selects primary or secondary.
    PreferenceValue def;
    if (PreferenceKey.DNS_PRIMARY_DNS_IP.equals(key)) {
      return getDnsServer(false, 0);
    } else if (PreferenceKey.DNS_SECONDARY_DNS_IP.equals(key)) {
      return getDnsServer(false, 1);
    } else if (PreferenceKey.DNS_PRIMARY_DNS_IP6.equals(key)) {
      return getDnsServer(true, 0);
    } else if (PreferenceKey.DNS_SECONDARY_DNS_IP6.equals(key)) {
      return getDnsServer(true, 1);
    } else {
      def = defaults.getValue(key);
      if (def == null) {
        throw new IllegalStateException("No default for key: " + key);
      }
    }
    return def;
  }

  private PreferenceValue getDnsServer(boolean ipv6, int displayIndex) {
    // Reads the DNS method and safe DNS level through getString with their ordinary defaults, then
    // asks SettingDefaults for the matching server.
    final String proxyName = getString(PreferenceKey.DNS_METHOD);
    final String safeDnsType = getString(PreferenceKey.DNS_SAFE_DNS_LEVEL);
    return SettingDefaults.getExplicitDnsServer(proxyName, safeDnsType, ipv6, displayIndex);
  }
}
