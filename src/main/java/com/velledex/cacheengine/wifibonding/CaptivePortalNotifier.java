package com.velledex.cacheengine.wifibonding;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.velledex.cache4.AgentSettings;
import com.velledex.listener.PacketListener;
import com.velledex.util.NotificationOverlayManager;

/**
 * While Wi-Fi boost finds the Wi-Fi network behind a captive portal, a notification asks the user
 * to sign in; tapping it sends the captive-portal command to the app's service manager.
 */
public final class CaptivePortalNotifier implements PacketListener {
    /**
     * Used as both the notification id and the PendingIntent request code; onConnected cancels by
     * it.
     */
    private static final int NOTIFICATION_ID = 15;

    private final Context context;
    private final Class<?> serviceManagerClass;

    public CaptivePortalNotifier(Context context, Class<?> serviceManagerClass) {
        this.context = context;
        this.serviceManagerClass = serviceManagerClass;
    }

    @Override
    public void onSettingsChanged(boolean captive, AgentSettings agentSettings) {
        // Once the network is no longer captive, any sign-in notification is removed.
        if (!captive) {
            onConnected();
            return;
        }
        final Intent command = new Intent(context, serviceManagerClass)
                .setAction("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", 118);
        // UPDATE_CURRENT replaces the extras of an existing intent with the same request code.
        // FLAG_IMMUTABLE exists from API 23 and is required when targeting API 31 or later.
        final PendingIntent tap = PendingIntent.getBroadcast(context, NOTIFICATION_ID, command,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0));
        // Null settings or a null host show an empty text line.
        final String ssid = agentSettings == null ? null : agentSettings.getHost();
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // notify with the same id replaces an earlier notification, so repeated captive reports
        // show one. Auto-cancel removes it on tap.
        manager.notify(NOTIFICATION_ID, NotificationOverlayManager.createBuilder(context)
                .setContentTitle("Sign in to Wi-Fi network")
                .setContentText(ssid == null ? "" : ssid)
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build());
    }

    @Override
    public void onConnected() {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }
}
