/*
 * Keeps one notification builder shared by all instances and uses it to move a Service to the
 * foreground and to repost the notification later. getNotification or refreshNotification must run
 * before startForegroundIfNeeded or updateNotification, since both read the static builder, which
 * starts null. The foreground start and later updates both use notification ID 1, so each update
 * replaces the foreground notification.
 */
package com.velledex.util;

import androidx.core.app.NotificationCompat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.velledex.cacheengine.manager.BackgroundLimitsDetector;
import com.velledex.core.Preferences;
import com.velledex.core.logging.LoggerFactory2;

import org.slf4j.Logger;

public class ForegroundNotifier {
    private static final Logger log =
            LoggerFactory2.INSTANCE.getLogger(ForegroundNotifier.class.getSimpleName());

    private final Service service;
    /**
     * Set on the first getNotification call and reused by refreshNotification.
     */
    private static int notificationId;
    public static NotificationCompat.Builder notificationBuilder = null;
    /**
     * Only ever set to true, so once the service is started, updateNotification keeps posting and
     * startForegroundIfNeeded keeps returning true.
     */
    boolean foreground = false;

    public ForegroundNotifier(final Service service) {
        super();
        this.service = service;
    }

    /**
     * Builds only once. Later calls build a fresh Notification from the cached builder and ignore
     * their ID and preferences.
     */
    public static synchronized Notification getNotification(final Context context,
                                                            final int notificationId,
                                                            final Preferences preferences) {
        if (notificationBuilder == null) {
            notificationBuilder = ForegroundNotifications.buildForegroundNotification(context,
                    notificationId, preferences);
            ForegroundNotifier.notificationId = notificationId;
        }

        return notificationBuilder.build();
    }

    public final void updateNotification(final Context context) {
        // Nothing is posted before the service has gone foreground.
        if(foreground) {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(
                            Context.NOTIFICATION_SERVICE);
            notificationManager.notify(1, notificationBuilder.build());
        }
    }

    public final void refreshNotification(final Context context, final Preferences preferences) {
        notificationBuilder = ForegroundNotifications.buildForegroundNotification(
                context, notificationId, preferences);
        updateNotification(context);
    }

    public final boolean startForegroundIfNeeded(final Intent intent) {
        // Starts foreground when the intent has the extra or background limits were detected;
        // otherwise it returns the earlier state.
        if(hasStartForegroundExtra(intent) || BackgroundLimitsDetector.isLimitsDetected()) {
            service.startForeground(1, notificationBuilder.build());
            foreground = true;
            log.warn("Started service foreground: {}", service.getClass());
        }
        return foreground;
    }

    private static boolean hasStartForegroundExtra(final Intent intent) {
        boolean startForeground = false;

        // A null intent counts as having no extra.
        if (intent != null) {
            startForeground = intent.getBooleanExtra("com.mobolize.sprint.securewifi.START_FOREGROUND", false);
        }

        if (startForeground) {
            log.warn("Received intent extra {}", "com.mobolize.sprint.securewifi.START_FOREGROUND");
        }

        return startForeground;
    }
}
