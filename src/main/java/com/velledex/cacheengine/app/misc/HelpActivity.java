/*
 * Builds the Help settings screen from an XML preference resource and adapts it to the global
 * remote config each time the activity resumes. Menu config flags remove or retitle entries,
 * external links become view intents after template variables are filled in, and license state
 * picks the title and target of the subscription entry. `onCreate` only injects dependencies, so
 * `prefs`, `tracker` and `eventLogger` are ready before `onResume` uses them. A tap counter on the
 * developer-mode entry is read from preferences and written back once it reaches the unlock
 * threshold.
 */
package com.velledex.cacheengine.app.misc;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.view.MenuItem;
import android.widget.Toast;

import org.apache.commons.lang3.StringUtils;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheHolder;
import com.velledex.common.config.BillingConfig;
import com.velledex.common.config.ExternalLinks;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MenuConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.storage.base.StorageManager;
import com.velledex.common.util.LicenseFeatures;
import com.velledex.cache4.ProblemReporter;
import com.velledex.cache4.ReportFileSource;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.resources.AppResources;
import com.velledex.util.NotificationOverlayManager;

import javax.inject.Inject;

/**
 * Activity displaying Settings - Help screen
 */
public class HelpActivity extends PreferenceActivity {

    /**
     * Used for license checks, template substitution, problem reports and the developer tap count.
     */
    @Inject
    protected Preferences prefs;

    /**
     * Only passed on to `ProblemReporter` when a silent report is sent.
     */
    @Inject StorageManager tracker;

    @Inject ReportFileSource eventLogger;

