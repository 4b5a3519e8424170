/*
 * Activity that asks the user for one runtime permission named in its launch intent. onCreate
 * reads the permission and the request code, onResume either shows a configured rationale dialog
 * or goes straight to the system request, and the result callback logs the outcome and closes the
 * activity.
 */
package com.velledex.cacheengine;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.PermissionRequestDialogConfig;
import java.util.Arrays;
import com.velledex.resources.R;
import com.velledex.core.logging.LoggerFactory2;

import org.slf4j.Logger;

public class SimplePermissionRequestActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    private static final Logger log = LoggerFactory2.INSTANCE.getLogger(SimplePermissionRequestActivity.class.getSimpleName());
    private String permission;
    private int requestId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission_request_dialog);
        Intent intent = getIntent();
        // Both values come from the starting intent; a missing requestId becomes 0, and a missing
        // permission leaves the field null so onResume requests nothing.
        permission = intent.getStringExtra("permission");
        requestId = intent.getIntExtra("requestId", 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (permission != null) {

            PermissionRequestDialogConfig config = MoboConfigInstance.get().getGlobal().getPermissionRequestDialogConfig(permission);
            // The rationale dialog appears only when the platform says a rationale should be shown
            // and the global config has a dialog entry for this permission; otherwise the request
            // goes out at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission) && config != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(config.getPermissionRequestDialogTitle())
                        .setMessage(config.getPermissionRequestDialogRationale())
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                                // Pressing OK continues to the system request; the dialog offers
                                // no other button.
                                requestPermissions();
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            } else {

                requestPermissions();
            }
        }
    }

    public final void requestPermissions() {

        log.warn("WIFIBOOSTSCAN: user enabled");
        // Asks for a single permission, with requestId as the request code that comes back in
        // onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[]{permission}, requestId);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        log.warn("onRequestPermissionsResult: requestCode={}, permissions={}, grantResults={}",
                requestCode, Arrays.toString(permissions), Arrays.toString(grantResults));
        // The activity finishes after any result, whether granted or denied.
        finish();
    }
}
