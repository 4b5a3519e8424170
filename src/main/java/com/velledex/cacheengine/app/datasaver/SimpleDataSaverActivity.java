/*
 * Shows the data saver screen, which has an on/off button tied to the optimization flag, the
 * amount of data saved this month, counts of equivalent emails, web pages and videos, and a cache
 * percentage setting. onCreate reads the UI config before the base activity sets up, then injects
 * dependencies, then looks up views. On each resume the screen shows the value from
 * UIHelper.getMonthlyDataSavings at once. It also starts a MonthlyStatsTask, whose String result
 * goes through the same updateSavings path when it finishes. The one abstract method lets a
 * subclass choose the activity that opens when the screen is tapped.
 */
package com.velledex.cacheengine.app.datasaver;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.ListPreference;

import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheHolder;
import com.velledex.cacheengine.UIHelper;
import com.velledex.cacheengine.app.SimpleBaseActivity;
import com.velledex.common.cache3.CacheStoreProvider2;
import com.velledex.common.cache3.StoreFactory;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.storage.base.StorageManager;
import com.velledex.cache4.CacheAllocator;
import com.velledex.core.Preferences;
import com.velledex.core.PreferenceKey;
import com.velledex.resources.AppResources;

import javax.inject.Inject;

import org.slf4j.Logger;

public abstract class SimpleDataSaverActivity extends SimpleBaseActivity {

    /**
     * Set by the inject call in onCreate, along with cacheUsage; both are passed to each
     * MonthlyStatsTask, which onResume builds only after onCreate has run.
     */
    @Inject
    protected StorageManager objectStoreManager;

    @Inject
    protected CacheAllocator cacheUsage;

    protected LinearLayout savingsLayout;
    protected TextView savingsTextView;
    protected View marginView;

    /**
     * Holds the task started by the most recent onResume; each resume replaces it with a new
     * instance.
     */
    MonthlyStatsTask monthlyStatsTask;
    /**
     * Read once in onCreate; it supplies the title, decides whether tapping the root view opens
     * getCacheFrontActivity, and decides whether updateCachePercentSummary does anything.
     */
    private FeatureUIConfig.DataDoubleFeatureUIConfig featureUIConfig;

    @Override
    public String getBaseTitle() {
        return featureUIConfig.getFeatureTitle();
    }

    @Override
    public void onButtonStateChanged(boolean newValue) {
        featureManager.setOptimizationEnabled(newValue);
    }

    @Override
    public int getContentView() {
        return AppResources.Layout.simple_data_saver_activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Assigned before super.onCreate, so getBaseTitle and getFeatureUIConfig already have a
        // value if they are called while the base class sets up.
        featureUIConfig = MoboConfigInstance.get().getGlobal().getFeatureUI().getDataDoublerFeatureUI();
        super.onCreate(savedInstanceState);

        // inject dependencies
        ((CacheEngineComponent) CacheHolder.INSTANCE.getCache(getApplicationContext()).load()).inject(this);

        // Reads featureManager, which the inject call above fills, so this line has to come after
        // the injection.
        updateDataSavingsEnabled();

        savingsLayout = (LinearLayout) findViewById(AppResources.Id.simple_data_saver_activity_savings_layout);
        marginView = findViewById(AppResources.Id.simple_parent_activity_gray_margin);
        savingsTextView = (TextView) findViewById(AppResources.Id.simple_data_saver_activity_savings_textview);

        firstIcon.setImageResource(AppResources.Drawable.data_saver_vise);

        // The click listener is attached only when the config marks the feature clickable;
        // otherwise tapping the root does nothing here.
        if (featureUIConfig.isClickable()) {
            ViewGroup root = (ViewGroup) findViewById(AppResources.Id.simple_parent_activity_viewgroup);
            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(view.getContext(), getCacheFrontActivity());
                    startActivity(intent);
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The preference, data source factory and blacklist arguments are base class fields filled
        // by the same injection as objectStoreManager and cacheUsage.
        monthlyStatsTask = new MonthlyStatsTask(this, LOGGER, moboSharedPrefs, dataUsageDataSourceFactory, objectStoreManager, domainBlacklistDataSourceFactory, cacheUsage);
        monthlyStatsTask.execute();

        // Re-read on every resume so the button state and the cache summary match any change made
        // while the screen was not in front.
        updateDataSavingsEnabled();
        updateCachePercentSummary();

        // call once to split the savings into two text views
        updateSavings(UIHelper.getMonthlyDataSavings());
    }

    protected final class MonthlyStatsTask extends UIHelper.WifiStatsLoadTask {
        public MonthlyStatsTask(Context context, Logger logger, Preferences moboSharedPrefs, StoreFactory dataUsageDataSourceFactory, StorageManager objectStoreManager, CacheStoreProvider2 domainBlacklistDataSourceFactory, CacheAllocator cacheUsage) {
            super(context, logger, moboSharedPrefs, dataUsageDataSourceFactory, objectStoreManager, domainBlacklistDataSourceFactory, false, false, cacheUsage);
        }

        @Override
        protected final void onPostExecute(Object o) {
            // The task's result is expected to be a String of the form "amount unit", which
            // updateSavings splits on the space.
            String monthlyStats = (String) o;
            updateSavings(monthlyStats);
        }

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);

        // Only a change to the cache percentage key refreshes the summary; the match ignores case.
        if (key.equalsIgnoreCase(PreferenceKey.CACHE_PERCENTAGE_NEW.key)) {
            updateCachePercentSummary();
        }
    }

