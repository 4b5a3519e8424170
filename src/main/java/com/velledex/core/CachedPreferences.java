/*
 * Layers configured defaults under a PreferenceStore. Each typed getter first asks the wrapped
 * store, then a snapshot map of default values, and only then returns the caller's fallback; every
 * put and remove goes straight to the wrapped store. The snapshot holds only keys whose
 * SettingDefaults definition has usesDefault set, and refreshCache rebuilds it; the constructor
 * runs it once. When refreshCache is asked to notify, it finds keys whose effective default moved
 * and hands a StoreHandle per key, then a ConfigHolder, to the ReportCallback's onCancel. The map
 * is read and replaced only while synchronized on itself.
 */
package com.velledex.core;

import com.velledex.cache4.ReportCallback;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.core.logging.LoggerFactory2;
import java.util.Objects;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

public class CachedPreferences implements PreferenceStore {

  public static String preferencesNamespace = "com.mobolize.cachefront.sharedpreferences";
  
  private static final Logger logger = LoggerFactory2.INSTANCE
      .getLogger(CachedPreferences.class.getName());
  
  private final PreferenceStore store;
  private final SettingDefaults defaults;
  private final ReportCallback eventBus;
  /**
   * Maps a key string to its default value, boxed as the definition's type. Getters cast entries
   * to the type they return, so a mismatch throws ClassCastException.
   */
  private final Map<String, Object> cachedValues = new HashMap<String, Object>();
  
  /**
   * All three collaborators are required. The cache is filled with notifyChange false, so
   * construction sends no events.
   */
  public CachedPreferences(PreferenceStore store, SettingDefaults defaults, ReportCallback eventBus) {
    if(store == null) {
      throw new NullPointerException("SharedPreferences cannot be null.");
    }
    if(defaults == null) {
      throw new NullPointerException("PreferenceDefaults cannot be null.");
    }
    if(eventBus == null) {
      throw new NullPointerException("EventBus cannot be null.");
    }
    this.store = store;
    this.defaults = defaults;
    this.eventBus = eventBus;
    refreshCache(false);
  }
  
  /**
   * Builds the new snapshot outside the lock, then swaps it in by clearing and refilling the
   * shared map under the lock, so readers never see a half-built map. Example: a usesDefault Int
   * definition changes from 10 to 20 and the store has no value for that key. A call with true
   * reports the key, and the next getInt returns 20.
   */
  public final void refreshCache(boolean notifyChange) {
    Map<String, Object> newCachedValues = new HashMap<String, Object>();
    // Snapshot the defaults.
    for (PreferenceKey key : PreferenceKey.values()) {
      PreferenceValue definition = defaults.getValue(key);
      if (definition != null && definition.usesDefault) {
        Object value = definition.getValue();
        newCachedValues.put(key.key, value);
      }
    }
    MoboConfig config = MoboConfigInstance.get();
    config.getGlobal();
    List<String> changed = null;
    // getChangedKeys must run here, inside the lock and before clear, because it compares the
    // current definitions with the old snapshot. After the swap it would compare against the new
    // values instead.
    synchronized (cachedValues) {
      if (notifyChange) {
        changed = getChangedKeys();
      }
      cachedValues.clear();
      cachedValues.putAll(newCachedValues);
    }
    // Events are sent after the lock is released, so other threads reading preferences are not
    // blocked while listeners run.
    if (changed != null) {
      for (String key : changed) {
        StoreHandle handle = new StoreHandle(this.store, key, this.defaults);
        this.eventBus.onCancel(handle);
      }
    }
    // The ConfigHolder event goes out on every notifying refresh, even when no key changed.
    if (notifyChange) {
      ConfigHolder cfgHolder = new ConfigHolder(config);
      this.eventBus.onCancel(cfgHolder);
    }
  }
  
