/*
 * Keeps per-network Wi-Fi warning state in three private SharedPreferences files. Per-SSID counts
 * and the manually secured SSID data go in ssid_preferences, auto-secured SSIDs in
 * autosecure_preferences, and per-SSID ignore tallies in open_ssid_ignored_preferences. The
 * overridden hooks give the WifiWarningTracker superclass access to this storage, and every write
 * here commits synchronously. The inherited getPort() and the two proceed-without counts set the
 * starting count of an unseen SSID and the count reported when counting is bypassed. The current
 * SSID is read from the system and cached in static fields, so all instances share it.
 */
package com.velledex.cacheengine;

import android.content.Context;
import android.content.SharedPreferences;

import com.velledex.cacheengine.manager.SsidCountRecorder;
import com.velledex.cacheengine.manager.WifiWarningTracker;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.q.error.WrappedException;
import com.velledex.util.ConnectivityUtils;

import java.util.Map;
import java.util.Set;

public final class AutoSecureSettings extends WifiWarningTracker {
  private final String prefsName = "autosecure_preferences";

  private SharedPreferences autoSecurePrefs;
  private SharedPreferences ssidPrefs;
  private SharedPreferences openSsidIgnoredPrefs;

  private Context context;

  public AutoSecureSettings(Context context, SsidCountRecorder ssidTracker,
      Preferences preferences) {
    super(ssidTracker, preferences);
    this.context = context;
    this.ssidPrefs = context.getSharedPreferences("ssid_preferences",
        Context.MODE_PRIVATE);
    this.autoSecurePrefs = context.getSharedPreferences(prefsName,
        Context.MODE_PRIVATE);
    this.openSsidIgnoredPrefs = context.getSharedPreferences(
        "open_ssid_ignored_preferences", Context.MODE_PRIVATE);
  }

  /**
   * commit() writes synchronously; isWarningEnabled reads the same key and treats a missing key as
   * enabled.
   */
  @Override
  protected void applyEnabled(boolean warn) {
    ssidPrefs.edit().putBoolean("warn_unsecured_network", warn).commit();
  }

  @Override
  protected boolean isWarningEnabled() {
    return ssidPrefs.getBoolean("warn_unsecured_network", true);
  }

  /**
   * A null SSID, or the AUTO_WHITELIST_SECURE_WIFIS preference being on, skips the stored tally
   * and reports the disable threshold itself; otherwise an SSID never recorded reads as 0.
   */
  @Override
  protected int getCount(String ssid) {
    if (ssid != null && !prefs.getBoolean(PreferenceKey.AUTO_WHITELIST_SECURE_WIFIS)) {
      return ssidPrefs.getInt(ssid, 0);
    } else {
      return getDisableThreshold();
    }
  }

  /**
   * Adds amount to the stored tally, and only an SSID with no entry yet gets a nonzero start.
   * Example with windowHi 5 and windowLo 2: a success with disableThresh 5 starts from 3, so
   * amount 1 stores 4. A failure starts from -3 only when disableThresh equals windowLo and
   * differs from windowHi; otherwise it starts from 0.
   */
  @Override
  protected void recordCount(String ssid, boolean success,
      int amount) {
    final int disableThresh = getDisableThreshold();
    final int windowLo = getWindowLow();
    final int windowHi = getWindowHigh();
    int defaultValue = 0;
    if (success) {
      if (disableThresh == windowHi) {
        defaultValue = windowHi - windowLo;
      }
    } else {
      if (disableThresh != windowHi && disableThresh == windowLo) {
        defaultValue = windowLo - windowHi;
      }
    }
    // Calculate the new ssid count
    int newValue = ssidPrefs.getInt(ssid, defaultValue) + amount;

    // Update
    ssidPrefs.edit().putInt(ssid, newValue).commit();
  }

  /**
   * The blacklist overrides everything, so a listed SSID is never auto-secured even if it was
   * marked or whitelisted. Otherwise any key present in autosecure_preferences counts, whatever
   * value it holds.
   */
  @Override
  protected boolean isAutoSecured(String ssid) {
    Set<String> blackset = prefs
        .getStringSet(PreferenceKey.SSID_AUTO_SECURE_BLACKLIST);
    if (blackset != null && blackset.contains(ssid)) {
      return false;
    } else {
      Set<String> whiteset = prefs
          .getStringSet(PreferenceKey.SSID_AUTO_SECURE_WHITELIST);
      return autoSecurePrefs.contains(ssid)
          || (whiteset != null && whiteset.contains(ssid));
    }
  }

