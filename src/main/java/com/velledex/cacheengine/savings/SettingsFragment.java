/*
 * Builds and runs the client's settings screen on top of an injected typed Preferences store,
 * which it treats as the source of truth over the widgets. onActivityCreated injects dependencies,
 * points the preference manager at the app's preferences file and inflates the XML. It then copies
 * stored values into each widget with persistence switched off, and attaches listeners that
 * validate text fields or run one-shot actions. Later edits arrive in onSharedPreferenceChanged,
 * which dispatches on the key to parse text stubs into typed settings and refresh summaries.
 * onResume and onPause pair up the state receiver and change-listener hand-offs. A hidden
 * developer category appears only after eight taps on the developer-mode entry.
 */
package com.velledex.cacheengine.savings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.widget.Toast;

import com.velledex.billing.google.AbstractBillingProvider;
import com.velledex.billing.google.GooglePlayBillingProvider;
import com.velledex.cache2.ConnectionContext;
import com.velledex.cache4.DynamicCacheAllocator;
import com.velledex.cache4.BillingSettings;
import com.velledex.cache4.ReportCallback;
import com.velledex.device.BlacklistStore;
import com.velledex.datasource.cache.DataUsageAggregator;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheHolder;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.PreferenceChangeEventHandler;
import com.velledex.cacheengine.ProblemReportNotifier;
import com.velledex.cacheengine.manager.CacheManager;
import com.velledex.cacheengine.manager.CacheStateReceiver;
import com.velledex.cacheengine.manager.ClientManager;
import com.velledex.cacheengine.manager.CommandCallback;
import com.velledex.cacheengine.manager.ManagerService;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.cacheengine.manager.ServiceManagerDelegate;
import com.velledex.cacheengine.preference.DnsPreference;
import com.velledex.cacheengine.preference.YesNoPreference;
import com.velledex.common.billing.ProductManager;
import com.velledex.common.billing.ProductManagerFactory;
import com.velledex.common.billing.core.BillingResponse;
import com.velledex.common.billing.core.LicenseManager;
import com.velledex.common.billing.method.BillingSetupListener;
import com.velledex.common.billing.mmc.Purchase2;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.storage.base.StorageManager;
import com.velledex.common.cache3.ConnectionDao;
import com.velledex.common.cache3.StoreFactory;
import com.velledex.common.util.LicenseFeatures;
import com.velledex.core.CacheMode2;
import com.velledex.core.Callback;
import com.velledex.core.DateFormatter;
import com.velledex.core.Diagnostics;
import com.velledex.core.FileHelper;
import com.velledex.core.PreferenceKey;
import com.velledex.core.PreferenceKeys;
import com.velledex.core.Preferences;
import com.velledex.q.error.WrappedException;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.q.paths.AppDirectory;
import com.velledex.logging.LogLevel;
import com.velledex.proxyserver.ProxyConnectionManager;
import com.velledex.proxyserver.ProxyRequestListener;
import com.velledex.proxyserver.ProxyRequestRouter;
import com.velledex.proxyserver.ClientConnection;
import com.velledex.resources.AppResources;
import com.velledex.util.NotificationOverlayManager;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Fragment containing the client settings.
 */
