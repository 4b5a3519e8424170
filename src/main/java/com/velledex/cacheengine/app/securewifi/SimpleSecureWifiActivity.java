/*
 * Drives a secure-wifi screen that combines an on/off switch, two protection statistics and a
 * preference fragment holding two list settings. onCreate reads the feature configuration, injects
 * the stores and finds the views and fragment; onResume, which Android runs after it, uses all of
 * these to start a background stats task, sync the switch and list summaries, and fill in the
 * protected-bytes figures. Preference changes arrive through onSharedPreferenceChanged and are
 * routed by key to the handler that refreshes the matching list entry.
 */
package com.velledex.cacheengine.app.securewifi;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.velledex.cacheengine.CacheHolder;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.UIHelper;
import com.velledex.cacheengine.app.SimpleBaseActivity;
import com.velledex.common.cache3.CacheStoreProvider2;
import com.velledex.common.cache3.StoreFactory;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.WifiPrivacyOnlyProxyForwardingConfig;
import com.velledex.common.storage.base.StorageManager;
import com.velledex.cache4.CacheAllocator;
import com.velledex.core.Preferences;
import com.velledex.core.PreferenceKey;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.resources.AppResources;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Secure Wifi(DCP) activity.
 */
public abstract class SimpleSecureWifiActivity extends SimpleBaseActivity {
    //Setting keys
    public static final String PROTECT_SECURE_WIFIS_SETTING  = "protect_secure_wifis_stub";

    //Member variables
    protected static final Logger LOGGER =
            LoggerFactory2.INSTANCE.getLogger(SimpleSecureWifiActivity.class.getSimpleName());

    /**
     * Filled by the component injection in onCreate, so they are null until then; onResume hands
     * all four to MonthlyStatsTask and to the wifi report.
     */
    @Inject protected StoreFactory dataUsageDataSourceFactory;
    @Inject protected CacheStoreProvider2 domainBlacklistDataSourceFactory;
    @Inject protected StorageManager objectStoreManager;
    @Inject protected CacheAllocator cacheUsage;

    /**
     * Read in onCreate; its two manage flags decide, in onResume and in the summary updaters,
     * whether each list setting stays on screen.
     */
    private WifiPrivacyOnlyProxyForwardingConfig wifiPrivacyConfig;
    private PreferenceFragmentCompat prefFragment;
    /**
     * Root screen of the fragment, used only to remove list preferences that may not be managed;
     * once one is removed, findPreference returns null for it and the updaters below skip their
     * work.
     */
    private PreferenceScreen rootPreferences;
    private TextView txtWifiProtectedLabel;
    /**
     * Set at the very start of onCreate and returned by getBaseTitle and getFeatureUIConfig.
     */
    private  FeatureUIConfig.SecureWifiFeatureUIConfig featureUIConfig;

    /**
     * A new instance is built and executed on every onResume rather than reusing the previous one.
     */
    protected MonthlyStatsTask monthlyStatsTask;

    /**
     * Inner, non-static class so its completion callback can reach the activity's
     * updateSecuredCount; the two false flags are passed to the base task unchanged.
     */
    protected final class MonthlyStatsTask extends UIHelper.WifiStatsLoadTask {
        public MonthlyStatsTask(final Context context, final org.slf4j.Logger log,
                                final Preferences moboSharedPrefs,
                                final StoreFactory dataUsageDataSourceFactory,
                                final StorageManager dataUsageObjectStore,
                                final CacheStoreProvider2 domainBlacklistDataSourceFactory,
                                final CacheAllocator usage){
            super(context, log, moboSharedPrefs, dataUsageDataSourceFactory, dataUsageObjectStore,
                    domainBlacklistDataSourceFactory, false, false, usage);
        }

        /**
         * The loaded result is ignored; finishing only re-reads the session count text, so the
         * label refreshes once the background load is done.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            updateSecuredCount();
        }
    }

    @Override
    public String getBaseTitle() {
        return featureUIConfig.getFeatureTitle();
    }

    /**
     * Writes the switch's new state to the WIFI_PRIVACY setting; updateSecureWifiEnabled later
     * reads it back through featureManager.isWifiPrivacyEnabled to position the switch.
     */
    @Override
    public void onButtonStateChanged(final boolean newStateOn) {
        this.featureManager.settingsStore.setBoolean(PreferenceKey.WIFI_PRIVACY, newStateOn);
    }


