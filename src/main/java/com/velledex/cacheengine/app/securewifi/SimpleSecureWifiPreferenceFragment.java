package com.velledex.cacheengine.app.securewifi;

import android.content.Context;
import android.preference.PreferenceManager;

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
import com.velledex.res.AppResources;

/**
 * Shared preference fragment for secure wifi.
 */
public class SimpleSecureWifiPreferenceFragment
        extends PreferenceFragmentCompat
{
    /**
     * Preferences are bound to the shared app file before the XML is inflated, so the list values
     * read and write the same store as moboSharedPrefs.
     */
    @Override
    public final void b() {
        if (CacheUtilities.MOBOLIZE_SHAREDPREFS_FILENAME != null) {
            this.a.a(CacheUtilities.MOBOLIZE_SHAREDPREFS_FILENAME);

            // In case values weren't initialized to default when the shared preferences were created.
            PreferenceManager.setDefaultValues(this.i(),
                    CacheUtilities.MOBOLIZE_SHAREDPREFS_FILENAME, Context.MODE_PRIVATE,
                    AppResources.xml.simple_secure_wifi_preference_fragment, true);
        }
        c(AppResources.xml.simple_secure_wifi_preference_fragment);
        FeatureUIConfig.SecureWifiFeatureUIConfig secureWifiFeatureUIConfig = MoboConfigInstance.get().getGlobal()
                .getFeatureUI().getSecureWifiFeatureUI();

        // Hide the setting to change the protected wifi networks unless it is allowed and background location access is available.
        ListPreference lp = (ListPreference)a("protect_secure_wifis_stub");
        // The stub is removed when the config hides it or background location access is missing.
        // The activity then finds null and skips its updates.
        if (secureWifiFeatureUIConfig.isHideSettingProtectSecureWifis() || !WifiSecurityUtils.hasBackgroundLocationAccess(h())){
            S().b(lp);
        }else{
            String wifiNetworkSettingName = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.wifiNetworksToSecure.name());
            lp.b((CharSequence)wifiNetworkSettingName);
            // The same text serves as the title and is also put in field a of the list preference.
            lp.a = wifiNetworkSettingName;
        }

        ListPreference dcpServerLp = (ListPreference)a(PreferenceKey.DCP_SERVER_REGION.key);
        // If hiding setting server region, then remove the preference.
        if (secureWifiFeatureUIConfig.isHideSettingServerRegion()){
            S().b(dcpServerLp);
        }else{
            String dcpServerRegionPrefTitle = j().getString(AppResources.string.secure_server_location);
            dcpServerLp.b((CharSequence)dcpServerRegionPrefTitle);
            dcpServerLp.a = dcpServerRegionPrefTitle;
        }
    }

    @Override
    public final void m() {
        // The list view exists only after super.m, so the decoration and layout are set up after
        // that call.
        super.m();
        RecyclerView rv = this.b;
        rv.a(new DividerItemDecoration(i()));
        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager());
        rv.setItemAnimator(new DefaultItemAnimator());
    }
}
