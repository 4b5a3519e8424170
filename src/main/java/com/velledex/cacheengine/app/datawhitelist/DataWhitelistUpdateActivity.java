package com.velledex.cacheengine.app.datawhitelist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velledex.common.config.MoboConfigInstance;

/**
 * Notice started by the engine when the list of optimized apps changed: a dialog with the
 * configured title; closing it closes the screen.
 */
public class DataWhitelistUpdateActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title is read from the global config when the screen is created. OK only dismisses
        // the dialog.
        new AlertDialog.Builder(this)
                .setTitle(MoboConfigInstance.get().getGlobal().getOptimizeWhitelistUpdateConfig().getNotificationDialogTitle())
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Finishing on dismiss covers OK, back and outside taps, so the screen
                        // closes however the dialog goes away.
                        finish();
                    }
                })
                .show();
    }
}
