/*
 * Builds the safe web settings list from an XML resource and the global config, with a blacklist
 * category (protection level) list, an explicit DNS level list and an internet security entry used
 * only in Akamai web API mode. onCreatePreferences injects the settings store and JSON parser,
 * loads the XML and configures or removes each preference. onViewCreated then styles the list and,
 * in Akamai mode, chains two background tasks that fetch the host rule and its protection levels
 * and post results to the UI thread. Preference change listeners write changes to the settings
 * store, and the config getters cache their values lazily.
 */
package com.velledex.cacheengine.app.safeweb;

import android.view.View;
import android.os.Bundle;
import android.app.Activity;
import android.content.Context;
import androidx.preference.PreferenceManager;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.CacheHolder;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.preference.ReadOnlyMultiSelectListPreference;
import com.velledex.cacheengine.ui.DividerItemDecoration;
import com.velledex.common.config.BlacklistConfig;
import com.velledex.common.config.DnsConfig;
import com.velledex.common.config.DnsProtocolConfig;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.core.Callback;
import com.velledex.core.Preferences;
import com.velledex.core.PreferenceKey;
import com.velledex.resources.AppResources;
import com.velledex.json.JsonParser2;
import com.velledex.network.rules.AkamaiWebApi;
import com.velledex.network.rules.HostRule;
import com.velledex.network.rules.ProtectionLevelTask;
import com.velledex.network.rules.SafeWebStateTask;
import com.velledex.core.logging.LoggerFactory2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.slf4j.Logger;

public class SimpleSafeWebPreferenceFragment extends PreferenceFragmentCompat {

    protected static Logger logger = LoggerFactory2.INSTANCE.getLogger(
            SimpleSafeWebPreferenceFragment.class.getSimpleName());

    @Inject
    protected Preferences settingsStore;

    @Inject
    protected JsonParser2 settingsReader;

    protected ReadOnlyMultiSelectListPreference internetSecurityPref;
    protected ReadOnlyMultiSelectListPreference protectionLevelPref;
    protected ListPreference dnsLevelPref;
    protected AkamaiWebApi akamaiWebApi;

    protected GlobalConfig globalConfig;
    protected FeatureUIConfig.SafeWebFeatureUIConfig featureUiConfig;

    /**
     * Lazily caches the safe web UI config on first use; it relies on getGlobalConfig, which
     * caches the same way.
     */
    protected final FeatureUIConfig.SafeWebFeatureUIConfig getFeatureUiConfig() {
        if (this.featureUiConfig == null) {
            this.featureUiConfig = getGlobalConfig().getFeatureUI().getSafeWebFeatureUI();
        }
        return this.featureUiConfig;
    }

    public final GlobalConfig getGlobalConfig() {
        if (this.globalConfig == null) {
            this.globalConfig = MoboConfigInstance.get().getGlobal();
        }
        return this.globalConfig;
    }

    /**
     * Dependencies are injected first because settingsStore is read below for the DNS method and
     * level.
     */
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        ((CacheEngineComponent) CacheHolder.INSTANCE.getCache(
                getActivity().getApplicationContext()).load())
                .inject(this);

        // When a file name is set, preferences live in that shared preferences file and the XML
        // defaults are written into it; with readAgain true the XML is reread each time, but only
        // keys that have no value get a default.
        if (CacheUtilities.MOBOLIZE_SHAREDPREFS_FILENAME != null) {
            getPreferenceManager().setSharedPreferencesName(CacheUtilities.MOBOLIZE_SHAREDPREFS_FILENAME);
            PreferenceManager.setDefaultValues(getActivity(), CacheUtilities.MOBOLIZE_SHAREDPREFS_FILENAME, Context
                    .MODE_PRIVATE, AppResources.Xml.simple_safe_web_preference_fragment, true);
        }

        addPreferencesFromResource(AppResources.Xml.simple_safe_web_preference_fragment);