    /**
     * Updates the on/off button to match whether data savings is enabled.
     */
    private void updateDataSavingsEnabled() {
        if (featureManager.isOptimizationEnabled()) {
            setOnOffButtonOn();
        } else {
            setOnOffButtonOff();
        }
    }

    /**
     * Updates the cache percentage list preference summary and stores the parsed percentage.
     */
    private void updateCachePercentSummary() {
        // When the setting is hidden, the method returns before both the summary update and the
        // CACHE_PERCENT write.
        if (featureUIConfig.isHideSettingCacheUsage()) {
            return;
        }

        // The preference fragment is looked up by id in this activity's layout, and the cache
        // percentage ListPreference is then taken from it by key.
        androidx.preference.PreferenceFragmentCompat prefFragment = (androidx.preference.PreferenceFragmentCompat) getSupportFragmentManager()
                .findFragmentById(AppResources.Id.simple_data_saver_preference_fragment_id);
        ListPreference cachePercentPreference = (ListPreference) prefFragment.findPreference(PreferenceKey.CACHE_PERCENTAGE_NEW.key);

        int cachePercentage;

        String cachePercentageStr = moboSharedPrefs.getString(PreferenceKey.CACHE_PERCENTAGE_NEW);
        try {
            // A null or non-numeric stored string makes parseInt throw, and the catch uses 50
            // instead. For example, "abc" logs a warning and yields 50.
            cachePercentage = Integer.parseInt(cachePercentageStr);
        } catch (Exception e) {
            cachePercentage = 50; //fallback value
            LOGGER.warn("updateCachePercentSummary - couldn't parse " + cachePercentageStr + ": " + e);
        }
        String summary = cachePercentage + "%%"; // % needs to be escaped as
        // ListPreference uses
        // format to set the
        // summary text with it
        cachePercentPreference.setSummary((CharSequence) summary);
        // Copies the parsed value, or the fallback 50, into CACHE_PERCENT as an int, so every
        // refresh keeps that key in step with the string setting.
        moboSharedPrefs.setInt(PreferenceKey.CACHE_PERCENT, cachePercentage);
    }

    /**
     * Activity class started when the root view is tapped and the config allows clicks.
     */
    protected abstract Class<?> getCacheFrontActivity();

    /**
     * @param monthlyStats A string with the amount and unit separated by a space
     */
    protected void updateSavings(String monthlyStats) {
        // For example, "12.5 MB" splits into size "12.5" and unit "MB".
        String[] statsParts = monthlyStats.split(" ");

        // Input with no space, such as a lone number, leaves every view unchanged.
        if (statsParts.length >= 2) {
            String size = statsParts[0];
            String unit = statsParts[1];

            firstIconTextLarge.setText(size);
            firstIconTextSmall.setText(String.format(getString(AppResources.Strings.data_savings_unit_saved), unit));

            // The whole "amount unit" string is parsed, not only the size part.
            long sizeInBytes = UIHelper.parseSizeToBytes(monthlyStats);

            // rough sizes in bytes of an email, a web page and a video
            long emailEquivalent = (sizeInBytes / 50000L);
            // Integer division truncates. For a parsed size of 20,000,000 bytes this gives 400
            // emails, 26 web pages and 2 videos.
            long webpageEquivalent = (sizeInBytes / 750000L);
            long videoEquivalent = (sizeInBytes / 7000000L);

            String equivalentText = "";

            // Each count must be at least 3 to be listed, so in the 20,000,000-byte example the 2
            // videos are left out.
            if (emailEquivalent > 2) {
                equivalentText += "\n" + String.format(getString(AppResources.Strings.data_savings_more_emails), emailEquivalent);
            }

            if (webpageEquivalent > 2) {
                equivalentText += "\n" + String.format(getString(AppResources.Strings.data_savings_more_web_pages), webpageEquivalent);
            }

            if (videoEquivalent > 2) {
                equivalentText += "\n" + String.format(getString(AppResources.Strings.data_savings_more_videos), videoEquivalent);
            }

            // When no count reaches 3, the savings block and its gray margin are both hidden.
            if (equivalentText.length() > 0) {
                String savingsText = getString(AppResources.Strings.these_savings) + equivalentText;

                savingsTextView.setText(savingsText);
                savingsLayout.setVisibility(View.VISIBLE);

                marginView.setVisibility(View.VISIBLE);
            } else {
                savingsLayout.setVisibility(View.GONE);
                marginView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public FeatureUIConfig.BaseFeatureUIConfig getFeatureUIConfig() {
        return featureUIConfig;
    }
}