    @Override
    public int getContentView() {
        return AppResources.layout.simple_secure_wifi_activity;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Assigned before super.onCreate so getBaseTitle and getFeatureUIConfig already return a
        // value if the base class calls them during its own creation.
        featureUIConfig  = MoboConfigInstance.get().getGlobal().getFeatureUI().getSecureWifiFeatureUI();
        // The component injection right after base creation fills the @Inject fields, which
        // onResume relies on.
        super.onCreate(savedInstanceState);
        ((CacheEngineComponent) CacheHolder.INSTANCE.getCache(getApplicationContext()).load())
                .inject(this);
        txtWifiProtectedLabel
                = (TextView)findViewById(AppResources.id.wifi_protected_label);

        //Initialize the feature config
        wifiPrivacyConfig =
                MoboConfigInstance.get().getGlobal().getWifiPrivacyForwardingConfig();

        firstIcon.setImageResource(AppResources.drawable.secure_wifi_wifi);
        firstIconTextSmall.setText(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.wifiSessionsProtected.name()));
        txtWifiProtectedLabel.setText(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.wifiProtected.name()));
        this.prefFragment =
                (PreferenceFragmentCompat)getSupportFragmentManager().findFragmentById(AppResources.id.simple_secure_wifi_preference_fragment_id);
        // The root screen is found by its key, root_preferences, inside the fragment found just
        // above.
        this.rootPreferences = (PreferenceScreen)prefFragment.findPreference("root_preferences");
    }

    @Override
    public void onResume(){
        super.onResume();
        // The stats task loads wifi statistics in the background and refreshes the session count
        // when it completes.
        monthlyStatsTask
                = new MonthlyStatsTask(this, LOGGER, moboSharedPrefs,
                dataUsageDataSourceFactory, objectStoreManager, domainBlacklistDataSourceFactory, cacheUsage);
        monthlyStatsTask.execute();

        // Switch position and both list summaries are re-synced on each resume from the stored
        // settings.
        updateSecureWifiEnabled();
        onProtectSecureWifiSettingChanged();

        updateServerRegionSummary();

        // Hide the whole preference list when neither setting may be managed.
        if(!wifiPrivacyConfig.isAllowManageServerLocation()
                && !wifiPrivacyConfig.isAllowManageNetworksToSecure()) {
            // Hides the whole fragment view instead of leaving an empty list when both list
            // settings would be removed.
            prefFragment.getView().setVisibility(View.GONE);
        }

        //Stats
        updateSecuredCount();

        // The session count above is shown at once from current data and again when the task
        // completes. The report text is built synchronously here and split on a space into a value
        // and a unit.
        final String reportString = UIHelper.getWifiBytesProtectedText(
                UIHelper.createWifiReport(this, moboSharedPrefs, dataUsageDataSourceFactory, domainBlacklistDataSourceFactory, objectStoreManager, cacheUsage),
                false);
        // For example, a text of the form "12.5 MB" gives "12.5" for the big label and "MB" for
        // the bytes label.
        final String[] reportTokens = reportString.split(" ");
        final String bigValue = reportTokens[0];
        final String bytesValue = reportTokens[1];
        ((TextView)findViewById(AppResources.id.simple_secure_wifi_activity_textview_big)).setText(bigValue);
        ((TextView)findViewById(AppResources.id.simple_secure_wifi_activity_bytes_textview)).setText(bytesValue);
    }

    /**
     * Keys are matched ignoring case. The stub key carries the list's string index written by the
     * preference UI, while PROTECT_SECURE_WIFIS carries the stored boolean; each handler
     * translates one into the other.
     */
    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);
        if (key.equalsIgnoreCase(PreferenceKey.DCP_SERVER_REGION.key)) {
            updateServerRegionSummary();
        } else if (key.equalsIgnoreCase(PROTECT_SECURE_WIFIS_SETTING)) {
            onUIProtectSecureWifiSettingChanged();
        } else if (key.equalsIgnoreCase(PreferenceKey.PROTECT_SECURE_WIFIS.key)) {
            onProtectSecureWifiSettingChanged();
        }
    }


    /**
     * Shows the protected-session count text in the large label; called from onResume and again
     * when MonthlyStatsTask finishes.
     */
    private void updateSecuredCount(){
        final String s = UIHelper.getWifiSessionsProtected(false);
        firstIconTextLarge.setText(s);
    }

    /**
     * Updates whether secure wifi is enabled checkbox.
     */
    private void updateSecureWifiEnabled(){
        // The switch follows the state read from featureManager, not its own last position.
        if (featureManager.isWifiPrivacyEnabled()){
            setOnOffButtonOn();
        }else{
            setOnOffButtonOff();
        }
    }

    /**
     * Pushes the stored PROTECT_SECURE_WIFIS boolean into the list UI and removes the list if
     * networks may not be managed.
     */
    private void onProtectSecureWifiSettingChanged(){
        final ListPreference listPreference
                = (ListPreference)prefFragment.findPreference(PROTECT_SECURE_WIFIS_SETTING);
        if (listPreference != null) {
            final String[] protectedWifiEntries
                    = getResources().getStringArray(AppResources.array.wifi_networks_to_secure_names);
            // Set summary to be the current entry
            boolean prefValue = moboSharedPrefs.getBoolean(PreferenceKey.PROTECT_SECURE_WIFIS);
            // The boolean maps to a list index: false gives 0 and true gives 1, so the list value
            // becomes "0" or "1" and the summary is entry 0 or 1 of the names array.
            int protectedWifiIndex = prefValue ? 1 : 0;
            listPreference.setValue(Integer.toString(protectedWifiIndex));
            listPreference.setSummary((CharSequence) protectedWifiEntries[protectedWifiIndex]);
            // Removal happens after the value is set; once removed, findPreference returns null
            // and later calls do nothing.
            if(!wifiPrivacyConfig.isAllowManageNetworksToSecure()) {
                this.rootPreferences.removePreference(listPreference);
            }
        }
    }

    /**
     * Opposite direction: reads the list's chosen index, stores it as the PROTECT_SECURE_WIFIS
     * boolean, then updates the summary.
     */
    private void onUIProtectSecureWifiSettingChanged(){
        final ListPreference listPreference
                = (ListPreference)prefFragment.findPreference(PROTECT_SECURE_WIFIS_SETTING);
        if (listPreference != null) {
            final String[] protectedWifiEntries
                    = getResources().getStringArray(AppResources.array.wifi_networks_to_secure_names);
            int protectedWifiIndex;
            try {
                protectedWifiIndex = Integer.valueOf(listPreference.getValue());
            } catch (final Exception e) {
                // Fall back to index 1 when the value is missing or not a number.
                protectedWifiIndex = 1;
            }
            // Only index 1 means true; for example a value of "0" stores false and shows entry 0
            // as summary, while the fallback index stores true.
            boolean newValue = protectedWifiIndex == 1;
            moboSharedPrefs.setBoolean(PreferenceKey.PROTECT_SECURE_WIFIS, newValue);
            listPreference.setSummary((CharSequence) protectedWifiEntries[protectedWifiIndex]);
        }
    }

    /**
     * Shows the display name of the stored server region as the list summary, using name and value
     * arrays that pair up by position, and removes the list when the server location may not be
     * managed.
     */
    private void updateServerRegionSummary(){
        final ListPreference listPreference
                = (ListPreference)prefFragment.findPreference(PreferenceKey.DCP_SERVER_REGION.key);
        if (listPreference != null) {
            final String currentPrefValue
                    = moboSharedPrefs.getString(PreferenceKey.DCP_SERVER_REGION);
            final String[] regionNames
                    = getResources().getStringArray(AppResources.array.server_region_names);
            final String[] regionValues
                    = getResources().getStringArray(AppResources.array.server_region_values);
            // Stays empty if the stored value matches none of the region values, so the summary is
            // then blank.
            String displayedName = "";
            // The search stops at the first match; if the stored value equals the third region
            // value, i reaches 2 and the summary is the third region name.
            for(int i=0; i < regionNames.length; i ++){
                if (currentPrefValue.equals(regionValues[i])) {
                    displayedName = regionNames[i];
                    break;
                }
            }
            listPreference.setSummary((CharSequence) displayedName);
            if(!wifiPrivacyConfig.isAllowManageServerLocation()) {
                this.rootPreferences.removePreference(listPreference);
            }
        }
    }

    /**
     * Returns the config read in onCreate, so it is null before that point.
     */
    @Override
    public FeatureUIConfig.BaseFeatureUIConfig getFeatureUIConfig() {
        return this.featureUIConfig;
    }
}
