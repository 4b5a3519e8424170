/*
 * Posts, cancels and checks system notifications, shows two screen-corner overlays, toasts and
 * alert dialogs, and expands %%...%% template tokens in user-facing text. Instance methods supply
 * the shared Context, Preferences and injected NetworkProbe, then delegate to static helpers.
 * Posting goes through postNotification, which hands buildAndNotify to Scheduler, and cancelling
 * goes the same way through clearNotification. Overlay creation and overlay text updates are
 * posted to a Handler on the context's main looper. The two overlay fields stay null until that
 * posted work runs, and again after hide resets them.
 */
package com.velledex.util;

import androidx.core.app.NotificationCompat;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.text.Html;
import android.text.Spanned;
import android.view.WindowManager;
import android.widget.Toast;

import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.manager.CacheManager;
import com.velledex.cacheengine.manager.DevModeOverlay;
import com.velledex.cacheengine.manager.ScreenReceiver;
import com.velledex.common.config.BrandingConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.common.util.LicenseFeatures;
import com.velledex.common.util.PlaceholderResolver;
import com.velledex.core.Callback;
import com.velledex.core.Preferences;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Scheduler;
import com.velledex.core.logging.LoggerFactory2;

import java.util.Map;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.slf4j.Logger;

public class NotificationOverlayManager implements CacheManager {

    private static final Logger logger;

    private final Context context;
    /**
     * Used for feature gates (developer mode, double tap, bandwidth overlay) and as the source of
     * the base placeholder map in replaceTemplateVars.
     */
    private final Preferences featureFlags;
    /**
     * Bound to the context's main looper; overlay creation and overlay text updates are posted
     * here instead of running on the calling thread.
     */
    private final Handler mainHandler;
    private final WindowManager windowManager;
    /**
     * Null until the main-thread callback in showDevOverlay assigns it, and set back to null by
     * hideDevOverlay.
     */
    private DevModeOverlay devOverlay;
    /**
     * Same lifecycle as devOverlay, driven by showBandwidthOverlay and hideBandwidthOverlay.
     */
    private DevModeOverlay bandwidthOverlay;

    /**
     * Field-injected after the constructor returns, so it is null until then, and every path that
     * calls getRetryCount dereferences it.
     */
    @Inject
    NetworkProbe config;
    /**
     * The WindowManager is looked up once here and reused for every overlay this instance adds or
     * removes.
     */
    @Inject
    public NotificationOverlayManager(Context context, Preferences featureFlags) {
        this.context = context;
        this.featureFlags = featureFlags;
        this.mainHandler = new Handler(context.getMainLooper());
        this.windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    }

    static {
        logger = LoggerFactory2.INSTANCE.getLogger(NotificationOverlayManager.class.getSimpleName());
    }

