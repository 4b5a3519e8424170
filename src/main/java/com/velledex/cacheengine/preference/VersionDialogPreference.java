/*
 * Dialog preference showing the app's version name and, below it, the MCOG, MCAG and AOID values
 * from the cache engine's active preferences rather than the shared preferences. The dialog drops
 * its negative button. Each bind injects this object from the cache engine component before
 * reading the values. If that chain throws IllegalStateException, only the version line is filled
 * and a warning is logged.
 */
package com.velledex.cacheengine.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.velledex.cacheengine.CacheHolder;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.common.storage.base.StorageManager;
import com.velledex.common.identity.Preferences;
import com.velledex.core.SettingDefaults;
import com.velledex.core.PreferenceKey;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.resources.R;

import javax.inject.Inject;

import org.slf4j.Logger;

public class VersionDialogPreference extends DialogPreference {

    private static final Logger LOG = LoggerFactory2.INSTANCE.getLogger(VersionDialogPreference.class.getSimpleName());

    @Inject
    protected StorageManager preferencesManager;

    public VersionDialogPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        setDialogLayoutResource(R.layout.version_preference);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        // Clearing the negative button leaves OK as the only way to close the dialog by button.
        builder.setNegativeButton(null, null);
    }

    @Override
    protected void onBindDialogView(final View view) {
        super.onBindDialogView(view);

        final TextView txtVersion = (TextView) view.findViewById(R.id.txtVersion);
        // Kept when the package lookup throws NameNotFoundException.
        String version = "Unknown";
        try {
            PackageManager manager = getContext().getPackageManager();
            PackageInfo info = manager.getPackageInfo(getContext().getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {

        }
        txtVersion.setText("Version " + version);

        /*
         * Displays the preferences actually in use by the cache engine rather than the android shared preferences.
         */
        final TextView txtMcog = (TextView) view.findViewById(R.id.mcog);
        try {
            ((CacheEngineComponent) CacheHolder.INSTANCE.getCache(getContext().getApplicationContext()).load())
                    .inject(this);
            Preferences initializedSettings = preferencesManager.getPreferencesManager().getActualPreferences();
            String initMcog = initializedSettings.mcog;
            // A null value leaves the view's layout text unchanged, and the same holds for MCAG
            // below.
            if (initMcog != null) {
                txtMcog.setText("MCOG: " + initMcog);
            }

            final TextView txtMcag = (TextView) view.findViewById(R.id.mcag);
            String initMcag = initializedSettings.mcag;
            if (initMcag != null) {
                txtMcag.setText("MCAG: " + initMcag);
            }

            final TextView txtAoid = (TextView) view.findViewById(R.id.aoid);
            long initAoid = initializedSettings.aoid;
            // AOID is shown only when it differs from the default given by SettingDefaults for
            // that key.
            if (initAoid != (long) new SettingDefaults().getValue(PreferenceKey.AOID).getLongValue()) {
                txtAoid.setText("AOID: " + initAoid);
            }
        } catch (IllegalStateException e) {
            LOG.warn(
                    "Preferences cannot be initialized because the cache engine has not been initialized. Unable to display MCOG, MCAG and AOID.");
        }
    }

}