        // Looked up unconditionally, so the XML must define this key; its visibility is decided at
        // the end of this method.
        internetSecurityPref = (ReadOnlyMultiSelectListPreference) findPreference("safe_web_internet_security_ui");
        internetSecurityPref.title = this.getFeatureUiConfig().getInternetSecurityLabel();
        // remove the category ui when the protection level setting is hidden
        protectionLevelPref = (ReadOnlyMultiSelectListPreference) findPreference("safe_web_protection_level_ui");
        // When hidden, the preference is removed from the screen, but the field still holds it and
        // the Akamai branch below still sets its entries.
        if (this.getFeatureUiConfig().isHideSettingProtectionLevel())
            getPreferenceScreen().removePreference(protectionLevelPref);
        else {
            protectionLevelPref.title = this.getFeatureUiConfig().getProtectionLevelLabel();

            // handle changes in preferences
            protectionLevelPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Returning false rejects the change, so in Akamai mode the selection is
                    // neither stored nor applied.
                    if (getGlobalConfig().isUseAkamaiWebApi())
                        return false;

                    // The new value is the set of selected category keys; an empty set stores
                    // CATEGORY_NONE, otherwise getEnabledCategories combines the set into one int
                    // for BLACKLIST_LEVEL.
                    if (newValue instanceof Set<?>) {
                        // update summary display
                        Set<String> stringSet = (Set<String>) newValue;
                        updateBlacklistSummary(stringSet);
                        // update settings
                        settingsStore.setInt(PreferenceKey.BLACKLIST_LEVEL,
                                stringSet.isEmpty() ? BlacklistConfig.BlacklistCategories.CATEGORY_NONE.getValue() :
                                        BlacklistConfig.BlacklistCategories.getEnabledCategories(stringSet));
                    }
                    return true;
                }
            });
        }

        // setting up DNS protection preference from the global config
        dnsLevelPref = (ListPreference) findPreference("dns_level_id");
        String dnsMethod = settingsStore.getString(PreferenceKey.DNS_METHOD);

        // The DNS level list is shown only for the explicit DNS method; for any other method it is
        // removed and the rest of its setup is skipped.
        if (!DnsConfig.DnsMethods.EXPLICIT.matches(dnsMethod)) {
            logger.error("SimpleSafeWebPreferenceFragment.onCreatePreferences() dns method is not explicit");
            getPreferenceScreen().removePreference(dnsLevelPref);
        } else {
            Map<String, DnsProtocolConfig> explicitDnsMap = getGlobalConfig().getDns().getExplicit();
            // Parallel arrays in key-set order: each map key becomes an entry value and its config
            // a three-line label, e.g. key "k" yields value "k" and entry newline, display name,
            // newline, description, newline.
            String[] dns_entries = new String[explicitDnsMap.size()];
            String[] dns_values = new String[explicitDnsMap.size()];
            List<String> keyList = new ArrayList(explicitDnsMap.keySet());
            DnsProtocolConfig dnsProtocolConfig;

            for (int i = 0; i < keyList.size(); i++) {
                dnsProtocolConfig = explicitDnsMap.get(keyList.get(i));
                dns_values[i] = keyList.get(i);
                dns_entries[i] = "\n" + dnsProtocolConfig.getDisplayName() + "\n" +
                        dnsProtocolConfig.getDescription() + "\n";
            }

            dnsLevelPref.setTitle((CharSequence) this.getFeatureUiConfig().getProtectionLevelLabel());
            dnsLevelPref.setDialogTitle(this.getFeatureUiConfig().getProtectionLevelLabel());
            // dynamically populate dns level list from globalConfig
            dnsLevelPref.setEntries(dns_entries);
            dnsLevelPref.setEntryValues(dns_values);

            // Selects and summarises the stored level before the listener is attached, so the
            // first display follows DNS_SAFE_DNS_LEVEL.
            updateDnsLevelSummary();

            // Stores the chosen key before refreshing the summary, since updateDnsLevelSummary
            // reads it back from the store; returning true lets the ListPreference keep the value
            // too.
            dnsLevelPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    settingsStore.setString(PreferenceKey.DNS_SAFE_DNS_LEVEL, String.valueOf(newValue));
                    updateDnsLevelSummary();
                    return true;
                }
            });
        }

        this.akamaiWebApi = new AkamaiWebApi(getGlobalConfig().getAkamaiWebApi());
        // In Akamai mode both lists start empty and fully checked, and their entries are filled by
        // the background tasks started in onViewCreated; otherwise the internet security entry is
        // hidden.
        if (this.getGlobalConfig().isUseAkamaiWebApi()) {
            internetSecurityPref.setVisible(true);
            internetSecurityPref.setEntries(new CharSequence[0]);
            internetSecurityPref.setEntryValues(new CharSequence[0]);
            internetSecurityPref.allChecked = true;
            internetSecurityPref.title = this.getFeatureUiConfig().getInternetSecurityLabel();
            protectionLevelPref.setEntries(new CharSequence[0]);
            protectionLevelPref.setEntryValues(new CharSequence[0]);
            protectionLevelPref.allChecked = true;
            protectionLevelPref.title = this.getFeatureUiConfig().getCategoriesDialogTitle();
        } else {
            internetSecurityPref.setVisible(false);
        }
    }

    /**
     * Reads the stored level, which must be an integer string or parseInt throws
     * NumberFormatException. It then selects that level in the list and shows the matching
     * explicit config's display name as the summary.
     */
    private void updateDnsLevelSummary() {
        final int activeLevel = Integer.parseInt(settingsStore.getString(PreferenceKey.DNS_SAFE_DNS_LEVEL));
        dnsLevelPref.setValue(String.valueOf(activeLevel));
        dnsLevelPref.setValue(String.valueOf(activeLevel));

        // get the display name of active dns level from global config
        DnsProtocolConfig config = getGlobalConfig().getDns().getExplicitConfig(activeLevel);
        dnsLevelPref.setSummary((CharSequence) config.getDisplayName());
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Applies dividers, a linear layout and the default animator to the list.
        RecyclerView recyclerView = getListView();
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The first task fetches the host rule, and its callback fills the summaries and pattern
        // entries. The callback then starts the second task for that rule's host, whose result
        // list becomes the protection level entries. Both tasks run on their own threads and post
        // UI work through runOnUiThread.
        if (this.getGlobalConfig().isUseAkamaiWebApi()) {
            SafeWebStateTask safeWebStateTask = new SafeWebStateTask(this.akamaiWebApi, this.settingsReader,
                    new Callback<HostRule>() {
                @Override
                public void callback(final HostRule hostRule) {
                    // The fragment may be detached by the time the callback fires. When getActivity()
                    // returns null, the UI update is skipped, but the follow-up task still starts.
                    Activity activity = SimpleSafeWebPreferenceFragment.this.getActivity();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                protectionLevelPref.setSummary(
                                        SimpleSafeWebPreferenceFragment.this.getFeatureUiConfig().getProtectionLevelValuePrefix() +
                                                hostRule.host);
                                internetSecurityPref.setSummary(
                                        hostRule.allowed ? "Enabled" : "Disabled");
                                internetSecurityPref.setEntries(
                                        hostRule.patterns.toArray(new String[]{}));
                                internetSecurityPref.setEntryValues(
                                        hostRule.patterns.toArray(new String[]{}));
                            }
                        });
                    }
                    // Can only start once the host rule is known, because the protection level
                    // lookup needs hostRule.host.
                    ProtectionLevelTask protectionLevelTask = new ProtectionLevelTask(
                            SimpleSafeWebPreferenceFragment.this.akamaiWebApi,
                            hostRule.host,
                            SimpleSafeWebPreferenceFragment.this.settingsReader,
                            new Callback<List<String>>() {
                                @Override
                                public void callback(final List<String> list) {
                                    Activity activity = SimpleSafeWebPreferenceFragment.this.getActivity();
                                    if (activity != null) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                protectionLevelPref.setEntries(list.toArray(new String[]{}));
                                                protectionLevelPref.setEntryValues(list.toArray(new String[]{}));
                                            }
                                        });
                                    }
                                }
                            });
                    new Thread(protectionLevelTask).start();
                }
            });
            new Thread(safeWebStateTask).start();
        } else {
            // Without the API, the summary is built from the values already stored for the
            // preference.
            updateBlacklistSummary(protectionLevelPref.getValues());
        }
    }

    /**
     * Joins the localized names of the known categories with comma-space separators, in set
     * iteration order. Every element appends the separator, so the builder is empty only for an
     * empty set, which shows the none string; otherwise the last two characters, the trailing
     * separator, are cut.
     */
    protected final void updateBlacklistSummary(Set<String> newValue) {
        StringBuilder stringBuilder = new StringBuilder();
        for (String category : newValue) {
            if (BlacklistConfig.BlacklistCategories.CATEGORY_MALWARE.isEqual(category))
                stringBuilder.append(getResources().getString(AppResources.Strings.malware_category));
            else if (BlacklistConfig.BlacklistCategories.CATEGORY_PHISHING.isEqual(category))
                stringBuilder.append(getResources().getString(AppResources.Strings.phishing_category));
            else if (BlacklistConfig.BlacklistCategories.CATEGORY_PORN.isEqual(category))
                stringBuilder.append(getResources().getString(AppResources.Strings.porn_category));

            stringBuilder.append(", ");
        }
        if (stringBuilder.length() == 0)
            stringBuilder.append(getResources().getString(AppResources.Strings.none_category));
        else
            stringBuilder.delete(stringBuilder.length() - 2,
                    stringBuilder.length());

        protectionLevelPref.setSummary(stringBuilder.toString());
    }
}
