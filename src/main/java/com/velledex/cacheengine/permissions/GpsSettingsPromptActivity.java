/*
 * Asks the user to turn on location services, but only when the global config enables the
 * fine-location prompt. onCreate injects preferences. onResume shows a yes/no dialog with the
 * configured message, once per instance. Yes opens the system location settings; No requests
 * coarse-location permission through CacheUtilities instead. Either way the screen then closes.
 */
package com.velledex.cacheengine.permissions;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.velledex.cacheengine.CacheHolder;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.InjectionComponent;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.core.Preferences;
import com.velledex.core.logging.LoggerFactory2;

import java.util.ArrayList;

import javax.inject.Inject;

import org.slf4j.Logger;

public class GpsSettingsPromptActivity extends Activity {

    private static final Logger LOGGER = LoggerFactory2.INSTANCE.getLogger(GpsSettingsPromptActivity.class.getSimpleName());

    @Inject
    Preferences preferences;

    /**
     * An instance field, so the dialog is not shown again when the screen resumes after the user
     * returns from elsewhere; a recreated instance starts over at false.
     */
    private boolean promptShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((InjectionComponent) CacheHolder.INSTANCE.getCache(getApplicationContext()).load()).injectGpsSettingsPromptActivity(this);

        // Calling finish in onCreate skips onResume on Android, so no dialog appears when the
        // prompt is disabled.
        if (!MoboConfigInstance.get().getGlobal().isPromptAccessFineLocation()) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (promptShown) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(MoboConfigInstance.get().getGlobal().getEnableGpsPrompt())
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Settings opens in its own task and this screen finishes right away,
                        // leaving nothing behind to return to.
                        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        LOGGER.warn("GPS disabled, fallback to network location");
                        // An anonymous ArrayList subclass whose initializer adds the single
                        // coarse-location permission.
                        CacheUtilities.promptPermissions(getApplicationContext(), new ArrayList<String>() {
                            {
                                add(Manifest.permission.ACCESS_COARSE_LOCATION);
                            }
                        }, preferences);
                        finish();
                    }
                });
        builder.show();
        // Set after show, so the resume that follows the dialog does not build a second one.
        promptShown = true;
    }
}