    /**
     * Seeded from preferences in `onResume` and changed only by taps on the developer-mode entry.
     */
    int developerTapCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((CacheEngineComponent)CacheHolder.INSTANCE.getCache(getApplicationContext()).load()).inject(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen is rebuilt on every resume, so it is cleared first. Otherwise
        // `addPreferencesFromResource` would add a second copy of every entry.
        if (getPreferenceScreen() != null) {
            getPreferenceScreen().removeAll();
        }
        addPreferencesFromResource(AppResources.Xml.help);

        GlobalConfig globalConfig = MoboConfigInstance.get().getGlobal();

        final MenuConfig menuConfig = globalConfig.getMenuConfig();
        final ExternalLinks externalLinks = globalConfig.getExternalLinks();

        setPreferenceUrl("pref_frequently_asked_questions", externalLinks.getFaqs());
        setPreferenceUrl("pref_privacy_policy", externalLinks.getPrivacyPolicy());
        setPreferenceUrl("pref_terms", externalLinks.getTermsAndConditions());

        PreferenceCategory aboutCategory = (PreferenceCategory) findPreference("pref_cat_about");
        Preference preferenceWebsite = findPreference("pref_main_website");
        if (preferenceWebsite != null) {
            // A hidden website entry is removed from the About category; otherwise its title and
            // link are both set.
            if (menuConfig.isHideWebsite()) {
                aboutCategory.removePreference(preferenceWebsite);
            }
            else {
                String title = menuConfig.getWebsiteTitleOverride();
                // An empty or null override falls back to the bundled title string. Template
                // variables are then filled in for either source.
                String websiteTitle = StringUtils.isEmpty(title) ? getString(AppResources.String.pref_mobolize) : title;
                websiteTitle = NotificationOverlayManager.replaceTemplateVars(websiteTitle, getApplicationContext(), prefs);
                preferenceWebsite.setTitle(websiteTitle);
                setPreferenceUrl("pref_main_website", externalLinks.getWebsite());
            }
        }

        PreferenceCategory supportCategory = (PreferenceCategory) findPreference("pref_cat_support");

        Preference problemReport = findPreference("pref_problem_report");
        // `problemReport` stays referenced after removal, because the support-title override
        // further down may still set its title.
        if (menuConfig.isHideReportProblem()) {
            supportCategory.removePreference(problemReport);
        }

        if (!StringUtils.isEmpty(menuConfig.getFaqTitleOverride())) {
            findPreference("pref_frequently_asked_questions").setTitle(menuConfig.getFaqTitleOverride());
        }

        Preference preferenceUnsubscribe = findPreference("pref_un_subscribe");
        BillingConfig billingConfig = globalConfig.getBillingConfig();

        // only show the subscription option for paid features
        if (LicenseFeatures.hasPaidFeatures()) {
            if (LicenseFeatures.hasCancelledPaidFeatures(prefs)) {
                preferenceUnsubscribe.setTitle(billingConfig.getResubscribeButtonText());
                preferenceUnsubscribe.setOnPreferenceClickListener(
                        new Preference.OnPreferenceClickListener() {
                            
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                // 113 is the request code passed to `startActivityForResult`; all
                                // three branches use the same value.
                                startActivityForResult(SubscriptionsActivity.createIntent(getApplicationContext(),
                                        "subscribe", true),
                                        113);
                                return true;
                            }
                        });
            }
            else if (LicenseFeatures.hasPartialFeatureAccess(prefs)) {
                preferenceUnsubscribe.setTitle(billingConfig.getSubscribeButtonText());
                preferenceUnsubscribe.setOnPreferenceClickListener(
                        new Preference.OnPreferenceClickListener() {
                    
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        startActivityForResult(SubscriptionsActivity.createIntent(getApplicationContext(),
                                "subscribe", true),
                                113);
                        return true;
                    }
                });
            }
            else {
                preferenceUnsubscribe.setTitle(billingConfig.getUnsubscribeTitleText());
                preferenceUnsubscribe.setOnPreferenceClickListener(
                        new Preference.OnPreferenceClickListener() {
    
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        startActivityForResult(SubscriptionsActivity.createIntent(getApplicationContext(),
                                "unsubscribe", true),
                                113);
                        return true;
                    }
                });
            }
        }
        else {
            // Without paid features the entry is removed rather than hidden, and no listener is
            // set.
            supportCategory.removePreference(preferenceUnsubscribe);
        }

        Preference preferenceDocumentation = findPreference("onlineDocumentation");
        if (preferenceDocumentation != null) {
            // When support is hidden, the documentation entry is removed and the support title
            // override goes to the problem-report entry instead.
            if (menuConfig.isHideSupport()) {
                supportCategory.removePreference(preferenceDocumentation);
                if (!StringUtils.isEmpty(menuConfig.getSupportTitleOverride())) {
                    problemReport.setTitle(menuConfig.getSupportTitleOverride());
                }
            }
            else {
                if (!StringUtils.isEmpty(menuConfig.getSupportTitleOverride())) {
                    preferenceDocumentation.setTitle(menuConfig.getSupportTitleOverride());
                }
    
                final String onlineDocumentation = externalLinks.getOnlineDocumentation();
                // In silent mode, the click listener sends a problem report in the background and
                // then opens the documentation link. In the other mode, the link is attached as
                // the preference's intent.
                if (menuConfig.isSupportSendSilentPr()) {
                    preferenceDocumentation.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            final String activityInstance = "Menu Support silent PR";
                            ProblemReporter.sendReportInBackground(activityInstance, prefs, tracker,
                                            eventLogger, null);
                            // `onlineDocumentation` is captured when the screen is built, so the
                            // click opens the link that was configured at that time.
                            startActivity(buildViewIntent(onlineDocumentation));
                            return true;
                        }
                    });
                }
                else {
                    setPreferenceUrl("onlineDocumentation", onlineDocumentation);
                }
            }
        }

        // The count is reloaded from preferences on each resume, so taps below 8 are kept only in
        // memory until the next resume. A stored value of 9 means developer mode is already
        // unlocked.
        developerTapCount = prefs.getInt(PreferenceKey.DEVELOPER_MODE);
        Preference preferenceAboutVersion = findPreference(PreferenceKey.DEVELOPER_MODE.key);
        if (preferenceAboutVersion != null) {
            preferenceAboutVersion.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Starting from 0, taps 1 to 4 are silent. Taps 5, 6 and 7 show 3, 2 and 1
                    // remaining. Tap 8 bumps the count to 9 and stores it. Further taps change
                    // nothing, because 9 fails every check.
                    if (developerTapCount < 8) {
                        developerTapCount++;
                    }
                    if (developerTapCount > 4 && developerTapCount < 8) {
                        Toast.makeText(getApplicationContext(),
                                "You are now " + (8 - developerTapCount) + " away from unlocking dev options.",
                                Toast.LENGTH_SHORT).show();
                    }
                    if (developerTapCount == 8) {
                        developerTapCount++; // move past 8 so this is stored only once
                        prefs.setInt(PreferenceKey.DEVELOPER_MODE, developerTapCount);
                    }
                    return true;
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        
        // The settings menu item is consumed without doing anything; every other item goes to the
        // default handling.
        if (id == AppResources.Id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Set intent with action of ACTION_VIEW on a preference object
     * 
     * @param preferenceId - preference id for the preference where we need to set intent
     * @param preferenceUrl - the url to set on this preference
     */
    private void setPreferenceUrl(String preferenceId, String preferenceUrl) {
        Preference preference = findPreference(preferenceId);
        // A preference missing from the current XML is skipped without error.
        if (preference == null) {
            return;
        }

        // With an intent set and no click listener consuming the click, tapping the preference
        // starts this view intent.
        preference.setIntent(buildViewIntent(preferenceUrl));
    }

    /**
     * Build the intent for the given command string
     * 
     * @param command the raw command
     * @return the built intent
     */
    final Intent buildViewIntent(final String command) {

        // Template variables are replaced before parsing, so a configured link can hold
        // placeholders that are resolved per user at runtime.
        String data = NotificationOverlayManager.replaceTemplateVars(command, getApplicationContext(), prefs);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(data));
        return intent;
    }
}
