/*
 * Registers a notification channel on Android 8.0 and later, with the given name, description,
 * importance and lock-screen visibility and with badges turned off. The channel ID is returned on
 * every version so callers can pass it to a notification builder.
 */
package com.velledex.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

public final class NotificationChannelHelper {
    public static String createNotificationChannel2(Context context, String name,
                                                    String description, int importance, String channelId,
                                                    int visibility) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = channelId;
            NotificationChannel channel = new NotificationChannel(id, name, importance);
            channel.setDescription(description);
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(visibility);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            // Registering an ID that already exists does not change the importance already set for
            // the channel; only fields such as name and description are updated.
            notificationManager.createNotificationChannel(channel);
        }
        return channelId;
    }
}