  /**
   * Lists keys whose current default differs from the cached snapshot. Only definitions with
   * usesDefault are checked, and the caller must hold the cachedValues lock.
   */
  private List<String> getChangedKeys() {
    List<String> changed = new LinkedList<String>();
    for (PreferenceKey key : PreferenceKey.values()) {
      PreferenceValue definition = defaults.getValue(key);
      if (definition != null && definition.usesDefault) {
        switch (definition.type) {
          case Boolean:
            String keyBool = key.key;
            boolean stored = definition.getBoolValue();
            // A key the store already holds is skipped because the stored value hides the default,
            // so a changed default there is not reported. The same test guards each case below.
            if (!this.store.contains(keyBool)) {
              // A key newly marked usesDefault has no old cached value and counts as changed.
              Boolean rt = (Boolean) this.cachedValues.get(keyBool);
              if (rt == null || stored != rt) {
                changed.add(keyBool);
              }
            }
            break;
          case Int:
            String keyInt = key.key;
            int ivstored = definition.getIntValue();
            if (!this.store.contains(keyInt)) {
              Integer irt = (Integer) this.cachedValues.get(keyInt);
              if (irt == null || ivstored != irt) {
                changed.add(keyInt);
              }
            }
            break;
          case Long:
            String keyLong = key.key;
            long lvstored = definition.getLongValue();
            if (!this.store.contains(keyLong)) {
              Long rt = (Long) this.cachedValues.get(keyLong);
              if (rt == null || lvstored != rt) {
                changed.add(keyLong);
              }
            }
            break;
          case Float:
            String keyFloat = key.key;
            float fvstored = definition.getFloatValue();
            if (!this.store.contains(keyFloat)) {
              Float frt = (Float) this.cachedValues.get(keyFloat);
              // Comparison is by unboxed value, so a NaN default differs from itself and is
              // reported on every notifying refresh.
              if (frt == null || fvstored != frt) {
                changed.add(keyFloat);
              }
            }
            break;
          case String:
            String keyStr = key.key;
            String dvstored = definition.getStringValue();
            if (!this.store.contains(keyStr)) {
              String dvrt = (String) this.cachedValues.get(keyStr);
              // Both sides pass through TextUtils2.nullToEmpty before equals. The boxed cases
              // above instead treat a missing cache entry as changed through a null test.
              if (!TextUtils2.nullToEmpty(dvstored).equals(TextUtils2.nullToEmpty(dvrt))) {
                changed.add(keyStr);
              }
            }
            break;
          case StringSet:
            String keySet = key.key;
            Set<String> ssvstored = definition.getStringSetValue();
            if (!this.store.contains(keySet)) {
              Object ssrt = this.cachedValues.get(keySet);
              // Objects.equals treats two nulls as equal and otherwise compares the sets by
              // content.
              if (!Objects.equals(ssvstored, ssrt)) {
                changed.add(keySet);
              }
            }
            break;
          default:
            break;
        }
      }
    }
    return changed;
  }
  
  @Override
  public final boolean contains(String key) {
    return contains(key, true);
  }
  
  @Override
  public final boolean contains(String key, boolean countDefaults) {
    synchronized (cachedValues) {
      if (!store.contains(key) && (!countDefaults || !cachedValues.containsKey(key))) {
        return false;
      }
    }
    return true;
  }
  
  @Override
  public final boolean getBoolean(String key, boolean defaultValue) {
    logger.trace("getBoolean, key: {}", key);
    GlobalConfig global = MoboConfigInstance.get().getGlobal();
    // Each guard calls getBoolean again for a FEATURE_OVERRIDE key with fallback true, so an
    // override absent from store and snapshot leaves the feature on. A global hide flag or a false
    // override forces false before any stored value is consulted.
    if ((PreferenceKey.WIFI_PRIVACY.key.equals(key) && (global.isHideSecureWifi() || !getBoolean(PreferenceKey.FEATURE_OVERRIDE_SECURE.key, true)))) {
      logger.trace("{} disabled because hidden or feature disabled", key);
      return false; //hidden supercedes everything
    }    
    if ((PreferenceKey.WIFI_LOADBAL_ENABLED.key.equals(key) || PreferenceKey.DOUBLE_TAP.key.equals(key)) && (global.isHideWifiBoost() || !getBoolean(PreferenceKey.FEATURE_OVERRIDE_BOND.key, true))) {
      logger.trace("{} disabled because hidden or feature disabled", key);
      return false; //hidden supercedes everything
    }
    if ((PreferenceKey.BLACKLIST_ENABLED.key.equals(key) || PreferenceKey.DNS_USE_SAFE_DNS.key.equals(key)) && (global.isHideSafeWeb() || !getBoolean(PreferenceKey.FEATURE_OVERRIDE_BLOCK.key, true))) {
      logger.trace("{} disabled because hidden or feature disabled", key);
      return false; //hidden supercedes everything
    }
    // A stored value wins over the snapshot, so a user setting survives refreshCache. The store is
    // asked twice here, once for the log line.
    if (store.contains(key)) {
      logger.trace("from preferences: {}={}", key, store.getBoolean(key, defaultValue));
      return store.getBoolean(key, defaultValue);
    }
    synchronized (cachedValues) {
      if (cachedValues.containsKey(key)) {
        logger.trace("from yml map: {}={}", key, cachedValues.get(key));
        // Throws ClassCastException if the snapshot holds a value of another type for this key;
        // the other getters cast the same way.
        return (Boolean) cachedValues.get(key);
      }
    }
    logger.trace("defValues: {}={}", key, defaultValue);
    return defaultValue;
  }
  