  /**
   * Only the presence of the key matters to isAutoSecured, and this class never reads the stored
   * value; clearSecured removes the key again.
   */
  @Override
  protected void markSecured(String ssid, String value) {
    autoSecurePrefs.edit().putString(ssid, value).commit();
  }

  @Override
  protected void clearSecured(String ssid) {
    autoSecurePrefs.edit().remove(ssid).commit();
  }

  /**
   * Returns every entry of ssid_preferences. Besides the integer tallies, this includes the
   * warning flag and the manually secured SSID and time keys written to the same file.
   */
  @Override
  protected Map<String, ?> getSsidCounts() {
    return ssidPrefs.getAll();
  }

  /**
   * Resets the tally under the given key to 0. Because the key now exists, recordCount no longer
   * applies its threshold-based starting value to it.
   */
  @Override
  public void setToken(String token) {
    ssidPrefs.edit().putInt(token, 0).commit();
  }

  /**
   * Removes the key from ssid_preferences and returns commit()'s result. That result reports
   * whether the write was persisted, not whether the key existed before.
   */
  @Override
  public boolean isUserNameSet(String ssid) {
    boolean exists = ssidPrefs.edit().remove(ssid).commit();
    return exists;
  }

  /**
   * Refreshes the cached SSID at most once per second, and the first call always reads because the
   * stamp starts at 0. The lock and both cache fields are static, so every instance shares one
   * cached SSID and concurrent callers serialize on the same array.
   */
  @Override
  public String getHost() {
    synchronized (lastCheckedMillis) {
      long now = System.currentTimeMillis();
      if ((now - lastCheckedMillis[0]) > 1000) {
        cachedAddress = ConnectivityUtils.getWifiSsid(context);
        lastCheckedMillis[0] = System.currentTimeMillis();
      }
      return cachedAddress;
    }
  }

  /**
   * Returns the current BSSID, or null when the lookup throws WrappedException.
   */
  @Override
  public String getToken() {
    try {
      return ConnectivityUtils.getWifiBssid(context);
    } catch (WrappedException e) {
      return null;
    }
  }

  /**
   * Counts how often an SSID has been ignored: the first call stores 1 and each later call adds
   * one. isKnownHost only checks that an entry exists.
   */
  @Override
  public void setHost(String ssid) {
    if (openSsidIgnoredPrefs.contains(ssid)) {
      int num = openSsidIgnoredPrefs.getInt(ssid, 0) + 1;
      openSsidIgnoredPrefs.edit().putInt(ssid, num).commit();
    } else {
      openSsidIgnoredPrefs.edit().putInt(ssid, 1).commit();
    }
  }

  @Override
  public boolean isKnownHost(String ssid) {
    return openSsidIgnoredPrefs.contains(ssid);
  }

  /**
   * setProxy and getUserName share the manually_secured_ssid key, and a missing value reads back
   * as an empty string.
   */
  @Override
  public void setProxy(String username) {
    ssidPrefs.edit().putString("manually_secured_ssid", username).commit();
  }

  @Override
  public String getUserName() {
    return ssidPrefs.getString("manually_secured_ssid", "");
  }

  /**
   * getLastSyncTime reads this value back, returning 0 when nothing was saved.
   */
  @Override
  public void setLastConnectTime(long time) {
    ssidPrefs.edit().putLong("manually_secured_ssid_disconnect_time", time)
        .commit();
  }

  @Override
  public long getLastSyncTime() {
    return ssidPrefs.getLong("manually_secured_ssid_disconnect_time", 0L);
  }

  /**
   * Static, so the one-second SSID cache in getHost spans all instances; the one-element array
   * serves as both the shared lock object and a mutable timestamp.
   */
  private static long[] lastCheckedMillis = { 0 };
  private static String cachedAddress = "";

  /**
   * The count at which warnings stop: the larger "proceed without" threshold of the config.
   */
  private int getDisableThreshold() {
    return getPort();
  }

  /**
   * The smaller of the two proceed-without counts; recordCount compares it and getWindowHigh with
   * the disable threshold to pick a new SSID's starting tally.
   */
  private int getWindowLow() {
    return Math.min(insecureProceedWithoutTimes(), secureProceedWithoutTimes());
  }

  private int getWindowHigh() {
    return getPort();
  }
}
