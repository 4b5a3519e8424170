/*
 * Carries out a runtime permission request for other code. onCreate injects preferences, reads the
 * permissions and request id from the intent, and takes the handlers registered for that id from
 * PendingPermissionRegistry. onResume requests the permissions when one is not granted, or when
 * coarse location lacks background access. Where the platform suggests it, a configured rationale
 * dialog comes first. The result callback records prompt flags, passes each result to its handler,
 * relaunches the app's launch screen in a cleared task and finishes.
 */
package com.velledex.cacheengine.permissions;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import com.velledex.cacheengine.CacheHolder;
import com.velledex.cacheengine.InjectionComponent;
import com.velledex.cacheengine.WifiSecurityUtils;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.PermissionRequestDialogConfig;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.q.error.WrappedException;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.resources.ResourceIds;
import com.velledex.lang.ArrayUtils;

import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;

public class PermissionRequestActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
    private static final Logger LOGGER = LoggerFactory2.INSTANCE.getLogger(PermissionRequestActivity.class.getSimpleName());
    private final int requestCode = 10;
    @Inject
    Preferences preferences;
    private String[] permissions;
    /**
     * Defaults to 0 when the intent has no requestId. This value is both the platform request code
     * and the only code whose results are accepted.
     */
    private int requestId;
    private List<PermissionHandler> handlers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.Layout.permission_request_dialog);

        InjectionComponent component = (InjectionComponent)CacheHolder.INSTANCE.getCache(getApplicationContext()).load();
        component.injectPermissionRequestActivity(this);

        final Intent intent = getIntent();
        // With no intent, permissions stay null, so onResume requests nothing and handlers stay
        // null.
        if (intent != null) {
            permissions = intent.getStringArrayExtra("permission");
            requestId = intent.getIntExtra("requestId", 0);
            LOGGER.warn("onCreate: permission: " + Arrays.toString(permissions) + " requestId=" + requestId);
            handlers = PendingPermissionRegistry.INSTANCE.removePendingHandlers(requestId);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (permissions != null) {
            for (String permission : permissions) {
                if (permission != null) {
                    // A coarse-location permission that is already granted is still requested
                    // while background location access is missing.
                    if (ActivityCompat.checkSelfPermission(getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED || isLocationRationaleNeeded(permission)) {
                        final PermissionRequestDialogConfig config = MoboConfigInstance.get().getGlobal().getPermissionRequestDialogConfig(permission);
                        // The rationale dialog appears only when the platform says one is due and
                        // the config has text for this permission; otherwise the request goes
                        // straight out.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission) && config != null) {
                            //show dialog
                            AlertDialog dialog = new AlertDialog.Builder(this)
                                    .setTitle(config.getPermissionRequestDialogTitle())
                                    .setMessage(config.getPermissionRequestDialogRationale())
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            // User clicked OK button
                                            requestPermissions();
                                        }
                                    })
                                    .create();
                            dialog.show();
                        } else {
                            // Each call requests the whole array, not just this permission, and
                            // the loop can reach this point once per ungranted permission.
                            requestPermissions();
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses requestId as the request code, which is how onRequestPermissionsResult recognises its
     * own answer.
     */
    public final void requestPermissions() {
        LOGGER.warn("Calling ActivityCompat.requestPermissions: {}", Arrays.toString(permissions));
        ActivityCompat.requestPermissions(this, permissions, requestId);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        LOGGER.warn("onRequestPermissionsResult: requestCode={}, permissions={}, grantResults={}", requestCode, ArrayUtils.toDisplayString((Object) permissions), ArrayUtils.toDisplayString(grantResults));
        // Empty result arrays, as Android returns when the request is interrupted, are ignored and
        // the activity stays open.
        if (requestCode == requestId && permissions != null && permissions.length > 0 && grantResults != null && grantResults.length > 0) {
            for (int i = 0; i < permissions.length; i++) {
                // grantResults is read at the same position as each permission.
                final int resultCode = grantResults[i];
                final String perm = permissions[i];
                LOGGER.debug("onRequestPermissionsResult: perm={}, result={}", perm, resultCode);
                if (perm.equals(Manifest.permission.READ_PHONE_STATE)) {
                    // the user has been prompted
                    preferences.setBoolean(PreferenceKey.USER_HAS_BEEN_PROMPTED_FOR_READ_PHONE_STATE_PERM, true);
                    LOGGER.debug("onRequestPermissionsResult: set USER_HAS_BEEN_PROMPTED_FOR_READ_PHONE_STATE_PERM");
                }
                final boolean show = ActivityCompat.shouldShowRequestPermissionRationale(this, perm);
                // Denied non-location permissions always set their flag. Coarse location without
                // background access sets it only when no rationale is due. For example, coarse
                // location denied with show true and no background access is not marked.
                if ((resultCode == PackageManager.PERMISSION_DENIED) && (!show || !isLocationRationaleNeeded(perm))) {
                    if (perm.equals(Manifest.permission.READ_PHONE_STATE)) {
                        preferences.setBoolean(PreferenceKey.READ_PHONE_STATE_PROMPTED, true);
                    } else if (perm.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        preferences.setBoolean(PreferenceKey.ACCESS_COARSE_LOCATION_PROMPTED, true);
                    } else if (perm.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        preferences.setBoolean(PreferenceKey.ACCESS_FINE_LOCATION_PROMPTED, true);
                    }
                }

                // Handlers match case-insensitively and the first match wins. A missing handler
                // throws WrappedException, which is caught below and logged, so the loop goes on
                // to the next permission.
                try {
                    boolean handled = false;
                    if (handlers != null) {
                        for (PermissionHandler handler : handlers) {
                            if (perm.equalsIgnoreCase(handler.getRequestedPermission())) {
                                handler.onPermissionResult(requestCode, perm, resultCode);
                                handled = true;
                                break;
                            }
                        }
                    }
                    if (!handled) {
                        throw new WrappedException("Didn't find handler for " + perm);
                    }
                } catch (WrappedException e) {
                    LOGGER.error("RequestPermissionResultHandler not found for requestId={}", requestCode);
                }
            }
            // The launch intent can be null; finish runs either way. NEW_TASK with CLEAR_TASK
            // starts the app in a fresh task.
            Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (intent != null) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
            finish();
        }
    }

    /**
     * True only for coarse location while background access is missing.
     */
    private boolean isLocationRationaleNeeded(String perm) {
        return perm.equals(Manifest.permission.ACCESS_COARSE_LOCATION) && !WifiSecurityUtils.hasBackgroundLocationAccess(this);
    }
}
