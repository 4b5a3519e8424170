/*
 * Maps a permission string to the handler that should get its result. The Wi-Fi scan-results key
 * gets a PermissionResultReceiver, the two telephony keys get the plain logging handler, and fine
 * or coarse location gets a LocationPermissionHandler. Any other string returns null, so callers
 * must check the result.
 */
package com.velledex.cacheengine.permissions;

import android.Manifest;
import android.content.Context;

import com.velledex.core.Preferences;

public final class PermissionHandlerFactory {

    public static PermissionHandler createHandler(Context context, Preferences settings, String permission) {
        if ("android.net.wifi.WifiManager.getScanResults".equals(permission)) //NON-NLS
            return new PermissionResultReceiver(context);
        if ("android.telephony.TelephonyManager.getDeviceId".equals(permission)) //NON-NLS
            return new PermissionHandler();
        if ("android.telephony.TelephonyManager.getLine1Number".equals(permission)) //NON-NLS
            return new PermissionHandler();
        if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission) ||
                Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission))
            return new LocationPermissionHandler(context, settings);
        return null;
    }
}
