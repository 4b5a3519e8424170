/*
 * Reacts to the result of a location permission request. A grant that matches this handler's
 * request id and permission clears a stored BSSID and sends service command 509, but only if a
 * BSSID was set. A denial records coarse-location denial when that was the permission, then opens
 * this app's system details page. Any other result is only logged.
 */
package com.velledex.cacheengine.permissions;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;

public final class LocationPermissionHandler extends PermissionHandler {
    private final Context context;
    private final Preferences preferences;

    public LocationPermissionHandler(Context context, Preferences preferences) {
        this.context = context;
        this.preferences = preferences;
    }

    @Override
    public final void onPermissionResult(int requestCode, String permission, int result) {
        super.onPermissionResult(requestCode, permission, result);

        LOG.warn("Localtion Permissions request result: permission request code: {} response: {}, requested: {}, result: {}", requestCode, permission, requestedPermission, result);

        // All three conditions must hold. A grant for another request id or permission is not
        // DENIED either, so it reaches the final branch and is only logged.
        if (requestCode == requestId && permission != null && permission.equals(requestedPermission) && result == PackageManager.PERMISSION_GRANTED) {

            // With no stored BSSID, nothing is cleared and no command is sent.
            if (preferences.getString(PreferenceKey.BSSID) != null) {
                preferences.setString(PreferenceKey.BSSID, null);
                ServiceManager.sendCommand(context, 509);
            }
        } else if (result == PackageManager.PERMISSION_DENIED) {
            if (permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                preferences.setBoolean(PreferenceKey.COARSE_LOCATION_PERMISSION_DENIED, true);
            }
            LOG.warn("Location Permission request handler denied");
            Intent intent = new Intent();
            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The handler holds the application context, which can only start a screen in a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            LOG.warn("Location Permission request handler denied launching settings page");
            // A package URI built from the app's own package name, so the details page shown is
            // this app's.
            Uri uri = Uri.fromParts("package", context.getPackageName(), null);
            intent.setData(uri);
            context.startActivity(intent);
        } else {
            LOG.warn("Localtion Permissions request failed: permission request code: {} response: {}, requested: {}, result: {}", requestCode, permission, requestedPermission, result);
        }
    }


}
