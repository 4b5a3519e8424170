/*
 * Builds the ongoing notification shown while the app's services run in the foreground.
 * buildForegroundNotification sets the icon, a tap action that launches the app, big-text style
 * and colour. resolveNotificationText chooses the body text. A static formatter is used when one
 * has been set; otherwise the configured foreground text or a localized default is used with
 * template variables replaced. Any failure in that choice falls back to a fixed sentence
 * containing the application name.
 */
package com.velledex.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.velledex.cacheengine.CacheUtilities;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.core.Preferences;
import com.velledex.core.Transformer;
import com.velledex.core.logging.LoggerFactory2;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

public class ForegroundNotifications {
    private static final Logger LOG = LoggerFactory2.INSTANCE
            .getLogger(ForegroundNotifications.class.getSimpleName());

    private static Map<String,String> cache = new HashMap<>();
    /**
     * Shared by all callers; once set, it takes priority over template replacement for every later
     * notification.
     */
    private static Transformer<String, String> textFormatter;

    public static void setTextFormatter(Transformer<String, String> t) {
        textFormatter = t;
    }

    public static NotificationCompat.Builder buildForegroundNotification(Context caller,
            int icon, Preferences prefs)
    {
        NotificationCompat.Builder mBuilder = NotificationOverlayManager
                .createBuilder(caller, "Services", "Services", 2, "2233", -1);

        PackageManager pm = caller.getPackageManager();
        String packageName = caller.getPackageName();
        mBuilder.setSmallIcon(icon);
        // Null when the package has no launcher activity; the notification then has no tap action.
        Intent i = pm.getLaunchIntentForPackage(packageName);

        if (i != null) {
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for this launch
            // intent and updates its extras each time.
            mBuilder.setContentIntent(PendingIntent.getActivity(caller, 0, i, PendingIntent.FLAG_UPDATE_CURRENT));
        } else {
            LOG.warn("Can't set launch intent for package {}", packageName);
        }

        NotificationCompat.Builder out = resolveNotificationText(mBuilder, caller, prefs);
        out.setStyle(new NotificationCompat.BigTextStyle());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            out.setColor(0xFF7DA8BB);
        }
        return out;
    }

    private static NotificationCompat.Builder resolveNotificationText(NotificationCompat.Builder out,
            Context caller, Preferences prefs) {
        String resolvedText;
        // This lookup is outside the try, so a failure while reading the config propagates instead
        // of producing the fallback text.
        String foregroundText = MoboConfigInstance.get().getGlobal().getForegroundNotificationText();

        try {
            if (textFormatter != null) {
                if (foregroundText != null && !foregroundText.isEmpty()) {
                    resolvedText = textFormatter.func(foregroundText);
                } else {
                    // A null or empty configured text reaches the formatter as null, so the
                    // formatter chooses its own text in that case.
                    resolvedText = textFormatter.func(null);
                }
            } else if (foregroundText != null && !foregroundText.isEmpty()) {
                resolvedText = NotificationOverlayManager.replaceTemplateVars(foregroundText, caller, prefs);
            } else {
                resolvedText = NotificationOverlayManager.replaceTemplateVars(
                        LocalizedTextConfig.get(
                                LocalizedTextConfig.CustomizableStrings.notificationRunningBackground.name()),
                        caller, prefs);
            }
        } catch (Throwable ignored) {
            // Catching Throwable means errors in the formatter or in template replacement still
            // yield a notification with readable text.
            resolvedText = String.format(
                    "%s mobile data services enabled.",
                    CacheUtilities.getApplicationName(caller));
        }

        out.setContentText(resolvedText);
        return out;
    }
}
