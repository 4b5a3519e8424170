/*
 * A handler for the Wi-Fi scan permission. When a result matches its own request id and
 * permission, it stores whether the permission was granted in WifiScanResultCache and broadcasts a
 * command intent within the package carrying the same flag.
 */
package com.velledex.cacheengine.permissions;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.velledex.cacheengine.WifiScanResultCache;
import com.velledex.platform.BroadcastHelper;

public final class PermissionResultReceiver extends PermissionHandler {

    private final Context context;

    public PermissionResultReceiver(Context context) {
        this.context = context;
    }

    @Override
    public final void onPermissionResult(int requestCode,
                                         String permission,
                                         int permissionResult) {
        super.onPermissionResult(requestCode, permission, permissionResult);
        // The superclass logs results for other requests or permissions, and they are otherwise
        // ignored. A null permission is rejected before equals is called.
        if (requestCode == requestId &&
                permission != null &&
                permission.equals(requestedPermission)) {
            final boolean enabled = (permissionResult == PackageManager.PERMISSION_GRANTED);
            WifiScanResultCache.INSTANCE.scanEnabled = enabled;

            // The int extra is 1 when the permission was granted and 0 when it was denied,
            // matching the value just stored in scanEnabled.
            Intent cmdIntent = new Intent("com.velledex.cacheengine.ACTION_COMMAND")
                    .putExtra("command", 16)
                    .putExtra("int", enabled ? 1 : 0); // set scan enabled based on permission result
            BroadcastHelper.broadcastToPackage(context, cmdIntent);
        }
    }
}