  @Override
  public final float getFloat(String key, float defaultValue) {
    if (store.contains(key)) {
      return store.getFloat(key, defaultValue);
    }
    synchronized (cachedValues) {
      if (cachedValues.containsKey(key)) {
        return (Float) cachedValues.get(key);
      }
    }
    return defaultValue;
  }
  
  @Override
  public final int getInt(String key, int defaultValue) {
    if (store.contains(key)) {
      return store.getInt(key, defaultValue);
    }
    synchronized (cachedValues) {
      if (cachedValues.containsKey(key)) {
        return (Integer) cachedValues.get(key);
      }
    }
    return defaultValue;
  }
  
  @Override
  public final long getLong(String key, long defaultValue) {
    if (store.contains(key)) {
      return store.getLong(key, defaultValue);
    }
    synchronized (cachedValues) {
      if (cachedValues.containsKey(key)) {
        return (Long) cachedValues.get(key);
      }
    }
    return defaultValue;
  }
  
  @Override
  public final String getString(String key, String defaultValue) {
    logger.trace("getString, key: {}", key);
    GlobalConfig global = MoboConfigInstance.get().getGlobal();
    // The two data-saving keys read as "0" whenever the data-saver section is hidden or its
    // override is false, regardless of store or snapshot.
    if ((PreferenceKey.OPTIMIZATION_LEVEL.key.equals(key) || PreferenceKey.DATA_SAVINGS_LEVEL_UI.key.equals(key)) && (global.isHideDataSaver() || !getBoolean(PreferenceKey.FEATURE_OVERRIDE_OPTIMIZE.key, true))) {
      logger.trace("{} disabled by hiding or feature override", key);
      return "0"; //hidden supercedes everything
    }
    if (store.contains(key)) {
      String value = store.getString(key, defaultValue);
      logger.trace("from preferences: {}={}", key, value);
      return value;
    }
    synchronized(cachedValues) {
      if (cachedValues.containsKey(key)) {
        logger.trace("from yml map: {}={}", key, cachedValues.get(key));
        return (String) cachedValues.get(key);
      }
    }
    logger.trace("defValue: {}={}", key, defaultValue);
    return defaultValue;
  }
  
  @Override
  public final Set<String> getStringSet(String key, Set<String> defaultValue) {
    if (store.contains(key)) {
      return store.getStringSet(key, defaultValue);
    }
    synchronized (cachedValues) {
      if (cachedValues.containsKey(key)) {
        return (Set<String>) cachedValues.get(key);
      }
    }
    return defaultValue;
  }
  
  @Override
  public final boolean putBoolean2(String key, boolean value) {
    return store.putBoolean2(key, value);
  }
  
  @Override
  public final boolean putInt2(String key, int value) {
    return store.putInt2(key, value);
  }
  
  @Override
  public final boolean putLong2(String key, long value) {
    return store.putLong2(key, value);
  }
  
  @Override
  public final boolean putString2(String key, String value) {
    return store.putString2(key, value);
  }
  
  @Override
  public final boolean putStringSet2(String key, Set<String> value) {
    return store.putStringSet2(key, value);
  }
  
  @Override
  public final void remove2(String key) {
    store.remove2(key);
  }
  
  @Override
  public final boolean putAll(Map<String, PreferenceValue> values) {
    return store.putAll(values);
  }

}
