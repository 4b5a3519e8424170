/*
 * Preference screen for choosing the wifi bonding policy. onCreatePreferences injects
 * dependencies, points the preference manager at the shared preferences file and loads the XML. It
 * then either removes the policy list when the config hides it, or fills the list with
 * descriptions and policy names from WifiBondingConfig and selects the stored policy. A change
 * listener validates the chosen name against the config, stores it under WIFI_BONDING_POLICY
 * through the injected Preferences and shows it as the summary; onViewCreated styles the list and
 * sets the same summary.
 */
package com.velledex.cacheengine.app.wifiboost;

import android.view.View;
import android.os.Bundle;
import androidx.preference.PreferenceManager;
import android.widget.Toast;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheHolder;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.manager.CacheManager;
import com.velledex.cacheengine.ui.DividerItemDecoration;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.WifiBondingConfig;
import com.velledex.core.Preferences;
import com.velledex.core.PreferenceKey;
import com.velledex.q.error.WrappedException;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.resources.AppResources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;

public class SimpleWifiBoostPreferenceFragment extends PreferenceFragmentCompat {
	private static final Logger logger = LoggerFactory2.INSTANCE.getLogger(SimpleWifiBoostPreferenceFragment.class.getSimpleName());

	/**
	 * Assigned in onCreatePreferences and read by onViewCreated and the change listener. It stays
	 * non-null even when removed from the screen, so onViewCreated's setSummary still has an
	 * object to work on.
	 */
	protected ListPreference policyPreference;

	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

		((CacheEngineComponent) CacheHolder.INSTANCE.getCache(getActivity().getApplicationContext()).load()).inject(
				this);

		// Skipped when the file name is null, leaving the default shared preferences;
		// setDefaultValues with readAgain true writes XML defaults only for keys that have no
		// value yet.
		if (CacheUtilities.MOBOLIZE_SHAREDPREFS_FILENAME != null) {
			getPreferenceManager().setSharedPreferencesName(CacheUtilities.MOBOLIZE_SHAREDPREFS_FILENAME);
			PreferenceManager.setDefaultValues(getActivity(), CacheUtilities.MOBOLIZE_SHAREDPREFS_FILENAME, 0, AppResources.Xml.simple_wifi_boost_preference_fragment, true);
		}

		addPreferencesFromResource(AppResources.Xml.simple_wifi_boost_preference_fragment);

		policyPreference = (ListPreference) findPreference("wifi_boost_policy_pref");
		policyPreference.setTitle((CharSequence) LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.bondPreferenceTitle.name()));

		if (MoboConfigInstance.get().getGlobal().getFeatureUI().getWifiBoostFeatureUI().isHideSettingWifiBoostPolicy()) {
			//Remove entire preference from screen
			getPreferenceScreen().removePreference(policyPreference);
			return;
		}

		final WifiBondingConfig config = MoboConfigInstance.get().getGlobal().getWifiBonding();

		String[] policyDescriptionTitles = config.getPolicyDescriptionTitles();
		String[] policyDescriptionTexts = config.getPolicyDescriptionTexts();

		List<String> descriptionsAsList = new ArrayList<>();
		// Titles and texts are parallel arrays walked by the titles' length, so texts must be at
		// least as long. For example, title "A" with text "B" becomes the entry "\nA:\nB".
		for (int i = 0; i < policyDescriptionTitles.length; i++) {
			descriptionsAsList.add("\n" + policyDescriptionTitles[i] + ":\n" + policyDescriptionTexts[i]);
		}

		String[] entries = new String[descriptionsAsList.size()];
		descriptionsAsList.toArray(entries);
		policyPreference.setEntries(entries);

		// Entry values are the policy names, so entries and names must be in the same order for
		// each description to match its policy.
		policyPreference.setEntryValues(config.getPolicyNames());

		final String policy = settingsStore.getString(PreferenceKey.WIFI_BONDING_POLICY);

		int policyIndex;

		try {
			policyIndex = config.getPolicyIndex(policy);
		} catch (WrappedException e) {
			// A stored policy that the config does not know falls back to the config's default policy.
			logger.warn("Invalid policy: " + policy);
			policyIndex = Arrays.asList(config.getPolicyNames()).indexOf(config.getPolicy());
		}

		policyPreference.setValueIndex(policyIndex);

		policyPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public final boolean onPreferenceChange(Preference preference, Object newValue) {
				if (newValue instanceof String) {
					final String policy = (String) newValue;
					try {
						// Called only for the WrappedException it throws on an unknown policy; the
						// returned values are discarded.
						MoboConfigInstance.get().getGlobal().getWifiBonding().getPolicyValues(policy);
						settingsStore.setString(PreferenceKey.WIFI_BONDING_POLICY, policy);
						policyPreference.setSummary((CharSequence) settingsStore.getString(PreferenceKey.WIFI_BONDING_POLICY));
					} catch (WrappedException e) {
						uiHelper.showToast("Unsupported policy: " + policy, Toast.LENGTH_LONG);
					}
				}

				// Returning true lets the ListPreference keep newValue as its own value in both
				// branches, including after the unsupported-policy toast.
				return true;
			}
		});
	}

	/**
	 * Filled by the inject call at the start of onCreatePreferences, so neither field may be read
	 * before then.
	 */
	@Inject
	protected CacheManager uiHelper;

	@Inject
	protected Preferences settingsStore;

	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final RecyclerView recyclerView = getListView();
		recyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		policyPreference.setSummary((CharSequence) settingsStore.getString(PreferenceKey.WIFI_BONDING_POLICY));
	}
}
