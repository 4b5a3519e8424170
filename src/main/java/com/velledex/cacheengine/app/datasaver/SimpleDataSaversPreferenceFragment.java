/*
 * Builds the data saver settings list. After injection it binds to a named shared-preferences file
 * when one is defined, applies the XML defaults, and inflates the screen. It then keeps or removes
 * the savings level and cache percentage entries according to the data doubler UI config. The
 * level entry starts at the optimization level when optimization is on and at the data savings
 * level otherwise. Each choice is saved through NetworkSettingsManager and turned into a short
 * summary by updateLevelSummary, and onViewCreated styles the list and sets the first summary.
 */
package com.velledex.cacheengine.app.datasaver;

import android.view.View;
import android.os.Bundle;
import androidx.preference.PreferenceManager;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DefaultItemAnimator;

import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheHolder;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.NetworkSettingsManager;
import com.velledex.cacheengine.ui.DividerItemDecoration;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.core.Preferences;
import com.velledex.core.PreferenceKey;
import com.velledex.resources.AppResources;

import javax.inject.Inject;

public class SimpleDataSaversPreferenceFragment extends PreferenceFragmentCompat {

    @Inject
    protected Preferences moboSharedPrefs;
    @Inject
    protected NetworkSettingsManager dataSaverSettings;
    protected ListPreference levelPreference;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Injection runs first because dataSaverSettings is read later in this method.
        CacheEngineComponent component = (CacheEngineComponent) CacheHolder.INSTANCE.getCache(getActivity().getApplicationContext()).load();
        component.inject(this);

        // When no file name is defined, the preferences stay on the PreferenceManager's default
        // file.
        if (CacheUtilities.MOBOLIZE_SHAREDPREFS_FILENAME != null) {
            getPreferenceManager().setSharedPreferencesName(CacheUtilities.MOBOLIZE_SHAREDPREFS_FILENAME);

            // With readAgain set to true, the XML defaults are written for any key not yet present
            // in that file; values already stored are kept.
            PreferenceManager.setDefaultValues(getActivity(),
                    CacheUtilities.MOBOLIZE_SHAREDPREFS_FILENAME, 0,
                    AppResources.Xml.simple_data_saver_preference_fragment, true);
        }

        // Runs after setSharedPreferencesName so the inflated preferences read and write the named
        // file.
        addPreferencesFromResource(AppResources.Xml.simple_data_saver_preference_fragment);

        FeatureUIConfig.DataDoubleFeatureUIConfig dataDoublerFeatureUI = MoboConfigInstance.get().getGlobal().getFeatureUI().getDataDoublerFeatureUI();
        //Data Savings level setting
        levelPreference = (ListPreference) findPreference(com.velledex.cacheengine.NetworkSettingsManager.dataSavingsLevelKey().key);

        if (dataDoublerFeatureUI.isHideSettingDataSavingsLevel()) {
            getPreferenceScreen().removePreference(levelPreference);
        } else {
            // While optimization is off the entry shows the stored data savings level; while it is
            // on, the entry shows the optimization level instead.
            levelPreference.setValue(!dataSaverSettings.isOptimizationEnabled() ? dataSaverSettings.getDataSavingsLevel() : dataSaverSettings.getOptimizationLevel());

            levelPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Non-String values are not saved or summarized here, but returning true still
                    // lets the preference accept them.
                    if (newValue instanceof String) {
                        String stringValue = (String) newValue;
                        updateLevelSummary(stringValue);
                        dataSaverSettings.setDataSavingsLevel(stringValue);
                    }
                    /* always accept the new value */
                    return true;
                }
            });
        }

        //Cache percentage settings
        ListPreference cachePreference = (ListPreference) findPreference(PreferenceKey.CACHE_PERCENTAGE_NEW.key);
        // A hidden cache setting is removed from the screen; the activity's
        // updateCachePercentSummary checks the same flag and skips its work.
        if (dataDoublerFeatureUI.isHideSettingCacheUsage()) {
            getPreferenceScreen().removePreference(cachePreference);
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // getListView is available only after super.onViewCreated, which is why the decoration and
        // layout manager are set after that call.
        RecyclerView recyclerView = getListView();
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());


        // The first summary comes from the stored data savings level, whatever value the entry was
        // given in onCreatePreferences.
        updateLevelSummary(dataSaverSettings.getDataSavingsLevel());
    }

    /**
     * Updates the level description summary in the list preference view.
     */
    protected final void updateLevelSummary(String levelId) {
        String summary = "";

        // Each entry in the array is read as "name: details", and the summary keeps the trimmed
        // text before the first colon.
        String[] levels = getResources().getStringArray(AppResources.Array.data_savings_level_names);

        // Level ids "1", "3" and "7" map to array entries 0, 1 and 2; any other id leaves the
        // summary empty.
        switch (levelId) {
            case "1":
                summary = levels[0].substring(0, levels[0].indexOf(':')).trim();
                break;
            case "3":
                summary = levels[1].substring(0, levels[1].indexOf(':')).trim();
                break;
            case "7":
                summary = levels[2].substring(0, levels[2].indexOf(':')).trim();
                break;
        }

        // Update the view
        levelPreference.setSummary((CharSequence) summary);
    }
}