    /**
     * Returns false below API 23, when no NotificationManager is available, or when the active
     * list is null. Otherwise it scans every active notification and reports whether any has this
     * id; with ids 11 and 40 active, asking for 40 gives true. Only the id is compared, not the
     * tag.
     */
    public static boolean hasNotification(Context context, int id) {
        if (Build.VERSION.SDK_INT < 23) {
            return false;
        }
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            StatusBarNotification[] activeNotifications = manager.getActiveNotifications();
            if (activeNotifications == null) {
                return false;
            }
            boolean present = false;
            for (StatusBarNotification note : activeNotifications) {
                if (note.getId() == id) {
                    present = true;
                }
            }
            return present;
        }
        return false;
    }

    @Override
    public final void showVpnDisabledNotification() {
        // The retry count is passed as postNotification's priority argument, which buildAndNotify
        // uses as the small icon.
        int retryCount = config.getRetryCount();
        // replaceTemplateVars turns a null localized string into an empty one; an empty text then
        // leaves content text unset in buildAndNotify.
        String title = this.replaceTemplateVars(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.notificationVpnDisabledTitle.name()), this.context, featureFlags);
        String text = this.replaceTemplateVars(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.notificationVpnReenableText.name()), this.context, featureFlags);
        Context ctx = this.context;
        // Tapping sends this broadcast, limited to this package by setPackage; FLAG_CANCEL_CURRENT
        // drops any earlier matching PendingIntent before making a new one.
        Intent intent = new Intent("com.velledex.cacheengine.START_DISABLED_MOBOLIZE_NOTIFICATION");
        PendingIntent pendingintent = PendingIntent.getBroadcast(ctx.getApplicationContext(), 0, intent.setPackage(ctx.getPackageName()), PendingIntent.FLAG_CANCEL_CURRENT);
        // Fixed id 11, so repeated calls replace the same notification; it auto-cancels on tap and
        // plays the default sound.
        postNotification(this.context, 11, title, text, retryCount,
                Notification.FLAG_AUTO_CANCEL, true, pendingintent);
    }

    @Override
    public final void showNotification(int id, String title, String text) {
        // A null PendingIntent makes buildAndNotify fall back to the app's launch intent.
        int retryCount = config.getRetryCount();
        int flags = Notification.FLAG_AUTO_CANCEL;
        boolean playSound = false;
        PendingIntent pendingIntent = null;
        NotificationOverlayManager.postNotification(this.context, id, title, text, retryCount, flags, playSound, pendingIntent);
    }

    @Override
    public final void showNotificationWithUri(int id, String title, String text, boolean skipIfPresent, String uri) {
        // The intent and PendingIntent are built before the duplicate check, so even a skipped
        // call parses the uri.
        Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(uri));
        PendingIntent pendingIntent = PendingIntent.getActivity(this.context, 0, viewIntent, 0);
        // Posts when skipIfPresent is false or no active notification has this id; below API 23
        // hasNotification is always false, so the notification is always posted there.
        if(!skipIfPresent || !NotificationOverlayManager.hasNotification(this.context, id)) {
            int retryCount = this.config.getRetryCount();
            int flags = Notification.FLAG_AUTO_CANCEL;
            boolean playSound = false;
            NotificationOverlayManager.postNotification(this.context, id, title, text, retryCount, flags, playSound, pendingIntent);
            return;
        }

        NotificationOverlayManager.logger.info("Skipping already present notification {}: {}", id, title);
    }

    @Override
    public final void showNotificationWithFlags(int id, String title, String text, int icon, int flags, boolean playSound) {
        // An icon of 0 falls back to the same retry count the other show methods pass; flags are
        // OR'd onto the built notification unchanged.
        if(icon == 0) {
            icon = this.config.getRetryCount();
        }

        PendingIntent pendingIntent = null;
        NotificationOverlayManager.postNotification(this.context, id, title, text, icon, flags, playSound, pendingIntent);
    }

    /**
     * The lambda captures every parameter and is handed to Scheduler.INSTANCE with both numeric
     * arguments 0, so building happens inside the scheduled task, not in this call.
     */
    private static void postNotification(Context context, int id, String title, String text, int priority, int flags, boolean playSound, PendingIntent pendingIntent) {
        Scheduler.INSTANCE.schedule(() -> buildAndNotify(context, id, title, text, priority, flags, playSound, pendingIntent), 0L, 0L);
    }

    /**
     * Default builder for every notification posted here: a channel named and described as
     * Notifications, with high importance and a fixed channel id string.
     */
    public static NotificationCompat.Builder createBuilder(Context context) {
        return NotificationOverlayManager.createBuilder(context, "Notifications", "Notifications", NotificationManager.IMPORTANCE_HIGH, "2232", 1);
    }

    /**
     * The builder is bound to the channel id returned by
     * NotificationChannelHelper.createNotificationChannel2.
     */
    public static NotificationCompat.Builder createBuilder(Context context, String name, String description, int importance, final String channelId, int lockscreenVisibility) {
        return new NotificationCompat.Builder(context, NotificationChannelHelper.createNotificationChannel2(context, name, description, importance, channelId, lockscreenVisibility));
    }

    @Override
    public final void cancelNotification(int id) {
        // The context is copied into a local for the lambda; cancelling runs through Scheduler
        // just like posting.
        Context context = this.context;
        Scheduler.INSTANCE.schedule(() -> clearNotification(context, id), 0L, 0L);
    }

    /**
     * Only a missing NotificationManager is logged; the id itself is not checked.
     */
    private static void clearNotification(Context context, int id) {
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(id);
        }
        else {
            logger.error("Unable to clear id {}", Integer.valueOf(id));
        }
    }

    @Override
    public final void requestOverlayPermission(Object target) {
        // A non-Activity target throws IllegalArgumentException. For an Activity, the dialog
        // appears only in developer mode on API 23+ without overlay permission; otherwise the call
        // only logs.
        if((target instanceof Activity)) {
            Activity activity = (Activity)target;
            NotificationOverlayManager.logger.warn("Requesting overlay: {}", activity.getClass().getSimpleName());
            if (this.featureFlags.isDeveloperMode() && Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(this.context)) {
                AlertDialog dialog = new AlertDialog.Builder(activity).create();
                dialog.setTitle("Alert");
                dialog.setMessage("Enable window overlays?");
                // OK dismisses the dialog and opens the overlay-permission settings for this
                // package, with the result returning to the activity under request code 456.
                dialog.setButton(-3, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                        Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION");
                        intent.setData(Uri.parse("package:" + NotificationOverlayManager.this.context.getPackageName()));
                        activity.startActivityForResult(intent, 456);
                    }
                });
                dialog.show();
                return;
            }
        }
        else {
            throw new IllegalArgumentException("Expected Activity");
        }
    }

    @Override
    public final boolean isDevOverlayShown() {
        // True only after the posted callback in showDevOverlay has run, and until hideDevOverlay
        // clears the field.
        return devOverlay != null;
    }

    @Override
    public final void showDevOverlay() {
        // All four gates must pass: developer mode, double tap enabled, API 23+ and granted
        // overlay permission; otherwise nothing happens.
        if (this.featureFlags.isDeveloperMode() && LicenseFeatures.isDoubleTapEnabled(this.featureFlags)
                && Build.VERSION.SDK_INT >= 23 && Settings.canDrawOverlays(this.context)) {
            // An existing overlay is kept as is, so calls made after one is assigned create
            // nothing new.
            if (devOverlay == null) {
                NotificationOverlayManager.this.postOverlayCallback(new Callback() {
                    @Override
                    public final void callback(Object unused) {
                        // 83 = Gravity.BOTTOM | Gravity.LEFT
                        NotificationOverlayManager.this.devOverlay = new DevModeOverlay(NotificationOverlayManager.this.context, NotificationOverlayManager.this.windowManager, 83);
                    }
                });
            }
        }
    }

    @Override
    public final void hideDevOverlay() {
        // removeOverlay always returns null, so this removes the view and clears the field; with
        // no overlay it only leaves the field null.
        this.devOverlay = this.removeOverlay(this.devOverlay);
    }

    @Override
    public final void setDevOverlayText(String text) {
        // Does nothing while devOverlay is null; otherwise the text is applied later on the main
        // thread.
        this.setOverlayText(this.devOverlay, text);
    }

    @Override
    public final void showBandwidthOverlay() {
        // Gated by the SHOW_BANDWIDTH_OVERLAY preference instead of developer mode, plus API 23+
        // and granted overlay permission.
        if(this.featureFlags.getBoolean(PreferenceKey.SHOW_BANDWIDTH_OVERLAY) && Build.VERSION.SDK_INT >= 23 && Settings.canDrawOverlays(this.context)) {
            if(bandwidthOverlay == null) {
                NotificationOverlayManager.this.postOverlayCallback(new Callback() {
                    @Override
                    public final void callback(Object unused) {
                        // 85 = Gravity.BOTTOM | Gravity.RIGHT
                        NotificationOverlayManager.this.bandwidthOverlay = new DevModeOverlay(NotificationOverlayManager.this.context, NotificationOverlayManager.this.windowManager, 85);
                    }
                });
            }
        }
    }

    @Override
    public final void hideBandwidthOverlay() {
        bandwidthOverlay = this.removeOverlay(bandwidthOverlay);
    }

    @Override
    public final void setBandwidthOverlayText(String text) {
        setOverlayText(this.bandwidthOverlay, text);
    }

    @Override
    public final boolean isScreenOn() {
        return ScreenReceiver.isScreenOn();
    }

    /**
     * Runs the callback on the main looper; a RuntimeException thrown by it is logged and shown as
     * a toast instead of propagating.
     */
    private void postOverlayCallback(Callback<Void> callback) {
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    callback.callback(null);
                }
                catch (RuntimeException e) {
                    NotificationOverlayManager.logger.error("Unable initialize overlay", e);
                    NotificationOverlayManager.this.showToast("Unable to initialize overlay: " + e.getMessage(), 0);
                }
            }
        });
    }

    private DevModeOverlay removeOverlay(DevModeOverlay overlay) {
        if (overlay != null) {
            // Removal runs on the calling thread, unlike creation and text updates, which are
            // posted to the main handler.
            this.windowManager.removeView(overlay);
        }
        return null;
    }

    private void setOverlayText(final DevModeOverlay overlay, final String text) {
        // With no overlay the text is dropped, not queued, and it is not replayed when an overlay
        // later appears.
        if (overlay != null && this.mainHandler != null) {
            this.mainHandler.post(new java.lang.Runnable() {
                @Override
                public void run() {
                    // overlay and text are captured at call time, so an already posted update
                    // still reaches this overlay object after a hide.
                    overlay.setText(text);
                }
            });
        }
    }

    @Override
    public final void showToast(CharSequence message, int duration) {
        NotificationOverlayManager.toast(this.context, message, duration);
    }

    public static void toast(Context context, CharSequence message, int duration) {
        // A new main-looper Handler per call lets this static helper work from any thread without
        // an instance.
        Handler handler = new Handler(context.getMainLooper());
        postToast(handler, context, message, duration);
    }

    private static void postToast(Handler handler, final Context context, final CharSequence message, final int duration) {
        // On the main thread the toast shows at once; from other threads it is posted to the main
        // looper.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            Toast.makeText(context, message, duration).show();
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, message, duration).show();
                }
            });
        }

    }

    /**
     * Case-insensitive match for wifi, wi-fi or wi fi at the very end: "Home WiFi" gives false,
     * "Wi-Fi Direct" gives true, since the match must end the string.
     */
    public static boolean isNotWifiSsid(String ssid) {
        return !Pattern.compile("(?i)wi[ -]?fi$").matcher(ssid).find();
    }

    /**
     * Single-button dialog whose button cancels it and, when finish is true, also finishes the
     * activity.
     */
    public static void showErrorDialog(final Activity activity, String title, String message, int positive, boolean finish) {
        NotificationOverlayManager.showDialog(activity, title, message, positive, null, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int index) {
                dialog.cancel();
                if (finish) {
                    activity.finish();
                }
            }
        });
    }

    public static void showDialog(Activity activity, String title, String message,
                                  int positiveText, Integer negativeText, DialogInterface.OnClickListener listener) {
        // No dialog is shown on an activity that is already finishing.
        if (activity.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setIcon(android.R.drawable.stat_notify_error);
        if (message != null) {
            builder.setMessage(message);
        }
        // Not cancelable, so only the buttons can close it.
        builder.setCancelable(false);
        // positiveText and negativeText are string resource ids; both buttons share one listener,
        // which tells them apart by the index it receives.
        builder.setPositiveButton(positiveText, listener);
        if (negativeText != null) {
            builder.setNegativeButton(negativeText.intValue(), listener);
        }
        builder.create().show();
    }

    public static Intent getLaunchIntent(Context context) {
        // Null when the package has no launch intent; flags are set only on a non-null intent.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            // FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_CLEAR_TASK
            intent.setFlags(335577088);
        }
        return intent;
    }

    public static Spanned fromHtml(String source, Context context, Preferences featureFlags) {
        // Placeholders are replaced before HTML parsing, so substituted values are parsed as HTML
        // too.
        return Html.fromHtml(NotificationOverlayManager.replaceTemplateVars(source, context, featureFlags));
    }

    public static String getEscapedAppName(Context context) {
        // Gives the same value replaceTemplateVars puts under %%APPNAME%%.
        String appName = CacheUtilities.getApplicationName(context);
        return PlaceholderResolver.getAppName(appName);
    }

    public static String replaceTemplateVars(String source, Context context, Preferences featureFlags) {
        if(source == null) {
            return "";
        }

        // Starts from the preference-based map, then puts five app and connection tokens, and put
        // replaces any same key already there; "On %%SSID%% via %%CONNTYPE%%" gets the WiFi
        // display name and the connection type's enum name.
        Map<String, String> placeholders = PlaceholderResolver.buildPlaceholderMap(featureFlags);
        placeholders.put("%%APPNAME%%", PlaceholderResolver.getAppName(CacheUtilities.getApplicationName(context)));
        placeholders.put("%%CONNNAME%%", CacheUtilities.getNetworkName(context));
        placeholders.put("%%CONNTYPE%%", ConnectivityUtils.getActiveConnectionType(context).name());
        placeholders.put("%%CARRIER%%", ConnectivityUtils.getCarrierName2(context));
        placeholders.put("%%SSID%%", ConnectivityUtils.getWifiDisplayName(context));
        return PlaceholderResolver.replacePlaceholders(source, placeholders);
    }

    private static void buildAndNotify(Context context, int id, String title, String text, int priority, int flags, boolean playSound, PendingIntent intent) {
        // With no caller intent, a tap opens the app's launch activity; FLAG_UPDATE_CURRENT reuses
        // the request-code-0 PendingIntent and refreshes its extras.
        if (intent == null) {
            Intent appLaunch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            intent = PendingIntent.getActivity(context, 0, appLaunch, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        // The priority argument becomes the small icon.
        NotificationCompat.Builder builder = NotificationOverlayManager.createBuilder(context).setContentTitle(title).setSmallIcon(priority);
        builder.setPriority(1);
        builder.setContentIntent(intent);
        if (text != null && text.length() > 0) {
            builder.setContentText(text);
        }
        if (playSound) {
            builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        }
        Notification note = null;

        // Both branches build the notification; only the branch for API 16+ may add the branding
        // color.
        if (Build.VERSION.SDK_INT >= 16) {
            BrandingConfig brandingConfig = MoboConfigInstance.get().getGlobal().getBrandingConfig();
            // The masked uiMode is compared with UI_MODE_NIGHT_YES, so night mode skips the tint;
            // parseColor throws IllegalArgumentException on a malformed hex string.
            if ((context.getResources().getConfiguration().uiMode & 0x30) != Configuration.UI_MODE_NIGHT_YES && Build.VERSION.SDK_INT >= 21) {
                builder.setColor(Color.parseColor(brandingConfig.getNotificationIconColorHex()));
            }

            note = builder.build();
        }
        else {
            note = builder.build();
        }
        // Caller flags are OR'd onto whatever the builder set, so FLAG_AUTO_CANCEL is added
        // without clearing other flags.
        note.flags |= flags;

        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifying with an id that is already showing replaces that notification.
        if (nm != null) {
            nm.notify(id, note);
        }
        else {
            logger.error("Unable to notify id {}: {} / {}", Integer.valueOf(id), title, text);
        }
    }
}