public class SettingsFragment extends PreferenceFragment implements
    OnSharedPreferenceChangeListener, CommandCallback, BillingSetupListener {

  @Inject
  protected ProductManagerFactory dataStore;

  /**
   * Used only when the MMC address changes, to blank the agent GUID in the live preferences
   * object.
   */
  @Inject
  protected StorageManager preferencesHolder;

  /**
   * Typed settings store that seeds every widget and receives every validated edit; widgets are
   * refreshed from it after each write.
   */
  @Inject
  protected Preferences settings;

  @Inject
  protected BillingSettings networkState;

  /**
   * Gives the server address used by the cache-clear toggle and the manager service whose cache
   * allocator feeds the cache summary.
   */
  @Inject
  protected ClientManager reporter;

  /**
   * Its network type is passed to onStateChanged on each resume to set the enabled state of the
   * enable checkbox.
   */
  @Inject
  protected ServiceManagerDelegate serviceState;

  /**
   * Source of the ConnectionDao whose posted marks the resend toggle clears.
   */
  @Inject
  protected StoreFactory mmcClient;

  @Inject
  protected BlacklistStore blockedSites;

  /**
   * Asked for the overlay permission when a toggle built by createToggleListener turns on, and on
   * resume in developer mode.
   */
  @Inject
  protected CacheManager cacheManager;

  /**
   * Gets changeListener through onSuccess in onResume and through onFailure in onPause, so the two
   * calls pair up across each resume/pause cycle.
   */
  @Inject
  protected ReportCallback receiverRegistry;

  /**
   * Receives the new double-tap flag whenever that key changes.
   */
  @Inject
  protected ProxyConnectionManager proxyController;

  /**
   * Enabled and disabled along with the stats-by-app checkbox; if its reader has failed, that
   * checkbox is removed.
   */
  @Inject
  protected ProxyRequestListener proxyManager;

  /**
   * Receives the duplicate-response flag as forceRefresh and the Chrome caching flag.
   */
  @Inject
  protected ConnectionContext preferenceHelper;

  /**
   * Only read here, always behind a null check, in onBillingSetupFinished and onStop.
   */
  ProductManager billingProvider;

  private static final Logger LOGGER = LoggerFactory2.INSTANCE
      .getLogger(SettingsFragment.class.getName());

  /**
   * Looks up the key and, if the widget exists, casts it to YesNoPreference, turns off persistence
   * so the toggle acts as a one-shot action, and attaches the listener. A missing key is silently
   * ignored; a widget of another type fails the cast.
   */
  private static void bindBooleanPreference(final PreferenceScreen preferenceScreen,
      String preferenceKey, Preference.OnPreferenceChangeListener
      onPreferenceChangeListener) {

    Preference pref = preferenceScreen.findPreference(preferenceKey);
    if (pref != null) {
      YesNoPreference yesNoPref = (YesNoPreference) pref;
      yesNoPref.setPersistent(false);
      yesNoPref.setOnPreferenceChangeListener(onPreferenceChangeListener);
    }
  }

  @Override
  @SuppressWarnings("deprecation")
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    PreferenceScreen ps;
    CheckBoxPreference pref;
    EditTextPreference edittextPref;
    PreferenceCategory preferenceCategory;

    // Injection has to run before any injected field is used, and every later step in this method
    // reads those fields.
    CacheEngineComponent cacheEngine = (CacheEngineComponent) CacheHolder.INSTANCE
        .getCache(getActivity().getApplicationContext()).load();
    cacheEngine.inject(this);

    // Built here and handed to receiverRegistry on each resume and pause.
    changeListener = new PreferenceChangeEventHandler(this);

    // The file name must be set before the XML is inflated so widgets bind to that file;
    // setDefaultValues with readAgain true applies XML defaults for any keys not yet stored there.
    if (CacheUtilities.MOBOLIZE_SHAREDPREFS_FILENAME != null) {
      getPreferenceManager().setSharedPreferencesName(
          CacheUtilities.MOBOLIZE_SHAREDPREFS_FILENAME);
      PreferenceManager.setDefaultValues(getActivity(),
          CacheUtilities.MOBOLIZE_SHAREDPREFS_FILENAME, 0,
          AppResources.xml.settingsfragment,
          true);
    }

    addPreferencesFromResource(AppResources.xml.settingsfragment);
    ps = getPreferenceScreen();
    // Category holding the hidden and developer settings; it is removed or re-added as a whole
    // further down.
    preferenceCategory = (PreferenceCategory)
        ps.findPreference("pref_cat_dev");

    pref = (CheckBoxPreference) ps.findPreference(PreferenceKey.GUI_NOTIFICATION_ICON_SHOW.key);

    // Persistence is turned off while seeding so that setChecked does not write the store's value
    // back into the shared preferences file; it is turned back on so later user edits persist.
    pref.setPersistent(false);
    pref.setChecked(settings.getBoolean(PreferenceKey.GUI_NOTIFICATION_ICON_SHOW));
    pref.setPersistent(true);

    Preference cachePercentPreference = ps.findPreference(PreferenceKey.CACHE_PERCENT.key);
    // The default cache percentage comes from the global config, not from the XML.
    cachePercentPreference.setDefaultValue(MoboConfigInstance.get().getGlobal()
        .getDynamicCacheTotalSizePercentDefault());

    // The throttling override is shown as both text and summary; clearing it later sets
    // CLEAR_MAX_KBPS in onSharedPreferenceChanged.
    edittextPref = (EditTextPreference) ps
        .findPreference(PreferenceKeys.deprecatedThrottlingMaxKbpsOverrideKey);

    edittextPref.setPersistent(false);
    String userValue = settings
        .getString(PreferenceKey.THROTTLING_MAX_KBPS_OVERRIDE);
    edittextPref.setSummary(userValue);
    edittextPref.setPersistent(false);
    edittextPref.setText(userValue);
    edittextPref.setPersistent(true);

    pref = (CheckBoxPreference) ps.findPreference(PreferenceKey.ALLOW_WIFI_COMPRESSION
        .key);

    pref.setPersistent(false);
    pref.setChecked(settings.getBoolean(PreferenceKey.ALLOW_WIFI_COMPRESSION));
    pref.setPersistent(true);

    pref = (CheckBoxPreference) ps.findPreference(PreferenceKey.DISPLAY_USER_ACTIVITY.key);

    pref.setPersistent(false);
    pref.setChecked(settings.getBoolean(PreferenceKey.DISPLAY_USER_ACTIVITY));
    pref.setPersistent(true);

    pref = (CheckBoxPreference) ps.findPreference(PreferenceKey.WIFI_LOADBAL_ENABLED
        .key);

    pref.setPersistent(false);
    // Seeded through LicenseFeatures rather than the raw boolean, so the license check decides
    // what the checkbox shows.
    pref.setChecked(LicenseFeatures.isWifiLoadBalancingEnabled(settings));
    pref.setPersistent(true);

    pref = (CheckBoxPreference) ps.findPreference(PreferenceKey.WIFI_LOADBAL_ROAMING
        .key);

    pref.setPersistent(false);
    pref.setChecked(settings.getBoolean(PreferenceKey.WIFI_LOADBAL_ROAMING));
    pref.setPersistent(true);

    edittextPref = (EditTextPreference) ps.findPreference(PreferenceKeys.wifiLoadbalPercentKey);

    edittextPref.setPersistent(false);
    edittextPref.setText(settings.getString(PreferenceKey.WIFI_LOADBAL_PERCENT));
    edittextPref.setPersistent(true);

    pref = (CheckBoxPreference) ps.findPreference(PreferenceKey.WIFI_RSSI_AUTOSWITCH.key);

    pref.setPersistent(false);
    pref.setChecked(settings.getBoolean(PreferenceKey.WIFI_RSSI_AUTOSWITCH));
    pref.setPersistent(true);

    pref = (CheckBoxPreference) ps.findPreference(PreferenceKey.BOND_SWITCH_RESETHANDLERS
        .key);

    pref.setPersistent(false);
    pref.setChecked(settings.getBoolean(PreferenceKey.BOND_SWITCH_RESETHANDLERS));
    pref.setPersistent(true);

    updateMmcSummary();

    EditTextPreference mmcRequestIntervalStringPreference = (EditTextPreference) ps
        .findPreference(PreferenceKey.MMC_REQUEST_INTERVAL_STRING.key);
    // The interval is stored as a long and shown through a text stub; edits are parsed back into
    // the long in onSharedPreferenceChanged.
    long mmcRequestInterval = settings.getLong(PreferenceKey.MMC_REQUEST_INTERVAL);
    String mmcRequestIntervalText = Long.toString(mmcRequestInterval);
    mmcRequestIntervalStringPreference.setSummary(mmcRequestIntervalText);
    mmcRequestIntervalStringPreference.setPersistent(false);
    mmcRequestIntervalStringPreference.setText(mmcRequestIntervalText);
    mmcRequestIntervalStringPreference.setPersistent(true);

    EditTextPreference doubleTapMinRssiStringPreference = (EditTextPreference) ps
        .findPreference(PreferenceKey.DOUBLE_TAP_MINRSSI.key);
    String doubleTapMinRssiText = settings.getString(PreferenceKey.DOUBLE_TAP_MINRSSI);
    doubleTapMinRssiStringPreference.setSummary(doubleTapMinRssiText);
    // Persistence stays off here, unlike the pattern above, because the change listener stores the
    // value itself through applyValidatedValue.
    doubleTapMinRssiStringPreference.setPersistent(false);
    doubleTapMinRssiStringPreference.setText(doubleTapMinRssiText);
    doubleTapMinRssiStringPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

      @Override
      public final boolean onPreferenceChange(Preference pref, Object newValue) {
        return applyValidatedValue(PreferenceKey.DOUBLE_TAP_MINRSSI,
            (String) newValue, new Callback<Integer>() {
              @Override
              public final void callback(Integer rssi) {
                // Accepts only values from -90 to -40 inclusive: -60 passes, -95 and -30 throw.
                // Text that is not a number already fails parseInt before this runs.
                if (rssi > -40 || rssi < -90) {
                  throw new IllegalArgumentException("Invalid RSSI, must be -40 <= RSSI <= -90");
                }
              }
            });
      }
    });

    EditTextPreference doubleTapGoodWiFiConnectionsStringPreference = (EditTextPreference) ps
        .findPreference("doubletap_good_wifi_connections_threshold_stub");
    // The integer threshold is shown as text; edits to the stub are parsed back into the int
    // setting in onSharedPreferenceChanged.
    String doubleTapGoodWiFiConnectionsText = String.valueOf(settings
        .getInt(PreferenceKey.DOUBLE_TAP_GOOD_WIFI_CONNECTIONS_THRESHOLD));
    doubleTapGoodWiFiConnectionsStringPreference.setSummary(doubleTapGoodWiFiConnectionsText);
    doubleTapGoodWiFiConnectionsStringPreference.setPersistent(false);
    doubleTapGoodWiFiConnectionsStringPreference.setText(doubleTapGoodWiFiConnectionsText);
    doubleTapGoodWiFiConnectionsStringPreference.setPersistent(true);

    EditTextPreference doubleTapGoodWiFiReadsStringPreference = (EditTextPreference) ps
        .findPreference("doubletap_good_wifi_reads_threshold_stub");
    String doubleTapGoodWiFiReadsText = String.valueOf(settings
        .getInt(PreferenceKey.DOUBLE_TAP_GOOD_WIFI_READS_THRESHOLD));
    doubleTapGoodWiFiReadsStringPreference.setSummary(doubleTapGoodWiFiReadsText);
    doubleTapGoodWiFiReadsStringPreference.setPersistent(false);
    doubleTapGoodWiFiReadsStringPreference.setText(doubleTapGoodWiFiReadsText);
    doubleTapGoodWiFiReadsStringPreference.setPersistent(true);

    CheckBoxPreference forwardAllCellularTrafficPreference = (CheckBoxPreference) ps
        .findPreference(PreferenceKey.FORWARD_ALL_CELLULAR_TRAFFIC.key);
    forwardAllCellularTrafficPreference.setPersistent(false);
    forwardAllCellularTrafficPreference.setChecked(settings
        .getBoolean(PreferenceKey.FORWARD_ALL_CELLULAR_TRAFFIC));
    forwardAllCellularTrafficPreference.setPersistent(true);

    EditTextPreference vpnMTUStringPreference = (EditTextPreference) ps.findPreference(
        PreferenceKey.VPN_MTU.key);
    String vpnMTUText = settings.getString(PreferenceKey.VPN_MTU);
    vpnMTUStringPreference.setSummary(vpnMTUText);
    vpnMTUStringPreference.setPersistent(false);
    // Persistence also stays off for the MTU, since applyValidatedValue writes the accepted string
    // to the store.
    vpnMTUStringPreference.setText(vpnMTUText);
    vpnMTUStringPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

      @Override
      public final boolean onPreferenceChange(Preference pref, Object newValue) {
        return applyValidatedValue(PreferenceKey.VPN_MTU, (String) newValue, new Callback<Integer>() {
          @Override
          public final void callback(Integer mtu) {
            // x & (x - 1) clears the lowest set bit, so it is zero only for powers of two: 2048 &
            // 2047 is 0 and passes, while 1500 & 1499 is 1496 and throws.
            if ((mtu & (mtu - 1)) != 0) {
              throw new IllegalArgumentException("Invalid MTU, must be power of 2");
            }
            // Combined with the power-of-two rule, 1500 itself can never pass, so the smallest
            // value accepted is 2048, provided the connection buffer size is at least that.
            if (mtu < 1500 || mtu > ClientConnection.getBufferSize()) {
              throw new IllegalArgumentException("Invalid MTU, must be 1500 <= MTU <= "
                  + ClientConnection.getBufferSize());
            }
          }
        });
      }
    });

    PreferenceKey statsByAppKey = PreferenceKey.STATS_BY_APP;
    // The default is built as a string and parsed back below; it is used only when the store has
    // no value for this key.
    String statsByAppDefaultValue = MoboConfigInstance.get().getGlobal()
        .isUseProcReader() ? "true" : "false";
    OnPreferenceChangeListener statsByAppChangeHandler = new OnPreferenceChangeListener() {
      @Override
      public final boolean onPreferenceChange(Preference pref, Object newValue) {
        // The handler writes the store itself because the checkbox is non-persistent, then sets
        // the proxy listener and the static browserAppMode flag to match. Returning true lets the
        // checkbox show the new state.
        settings.setBoolean(PreferenceKey.STATS_BY_APP,
            (Boolean) newValue);
        LOGGER.info(PreferenceKeys.deprecatedStatsByAppKey + " new value=" + newValue);
        if ((Boolean) newValue == true) {
          proxyManager.setEnabled(true);
          DataUsageAggregator.browserAppMode = true;
        } else {
          proxyManager.setEnabled(false);
          DataUsageAggregator.browserAppMode = false;
        }
        return true;
      }
    };

    Preference statsByAppPreference = ps.findPreference(statsByAppKey.key);
    if (statsByAppPreference != null) {
      CheckBoxPreference statsByAppCheckboxPreference = (CheckBoxPreference) statsByAppPreference;
      statsByAppCheckboxPreference.setPersistent(false);
      statsByAppCheckboxPreference.setOnPreferenceChangeListener(statsByAppChangeHandler);
      // Seeds the checkbox from the config default only for a first run; a stored value is applied
      // further down.
      if (!settings.hasPreference(statsByAppKey)) {
        statsByAppCheckboxPreference.setChecked(Boolean.parseBoolean(statsByAppDefaultValue));
      }
    } else {
      LOGGER.error("Invalid preference specified: " + statsByAppKey);
    }

    bindBooleanPreference(ps, PreferenceKey.CACHE_CLEAR_FLAG.key,
        new Preference.OnPreferenceChangeListener() {

          @Override
          public final boolean onPreferenceChange(Preference preference,
              Object newValue) {
            // Turning this toggle on calls CacheUtilities.reportFailure with the reporter's server
            // address; the call is skipped when that address is empty.
            if ((Boolean) newValue == true) {
              String reportingUrl = reporter.getServerAddress();
              if (reportingUrl.length() > 0) {
                CacheUtilities.reportFailure(reportingUrl, getActivity());
              }
            }
            return true;
          }
        });

    bindBooleanPreference(ps, PreferenceKey.CLEAR_BLOCKED_SITES.key,
        new Preference.OnPreferenceChangeListener() {

          @Override
          public final boolean onPreferenceChange(Preference preference,
              final Object newValue) {
            if ((Boolean) newValue == true) {
              blockedSites.clear();
            }
            return true;
          }
        });

    bindBooleanPreference(ps, PreferenceKey.COPY_APPDATA.key,
        new Preference.OnPreferenceChangeListener() {

          @Override
          public final boolean onPreferenceChange(Preference preference,
              final Object newValue) {
            if ((Boolean) newValue == true) {
              try {
                // Copies every file in the database directory whose name matches the regex .*\.db
                // into the app's external files directory and returns the count; a count of zero
                // shows an error dialog instead of a toast.
                int copied = FileHelper.copyMatchingFiles(AppDirectory.DATABASE_DIR.toString(),
                    ".*\\.db", getActivity().getExternalFilesDir(null).getAbsolutePath());
                if (copied == 0) {
                  NotificationOverlayManager.showErrorDialog(
                      getActivity(), "Copy failed", "No files found matching: "
                          + AppDirectory.DATABASE_DIR.toString() + "/.*\\.db",
                          AppResources.string.ok, false);
                }
              } catch (WrappedException e) {
                NotificationOverlayManager.showErrorDialog(getActivity(), "Copy failed",
                    e.getMessage(), AppResources.string.ok, false);
              }
            }
            return true;
          }
        });

    bindBooleanPreference(ps, PreferenceKey.TRACE_DUMP.key,
        new Preference.OnPreferenceChangeListener() {

          @Override
          public final boolean onPreferenceChange(Preference preference, final Object newValue) {
            if ((Boolean) newValue == true) {
              try {
                // The file name carries a timestamp in yyyy-MM-dd-HHmmss form under the user
                // directory's logs folder, so repeated dumps do not overwrite each other.
                String path = AppDirectory.USER_DIR.getDir() + "/logs/tracedump-"
                    + DateFormatter.formatDate(System.currentTimeMillis(), "yyyy-MM-dd-HHmmss")
                    + ".txt";
                Diagnostics.dumpThreads(path);
                Toast.makeText(getActivity(), "Saved: " + path, Toast.LENGTH_SHORT).show();
              } catch (IOException e) {
                Toast.makeText(getActivity(), "Error: " + e.getMessage(), Toast.LENGTH_SHORT)
                    .show();
              }
            }
            return true;
          }
        });

    bindBooleanPreference(ps, "resend_network_access_point_mmc",
        new Preference.OnPreferenceChangeListener() {

          @Override
          public final boolean onPreferenceChange(Preference preference, final Object newValue) {
            if ((Boolean) newValue == true) {
              // Any exception from opening the DAO or clearing the marks is shown as a toast, and
              // the toggle still returns true.
              ConnectionDao dao = mmcClient.getConnectionDao();
              try {
                // The posted marks are cleared, so the next sync with MMC sends every access
                // point again.
                dao.open();
                dao.clearPostedToMmc();
                Toast.makeText(getActivity(), "Cleared Network Access Point posted to MMC",
                    Toast.LENGTH_SHORT).show();
              } catch (Exception e) {
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
              }
            }
            return true;
          }
        });

    // Created here and registered in onResume, so onActivityCreated must run before the first
    // resume.
    stateReceiver = new CacheStateReceiver(this);

    // With no external files directory, the save-to-SD checkbox is removed from the developer
    // category.
    File external = getActivity().getExternalFilesDir(null);
    if (external != null) {
      updateSaveToSdState();
    } else {
      preferenceCategory.removePreference((CheckBoxPreference) findPreference("savetosd"));
    }

    // These refreshes all look up inflated widgets, so they must come after
    // addPreferencesFromResource.
    updateDebugModeSummary();
    updateLogLevel();
    updateDuplicateResponse();
    updateOptimizationSummary();
    updateDcpRegionSummary();
    ((CheckBoxPreference) findPreference(PreferenceKeys.deprecatedStatsByAppKey))
        .setChecked(settings.getBoolean(PreferenceKey.STATS_BY_APP));
    updateDnsSummary();

    // isDebugSupported returns false in this class, so the Chrome caching entry is removed unless
    // a subclass overrides it.
    if (isDebugSupported()) {
      updateChromeDcpCaching();
    } else {
      preferenceCategory.removePreference(
          findPreference(PreferenceKeys.deprecatedChromeDcpCachingEnableKey));
    }

    // With ALLOW_DISABLE set, the global-proxy checkbox stays but is forced off and disabled below
    // API 18; without it, the checkbox is removed.
    if (settings.getBoolean(PreferenceKey.ALLOW_DISABLE)) {
      if (Build.VERSION.SDK_INT < 18) {
        CheckBoxPreference checkbox = (CheckBoxPreference) findPreference(
            PreferenceKey.PROXY_USE_GLOBALPROXY.key);
        checkbox.setChecked(false);
        checkbox.setEnabled(false);
      }
    } else {
      preferenceCategory.removePreference(findPreference(PreferenceKey.PROXY_USE_GLOBALPROXY.key));
    }

    pref = (CheckBoxPreference) ps.findPreference(PreferenceKey.DOUBLE_TAP.key);
    if (pref != null) {
      pref.setPersistent(false);
      // Turning double tap on through this listener also asks for the overlay permission.
      pref.setChecked(LicenseFeatures.isDoubleTapEnabled(settings));
      pref.setPersistent(true);
      pref.setOnPreferenceChangeListener(createToggleListener());
    }

    pref = (CheckBoxPreference) ps.findPreference(PreferenceKey.SHOW_BANDWIDTH_OVERLAY.key);
    if (pref != null) {
      pref.setPersistent(false);
      // The bandwidth overlay checkbox is seeded from the same LicenseFeatures Wi-Fi
      // load-balancing check as above.
      pref.setChecked(LicenseFeatures.isWifiLoadBalancingEnabled(settings));
      pref.setPersistent(true);
      pref.setOnPreferenceChangeListener(createToggleListener());
    }

    updateWifiThresholdSummary();
    edittextPref = (EditTextPreference) findPreference("wifi_loadbal_wifithreshold_stub");
    // The int is shown as text here without toggling persistence; edits are handled by the
    // wifi_loadbal_wifithreshold_stub branch of onSharedPreferenceChanged.
    edittextPref.setText("" + settings.getInt(PreferenceKey.WIFI_LOADBAL_WIFITHRESHOLD));

    pref = (CheckBoxPreference) ps.findPreference(PreferenceKey.NOTIFY_OPEN_WIFI.key);

    pref.setPersistent(false);
    pref.setChecked(settings.getBoolean(PreferenceKey.NOTIFY_OPEN_WIFI));
    pref.setPersistent(true);

    pref = (CheckBoxPreference) ps.findPreference(PreferenceKey
        .ACTIVATE_SECURE_WIFI_PURCHASING.key);
    if (pref != null) {
      pref.setPersistent(false);
      pref.setChecked(settings.getBoolean(PreferenceKey.ACTIVATE_SECURE_WIFI_PURCHASING));
      pref.setPersistent(true);
    }

    pref = (CheckBoxPreference) ps.findPreference(PreferenceKey
        .OVERRIDE_SURVEY_REMINDER_SCHEDULES.key);
    if (pref != null) {
      pref.setPersistent(false);
      pref.setChecked(settings.getBoolean(PreferenceKey.OVERRIDE_SURVEY_REMINDER_SCHEDULES));
      pref.setPersistent(true);
    }

    // Captured before any removal because the click listener below removes this same entry on
    // unlock.
    Preference devModePreference = findPreference(PreferenceKey.DEVELOPER_MODE.key);

    if (proxyManager.isReaderFailed()) {
      preferenceCategory.removePreference(findPreference(PreferenceKeys.deprecatedStatsByAppKey));
    }

    // An unlocked state is stored as 9, so any count above 8 means the options were unlocked
    // earlier: the hidden flag is set again and the tap entry is dropped.
    devTapCount = settings.getInt(PreferenceKey.DEVELOPER_MODE);
    if (devTapCount > 8) {
      MoboConfigInstance.get().getGlobal().setShowHiddenSettings(true);
      ps.removePreference(devModePreference);
    }

    // Unless hidden settings are on, the whole developer category leaves the screen; the tap
    // listener can add it back.
    if (!MoboConfigInstance.get().getGlobal().isShowHiddenSettings()) {
      ps.removePreference(preferenceCategory);
    }

    if (!isDnsSupported()) {
      Preference dnsPref = findPreference(PreferenceKeys.deprecatedDnsSafeDnsLevelKey);
      if (dnsPref != null) {
        preferenceCategory.removePreference(dnsPref);
      }
    }

    // Tapping the developer mode entry eight times unlocks the hidden developer category.
    devModePreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
      @Override
      public final boolean onPreferenceClick(Preference preference) {
        // The count is capped at 8. Taps five to seven show how many remain, 3, 2 and then 1. The
        // eighth tap raises the count to 9 and stores it, so the next onActivityCreated unlocks
        // straight away.
        if (devTapCount < 8) {
          devTapCount++;
        }

        if (devTapCount > 4 && devTapCount < 8) {
          Toast.makeText(getActivity(), "You are now " + (8 - devTapCount) + " away " +
                  "from unlocking dev options.",
              Toast.LENGTH_SHORT).show();
        }

        if (devTapCount == 8) {
          devTapCount++;
          settings.setInt(PreferenceKey.DEVELOPER_MODE,
              devTapCount);
          ps.removePreference(devModePreference);
          ps.addPreference(preferenceCategory);
        }
        return true;
      }
    });

    edittextPref = (EditTextPreference) ps
        .findPreference(PreferenceKey.SUBSCRIPTION_PERIOD_MINUTES_STRING.key);
    // The subscription period int is shown as text, and edits are parsed back in
    // onSharedPreferenceChanged.
    int subscriptionPeriod = settings.getInt(PreferenceKey.SUBSCRIPTION_PERIOD_MINUTES);
    String subscriptionPeriodText = Integer.toString(subscriptionPeriod);
    edittextPref.setPersistent(false);
    edittextPref.setText(subscriptionPeriodText);
    edittextPref.setPersistent(true);

    edittextPref = (EditTextPreference) ps
        .findPreference(PreferenceKey.BILLING_SUB_GRACE_PERIOD_MS_STRING.key);
    // The grace period is stored in milliseconds as a long and edited through its string stub.
    long gracePeriod = settings.getLong(PreferenceKey.BILLING_SUB_GRACE_PERIOD_MS);
    String gracePeriodText = Long.toString(gracePeriod);
    edittextPref.setPersistent(false);
    edittextPref.setText(gracePeriodText);
    edittextPref.setPersistent(true);

    // Runs again once every widget is set up so the save-to-SD summary reflects the latest proxy
    // state.
    updateSaveToSdState();
  }

  /**
   * Each call returns a new listener that never rejects a change and asks for the overlay
   * permission only when the new value is true.
   */
  private OnPreferenceChangeListener createToggleListener() {
    return new OnPreferenceChangeListener() {
      @Override
      public final boolean onPreferenceChange(Preference pref, final Object newValue) {
        if ((Boolean) newValue) {
          cacheManager.requestOverlayPermission(getActivity());
        }

        return true;
      }
    };
  }

  /**
   * Null until onActivityCreated creates it; registered on resume and unregistered on pause.
   */
  private CacheStateReceiver stateReceiver = null;

  /**
   * Refreshed from PROXY_STATE on every updateSaveToSdState call; -1 until then. Only 0 and 1 let
   * the save-to-SD checkbox be changed.
   */
  private int proxyState = -1;

  /**
   * Being protected, a subclass can return true to keep the Chrome caching entry and apply it.
   */
  protected boolean isDebugSupported() {
    return false;
  }

  /**
   * A subclass can return true to keep the DNS level entry in the developer category.
   */
  protected boolean isDnsSupported() {
    return false;
  }

  protected PreferenceChangeEventHandler changeListener;

  /**
   * Counts developer-mode taps; loaded from the store, capped at 8 while counting, and 9 once
   * unlocked.
   */
  private int devTapCount = 0;

  /**
   * The default comes from the config's optimize level string. The summary maps the stored level:
   * 0 gives None, 1 Minimum, 7 Maximum, and anything else, such as 4, Standard. Text that is not a
   * number throws NumberFormatException.
   */
  private void updateOptimizationSummary() {
    int level = Integer.valueOf(MoboConfigInstance.get().getGlobal().getOptimizeConfig()
        .getLevel());
    Preference opt = findPreference(PreferenceKeys.deprecatedOptimizationLevelKey);
    opt.setDefaultValue(level);

    switch (Integer.valueOf(settings.getString(PreferenceKey.OPTIMIZATION_LEVEL))) {
      case 0:
        opt.setSummary("None");
        break;
      case 1:
        opt.setSummary("Minimum");
        break;
      case 7:
        opt.setSummary("Maximum");
        break;
      default:
        opt.setSummary("Standard");
        break;
    }
  }

  /**
   * Nothing changes while the manager service or its allocator is null. Sizes are bytes divided
   * down to whole megabytes, so 52428800 allocated and 13000000 used, at 25 percent, read "25%,
   * 50MB allocated, 12MB used".
   */
  private void updateCacheSummary() {
    ManagerService service = reporter.getManager();
    if (service != null) {
      DynamicCacheAllocator config = service.getConfigStore();
      Preference pref = getPreferenceScreen().findPreference(PreferenceKey.CACHE_PERCENT.key);
      if (pref != null && config != null) {
        pref.setSummary(String.format("%s%%, %dMB allocated, %dMB used",
            settings.getInt(PreferenceKey.CACHE_PERCENT),
            (config.allocatedSize.get() / (1024 * 1024)), (config.usedSize.get() / (1024 * 1024))));
      }
    }
  }

  @SuppressWarnings("deprecation")
  @Override
  public void onResume() {
    super.onResume();
    // Brings the enable checkbox up to date with the current network type before broadcasts start
    // arriving.
    onStateChanged(getActivity(), serviceState.getNetworkType());
    // Paired with the unregister in onPause; registering on every resume without that would leak
    // the receiver.
    getActivity().registerReceiver(stateReceiver, stateReceiver.stateFilter);
    ProblemReportNotifier.INSTANCE.dispatchPendingResult(getActivity(), settings);

    boolean currentValue = settings.getBoolean(PreferenceKey.PROXY_USE_GLOBALPROXY);
    // The stored global-proxy flag is sent to the service again on every resume, not only when it
    // changes.
    ServiceManager.sendStateCommand(getActivity(), currentValue);
    ((CheckBoxPreference) findPreference(PreferenceKeys.enabledKey)).setChecked(settings
        .getBoolean(PreferenceKey.ENABLED));

    updateCacheSummary();
    receiverRegistry.onSuccess(changeListener);

    // In developer mode the overlay permission is requested on each resume.
    if (settings.isDeveloperMode()) {
      cacheManager.requestOverlayPermission(getActivity());
    }
  }

  @SuppressWarnings("deprecation")
  @Override
  public void onPause() {
    try {
      // Any exception while unregistering is swallowed so that the onFailure hand-off and
      // super.onPause still run.
      CacheUtilities.safeUnregisterReceiver(getActivity(), stateReceiver);
    } catch (Exception e) {
    }
    receiverRegistry.onFailure(changeListener);
    super.onPause();
  }

  @SuppressLint("SdCardPath")
  @SuppressWarnings("deprecation")
  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
    LOGGER.warn("TESTEST pref: " + key);
    // The first matching branch wins. Keys are compared ignoring case, except the Wi-Fi threshold
    // stub, which uses equals.
    if (key.equalsIgnoreCase(PreferenceKey.SAVE_TO_SDCARD.key)) {
      updateSaveToSdState();
    } else if (key.equalsIgnoreCase("debug_mode")) {
      updateDebugModeSummary();
    } else if (key.equalsIgnoreCase("log_level")) {
      updateLogLevel();
    } else if (key.equalsIgnoreCase(PreferenceKeys.duplicateResponseKey)) {
      updateDuplicateResponse();
    } else if (key.equalsIgnoreCase(PreferenceKey.PROXY_USE_GLOBALPROXY.key)) {
      // The new value is read straight from the shared preferences with false as default, not from
      // the typed store.
      ServiceManager.sendStateCommand(getActivity(), sharedPrefs.getBoolean(key, false));
    } else if (key.equalsIgnoreCase(PreferenceKey.CACHE_PERCENT.key)) {
      updateCacheSummary();
    } else if (key.equalsIgnoreCase(PreferenceKeys.guiPerSiteShowingKey)) {
      LOGGER.info("Show per-site UI? " + sharedPrefs.getBoolean(
          PreferenceKeys.guiPerSiteShowingKey, MoboConfigInstance.get().getGlobal()
              .isPerSiteShowing()));
    } else if (key.equalsIgnoreCase(PreferenceKey.ENABLE_ON_REBOOT.key)) {
      LOGGER.info("Enable on reboot? "
          + sharedPrefs.getBoolean(PreferenceKey.ENABLE_ON_REBOOT.key, true));
    } else if (key.equalsIgnoreCase(PreferenceKeys.deprecatedChromeDcpCachingEnableKey)) {
      updateChromeDcpCaching();
    } else if (key.equalsIgnoreCase(PreferenceKeys.deprecatedDcpServerRegionKey)) {
      updateDcpRegionSummary();
    } else if (key.equalsIgnoreCase(PreferenceKeys.deprecatedOptimizationLevelKey)) {
      updateOptimizationSummary();
    } else if (key.equalsIgnoreCase(PreferenceKeys.deprecatedThrottlingMaxKbpsOverrideKey)) {
      EditTextPreference edittextPref = (EditTextPreference) findPreference(
          PreferenceKeys.deprecatedThrottlingMaxKbpsOverrideKey);
      String currentTextValue = settings.getString(PreferenceKey
          .THROTTLING_MAX_KBPS_OVERRIDE);
      edittextPref.setSummary(currentTextValue);
      edittextPref.setText(currentTextValue);
      // An empty override also sets CLEAR_MAX_KBPS, so clearing the text signals that the limit is
      // removed.
      if (currentTextValue.length() == 0) {
        settings.setBoolean(PreferenceKey.CLEAR_MAX_KBPS, true);
      }
    } else if (key.equalsIgnoreCase(PreferenceKeys.wifiLoadbalPercentKey)) {
      ((EditTextPreference) findPreference(PreferenceKeys.wifiLoadbalPercentKey))
          .setText(settings.getString(PreferenceKey.WIFI_LOADBAL_PERCENT));
    } else if (key.equalsIgnoreCase(PreferenceKeys.deprecatedDnsSafeDnsLevelKey) ||
        key.equalsIgnoreCase(PreferenceKeys.deprecatedDnsUseSafeDnsKey)) {
      updateDnsSummary();
    } else if (key.equalsIgnoreCase(PreferenceKey.ACTIVATE_SECURE_WIFI_PURCHASING.key)) {
      // LICENSE_ACTIVE is always set to the opposite of the purchasing toggle.
      if (settings.getBoolean(PreferenceKey.ACTIVATE_SECURE_WIFI_PURCHASING)) {
        settings.setBoolean(PreferenceKey.LICENSE_ACTIVE, false);
      } else {
        settings.setBoolean(PreferenceKey.LICENSE_ACTIVE, true);
      }
    } else if (key.equalsIgnoreCase(PreferenceKey.MMC_ADDRESS.key)) {

      // Clear current agent GUID if the MMC endpoint is changed.
      LOGGER.warn("TESTEST onmmcAddressChanged.");
      String msg = "Re-registering with MMC...";
      try {
        preferencesHolder.getPreferencesManager().getActualPreferences()
            .agentGuid = "";
      } catch (IllegalStateException e) {
        // If the GUID cannot be blanked, the message changes to advice, but the summary refresh
        // and the dialog still happen.
        msg = "The mmc address was changed in the shared prefs, but the Agent GUID could not " +
            "be reset. Enable the client and try again.";
      }
      updateMmcSummary();
      AlertDialog alertDialog;
      alertDialog = new AlertDialog.Builder(getActivity()).create();
      alertDialog.setTitle("Alert");
      alertDialog.setMessage(msg);
      alertDialog.setButton(android.app.AlertDialog.BUTTON_NEUTRAL,
          getString(android.R.string.ok),

          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          });
      alertDialog.show();
    } else if (key.equalsIgnoreCase(PreferenceKey.WIFI_RSSI_AUTOSWITCH.key)) {
      // Both Wi-Fi switching options need system write permission, so either change may open the
      // permission prompt.
      requestWriteSettings();
    } else if (key.equalsIgnoreCase(PreferenceKey.WIFI_LOADBAL_ENABLED.key)) {
      requestWriteSettings();
    } else if (key.equalsIgnoreCase(PreferenceKey.DOUBLE_TAP.key)) {
      boolean enabled = sharedPrefs.getBoolean(key, false);
      proxyController.setDoubleTapping(enabled);
    } else if (key.equalsIgnoreCase("doubletap_good_wifi_connections_threshold_stub")) {
      EditTextPreference edittextPref = (EditTextPreference) findPreference(
          "doubletap_good_wifi_connections_threshold_stub");
      if (edittextPref != null) {
        try {
          // On success the int is stored. On bad text a toast shows. Either way the stored value
          // is read back into text and summary, so "abc" reverts to the previous number.
          int hours = Integer.parseInt(edittextPref.getText());
          settings.setInt(PreferenceKey.DOUBLE_TAP_GOOD_WIFI_CONNECTIONS_THRESHOLD,
              hours);
        } catch (Exception e) {
          Toast.makeText(getActivity(), "Invalid value: " + edittextPref.getText() + " error: "
              + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
      }
      String currentValue = String.valueOf(settings
          .getString(PreferenceKey.DOUBLE_TAP_GOOD_WIFI_CONNECTIONS_THRESHOLD));
      edittextPref.setText(currentValue);
      edittextPref.setSummary(currentValue);
    } else if (key.equalsIgnoreCase("doubletap_good_wifi_reads_threshold_stub")) {
      EditTextPreference edittextPref = (EditTextPreference) findPreference(
          "doubletap_good_wifi_reads_threshold_stub");
      if (edittextPref != null) {
        try {
          int hours = Integer.parseInt(edittextPref.getText());
          settings.setInt(PreferenceKey.DOUBLE_TAP_GOOD_WIFI_READS_THRESHOLD, hours);
        } catch (Exception e) {
          Toast.makeText(getActivity(), "Invalid value: " + edittextPref.getText() + " error: "
              + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
      }
      String currentValue = String.valueOf(settings
          .getString(PreferenceKey.DOUBLE_TAP_GOOD_WIFI_READS_THRESHOLD));
      edittextPref.setText(currentValue);
      edittextPref.setSummary(currentValue);
    } else if (key.equalsIgnoreCase(PreferenceKey.MMC_REQUEST_INTERVAL_STRING.key)) {
      EditTextPreference edittextPref = (EditTextPreference) findPreference(
          PreferenceKey.MMC_REQUEST_INTERVAL_STRING.key);
      try {
        // The value and its overridden flag are written only when parsing succeeds; a failed parse
        // leaves both untouched and the text is reset to the stored value.
        long hours = Long.parseLong(edittextPref.getText());
        settings.setLong(PreferenceKey.MMC_REQUEST_INTERVAL, hours);
        settings.setBoolean(PreferenceKey.MMC_REQUEST_INTERVAL_OVERRIDDEN, true);
      } catch (Exception e) {
        Toast.makeText(getActivity(), "Invalid MMC interval: " + edittextPref.getText(),
            Toast.LENGTH_SHORT).show();
      }
      String currentValue = Long.toString(settings.getLong(PreferenceKey.MMC_REQUEST_INTERVAL));
      edittextPref.setText(currentValue);
      edittextPref.setSummary(currentValue);
    } else if (key.equals("wifi_loadbal_wifithreshold_stub")) {
      EditTextPreference edittextPref =
          (EditTextPreference) findPreference("wifi_loadbal_wifithreshold_stub");
      try {
        // A bad number is only logged here: the summary is not refreshed and the text is not
        // reset.
        settings.setInt(PreferenceKey.WIFI_LOADBAL_WIFITHRESHOLD,
            Integer.valueOf(edittextPref.getText()));
        updateWifiThresholdSummary();
      } catch (NumberFormatException e) {
        LOGGER.error("Invalid value " + e.getMessage());
      }
    } else if (key.equalsIgnoreCase(PreferenceKey.BP_QUERY_INTERVAL_STRING.key)) {
      EditTextPreference edittextPref = (EditTextPreference) findPreference(
          PreferenceKey.BP_QUERY_INTERVAL_STRING.key);
      try {
        // Same parse-store-readback sequence as the MMC interval, with its own overridden flag and
        // the same toast text.
        long hours = Long.parseLong(edittextPref.getText());
        settings.setLong(PreferenceKey.BP_QUERY_INTERVAL, hours);
        settings.setBoolean(PreferenceKey.BP_QUERY_INTERVAL_OVERRIDDEN, true);
      } catch (Exception e) {
        Toast.makeText(getActivity(), "Invalid MMC interval: " +
                edittextPref.getText(),
            Toast.LENGTH_SHORT).show();
      }
      String currentValue = Long.toString(settings.getLong(PreferenceKey.BP_QUERY_INTERVAL));
      edittextPref.setText(currentValue);
      edittextPref.setSummary(currentValue);
    } else if (key.equalsIgnoreCase(PreferenceKey.SUBSCRIPTION_PERIOD_MINUTES_STRING.key)) {
      EditTextPreference edittextPref =
          (EditTextPreference) findPreference(PreferenceKey.SUBSCRIPTION_PERIOD_MINUTES_STRING
              .key);
      try {
        // Minutes are stored as an int, and the read-back below restores the previous value after
        // a bad entry.
        int minutes = Integer.parseInt(edittextPref.getText());
        settings.setInt(PreferenceKey.SUBSCRIPTION_PERIOD_MINUTES, minutes);
      } catch (Exception e) {
        Toast.makeText(getActivity(), "Invalid subscription interval: " +
                edittextPref.getText(),
            Toast.LENGTH_SHORT).show();
      }
      String currentValue = Integer.toString(settings
          .getInt(PreferenceKey.SUBSCRIPTION_PERIOD_MINUTES));
      edittextPref.setText(currentValue);
      edittextPref.setSummary(currentValue);
    } else if (key.equalsIgnoreCase(PreferenceKey.BILLING_SUB_GRACE_PERIOD_MS_STRING.key)) {
      EditTextPreference edittextPref =
          (EditTextPreference) findPreference(PreferenceKey.BILLING_SUB_GRACE_PERIOD_MS_STRING
              .key);
      try {
        // Milliseconds are stored as a long; the text and summary are then reset from the store.
        long ms = Long.parseLong(edittextPref.getText());
        settings.setLong(PreferenceKey.BILLING_SUB_GRACE_PERIOD_MS, ms);
      } catch (Exception e) {
        Toast.makeText(getActivity(), "Invalid grace interval: " +
                edittextPref.getText(),
            Toast.LENGTH_SHORT).show();
      }
      String currentValue = Long.toString(settings
          .getLong(PreferenceKey.BILLING_SUB_GRACE_PERIOD_MS));
      edittextPref.setText(currentValue);
      edittextPref.setSummary(currentValue);
    }
  }

  private void requestWriteSettings() {
    // Only on API 23 and later, and only while write permission is missing, does the user get the
    // prompt; otherwise the method does nothing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System
        .canWrite(getActivity())) {

      AlertDialog alertDialog;
      alertDialog = new AlertDialog.Builder(getActivity()).create();
      alertDialog.setTitle("Alert");
      alertDialog.setMessage("Please accept the WRITE_SETTINGS permission on "
          + "the next screen and then come back to Settings and Toogle "
          + "\"Enable\" off and on.");
      alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
          getString(android.R.string.ok),

          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
              // Opens the system screen for this package's write-settings permission; the dialog
              // asks the user to toggle Enable afterwards.
              Intent intent =
                  new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:" + getActivity()
                  .getPackageName()));
              intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              startActivity(intent);
            }
          });
      alertDialog.show();
    }
  }

  @Override
  public void onBillingSetupFinished(BillingResponse responseCode) {
    // For the first provider passing the check on the next line, it queries one-time purchases and
    // passes each one to onResponse of every registered provider, then returns. A failing provider
    // is logged and the loop goes on; a null provider map throws IllegalStateException.
    if (billingProvider != null) {
      for (LicenseManager provider : billingProvider.getBillingProviders()) {
        if (provider.getClass().isInstance(GooglePlayBillingProvider.class)) {
          for (Purchase2 play : ((GooglePlayBillingProvider) provider)
              .queryPurchases(AbstractBillingProvider.oneTimeType)) {
            ProductManager manager = billingProvider;
            if (manager.billingProviders == null) {
              throw new IllegalStateException("billing provider has not been set.");
            }
            for (LicenseManager registered : manager.billingProviders.values()) {
              try {
                registered.onResponse(play);
              } catch (Exception e) {
                ProductManager.log.warn("Consume failure: {}", e);
              }
            }
          }
          return;
        }
      }
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    // Shuts billing down on every stop, whenever a product manager has been set.
    if (billingProvider != null) {
      billingProvider.shutdown();
    }
  }

  @Override
  public void onCommand(Context ctx, int operation, int remoteCode, String relativePath) {
  }


  @Override
  public void onStateChanged(Context arg0, int state) {
    // Also runs from onResume, so the save-to-SD summary follows each state change.
    updateSaveToSdState();

    CheckBoxPreference enabledPref = (CheckBoxPreference) findPreference(
        PreferenceKeys.enabledKey);
    // States 2 and 3 lock the enable checkbox; every other state, including the network type
    // passed in on resume, unlocks it.
    switch (state) {
      case 2:
      case 3:
        enabledPref.setEnabled(false);
        break;
      default:
        enabledPref.setEnabled(true);
        break;
    }
  }

  private void updateMmcSummary() {
    // The summary shows the raw stored address, refreshed at startup and after each MMC address
    // change.
    String userValue = settings.getString(PreferenceKey.MMC_ADDRESS);
    ListPreference mmcPref = (ListPreference) findPreference(PreferenceKey.MMC_ADDRESS.key);
    mmcPref.setSummary(userValue);
  }

  private void updateWifiThresholdSummary() {
    // The summary is built from the stored int rather than the widget text, so it reflects only
    // values that were parsed and saved.
    int userValue = settings.getInt(PreferenceKey.WIFI_LOADBAL_WIFITHRESHOLD);
    EditTextPreference pref = (EditTextPreference) findPreference(
        "wifi_loadbal_wifithreshold_stub");
    pref.setSummary(String.valueOf(userValue));
  }

  /**
   * Returns false when the widget is missing. Otherwise it parses the text and runs the validator,
   * which rejects a value by throwing. A pass stores the raw string; any exception restores the
   * stored value and toasts the message. For the MTU field, "1024" is a power of two but below
   * 1500, so it is toasted, reverted and rejected with false.
   */
  private boolean applyValidatedValue(PreferenceKey preferenceKey, String newValue,
      Callback<Integer> validator) {
    EditTextPreference preference = (EditTextPreference) findPreference(preferenceKey.key);
    if (preference == null) {
      return false;
    }

    boolean applied = true;
    String appliedValue;

    try {
      validator.callback(Integer.parseInt(newValue));
      settings.setString(preferenceKey, newValue);
      appliedValue = newValue;
    } catch (Exception ex) {
      applied = false;
      appliedValue = settings.getString(preferenceKey);
      Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
    }

    // Text and summary are set in both outcomes, so the widget always shows what the store now
    // holds.
    preference.setText(appliedValue);
    preference.setSummary(appliedValue);
    return applied;
  }

  private void updateDcpRegionSummary() {
    String currentValue = settings.getString(PreferenceKey.DCP_SERVER_REGION);
    ListPreference dcpPref = (ListPreference) findPreference(PreferenceKeys
        .deprecatedDcpServerRegionKey);
    // The stored region becomes the widget default as well as its summary.
    dcpPref.setDefaultValue(currentValue);
    dcpPref.setSummary(currentValue);
  }

  private void updateDebugModeSummary() {
    // Stored values 0 to 3 set both the summary and the static ProxyRequestRouter.debugMode; any
    // other number shows UNDEFINED and leaves the mode as it was. Text that is not a number
    // throws.
    int debugSetting = Integer.parseInt(settings.getString(PreferenceKey.DEBUG_MODE));
    ListPreference pref = (ListPreference) findPreference(PreferenceKeys.debugModeKey);
    String debugModeValue;
    switch (debugSetting) {
      case 0:
        debugModeValue = CacheMode2.NORMAL.name();
        ProxyRequestRouter.debugMode = CacheMode2.NORMAL;
        break;
      case 1:
        debugModeValue = CacheMode2.PASSTHROUGH_ONLY.name();
        ProxyRequestRouter.debugMode = CacheMode2.PASSTHROUGH_ONLY;
        break;
      case 2:
        debugModeValue = CacheMode2.WRITE_TO_CACHE.name();
        ProxyRequestRouter.debugMode = CacheMode2.WRITE_TO_CACHE;
        break;
      case 3:
        debugModeValue = CacheMode2.READ_FROM_CACHE.name();
        ProxyRequestRouter.debugMode = CacheMode2.READ_FROM_CACHE;
        break;
      default:
        debugModeValue = "UNDEFINED";
        break;
    }

    pref.setSummary(debugModeValue);
  }

  private void updateDuplicateResponse() {
    // The stored duplicate-response flag goes straight to forceRefresh.
    preferenceHelper.forceRefresh = settings.getBoolean(PreferenceKey.DUPLICATE_RESPONSE);
  }

  private void updateChromeDcpCaching() {
    CheckBoxPreference pref = (CheckBoxPreference) (findPreference("enableChromeDCPCaching"));
    // The stored flag is applied only while the Chrome entry is on screen; once removed, this does
    // nothing.
    if (pref != null) {
      preferenceHelper.setChromeCachingEnabled(settings
          .getBoolean(PreferenceKey.CHROME_DCP_CACHING_ENABLE));
    }
  }

  private void updateLogLevel() {
    int logLevelSetting;
    try {
      // Text that is not a number falls back to the global config's log level, converted through
      // LogLevel.fromValue.
      logLevelSetting = Integer.parseInt(settings.getString(PreferenceKey.LOG_LEVEL));
    } catch (NumberFormatException e) {
      logLevelSetting = LogLevel.fromValue(
          MoboConfigInstance.get().getGlobal().getLogLevel()).value;
    }
    ListPreference pref = (ListPreference) findPreference("log_level");
    // Without the widget, the method returns before changing any logger level.
    if (pref == null) {
      return;
    }
    String logLevelValue;
    switch (logLevelSetting) {
      case 0:
        logLevelValue = "OFF";
        LoggerFactory2.INSTANCE.setLevel(LogLevel.OFF);
        break;
      case 1:
        logLevelValue = "FATAL";
        LoggerFactory2.INSTANCE.setLevel(LogLevel.FATAL);
        break;
      case 2:
        logLevelValue = "ERROR";
        LoggerFactory2.INSTANCE.setLevel(LogLevel.ERROR);
        break;
      case 3:
        logLevelValue = "WARN";
        LoggerFactory2.INSTANCE.setLevel(LogLevel.WARN);
        break;
      case 4:
        logLevelValue = "INFO";
        LoggerFactory2.INSTANCE.setLevel(LogLevel.INFO);
        break;
      case 5:
        logLevelValue = "DEBUG";
        LoggerFactory2.INSTANCE.setLevel(LogLevel.DEBUG);
        break;
      case 6:
        logLevelValue = "TRACE";
        LoggerFactory2.INSTANCE.setLevel(LogLevel.TRACE);
        break;
      case 7:
        logLevelValue = "ALL";
        LoggerFactory2.INSTANCE.setLevel(LogLevel.ALL);
        break;

      // An unknown level leaves the current level in place, though applyLevels still runs.
      default:
        logLevelValue = "UNDEFINED";
        break;
    }

    // setLevel alone does not take effect; applyLevels pushes the chosen level out.
    LoggerFactory2.INSTANCE.applyLevels();

    pref.setSummary(logLevelValue);
  }

  private void updateSaveToSdState() {
    proxyState = settings.getInt(PreferenceKey.PROXY_STATE);
    CheckBoxPreference pref = (CheckBoxPreference) findPreference("savetosd");
    if (pref != null) {
      String summary = (settings.getBoolean(PreferenceKey.SAVE_TO_SDCARD)) ? "Enabled" :
          "Disabled";
      // For example, a proxy state of 2 disables the checkbox and, if saving is on, the summary
      // reads "Enabled" followed by the note that the proxy must be disabled.
      if (proxyState != 0 && proxyState != 1) {
        pref.setEnabled(false);
        summary += " (The Proxy must be disabled in order to change this preference)";
      } else {
        pref.setEnabled(true);
      }
      pref.setSummary(summary);
    }
  }

  private void updateDnsSummary() {
    DnsPreference dnsPref = (DnsPreference) findPreference(PreferenceKeys
        .deprecatedDnsSafeDnsLevelKey);
    String level;
    if (settings.getBoolean(PreferenceKey.DNS_USE_SAFE_DNS)) {
      // The stored level is an index into the config's custom DNS provider names, so "1" shows the
      // second name; an index outside the array throws.
      int setting = Integer.parseInt(settings.getString(PreferenceKey.DNS_SAFE_DNS_LEVEL));
      level = MoboConfigInstance.get().getGlobal().getCustomDNSProviderNames()[setting];
    } else {
      level = "Disabled";
    }
    dnsPref.setSummary(level);
  }

}
