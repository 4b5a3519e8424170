/*
 * Builds the preference list shown inside the secure-wifi screen. onCreatePreferences binds the
 * fragment to a named shared-preferences file when one is set, fills in default values, inflates
 * the preference XML and then removes or titles the protect-networks and server-region lists
 * according to the secure-wifi UI config. onViewCreated then sets up the RecyclerView that
 * displays the list. The activity later finds these lists by key and skips any that were removed
 * here.
 */
package com.velledex.cacheengine.app.securewifi;

import android.os.Bundle;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import androidx.preference.PreferenceManager;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.WifiSecurityUtils;
import com.velledex.cacheengine.ui.DividerItemDecoration;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.core.PreferenceKey;
import com.velledex.resources.AppResources;

/**
 * Shared preference fragment for secure wifi.
 */
public class SimpleSecureWifiPreferenceFragment
        extends PreferenceFragmentCompat
{
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The file name is set before addPreferencesFromResource so the inflated preferences read
        // and write that file; when the name is null the default file is used.
        if (CacheUtilities.MOBOLIZE_SHAREDPREFS_FILENAME != null) {
            getPreferenceManager().setSharedPreferencesName(CacheUtilities.MOBOLIZE_SHAREDPREFS_FILENAME);

            // In case values weren't initialized to default when the shared preferences were created.
            PreferenceManager.setDefaultValues(getActivity(),
                    CacheUtilities.MOBOLIZE_SHAREDPREFS_FILENAME, Context.MODE_PRIVATE,
                    AppResources.xml.simple_secure_wifi_preference_fragment, true);
        }
        // Inflation must come before the findPreference lookups below, which would otherwise find
        // nothing.
        addPreferencesFromResource(AppResources.xml.simple_secure_wifi_preference_fragment);
        FeatureUIConfig.SecureWifiFeatureUIConfig secureWifiFeatureUIConfig = MoboConfigInstance.get().getGlobal()
                .getFeatureUI().getSecureWifiFeatureUI();

        // Hide the setting to change the protected wifi networks unless it is allowed and background location access is available.
        ListPreference lp = (ListPreference) findPreference("protect_secure_wifis_stub");
        // The literal key must equal SimpleSecureWifiActivity.PROTECT_SECURE_WIFIS_SETTING. The
        // list is removed when the config hides it or background location access is missing;
        // otherwise one localized text serves as both row title and dialog title.
        if (secureWifiFeatureUIConfig.isHideSettingProtectSecureWifis() || !WifiSecurityUtils.hasBackgroundLocationAccess(getContext())){
            getPreferenceScreen().removePreference(lp);
        }else{
            String wifiNetworkSettingName = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.wifiNetworksToSecure.name());
            lp.setTitle((CharSequence) wifiNetworkSettingName);
            lp.setDialogTitle(wifiNetworkSettingName);
        }

        // Keyed by DCP_SERVER_REGION, the same key the activity uses for its summary; its title
        // comes from app resources rather than the localized-text config.
        ListPreference dcpServerLp = (ListPreference) findPreference(PreferenceKey.DCP_SERVER_REGION.key);
        // If hiding setting server region, then remove the preference.
        if (secureWifiFeatureUIConfig.isHideSettingServerRegion()){
            getPreferenceScreen().removePreference(dcpServerLp);
        }else{
            String dcpServerRegionPrefTitle = getResources().getString(AppResources.string.secure_server_location);
            dcpServerLp.setTitle((CharSequence) dcpServerRegionPrefTitle);
            dcpServerLp.setDialogTitle(dcpServerRegionPrefTitle);
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The preference framework's RecyclerView gets item dividers, a vertical linear layout and
        // default item animations; setHasFixedSize tells it item changes do not resize the view
        // itself.
        RecyclerView rv = getListView();
        rv.addItemDecoration(new DividerItemDecoration(getActivity()));
        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv.setItemAnimator(new DefaultItemAnimator());
    }
}
