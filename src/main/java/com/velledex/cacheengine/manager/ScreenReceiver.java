/*
 * Tracks screen on and off in a static flag. On each change it sends command 31 or 30 within the
 * package, the codes StateListener handles as screen off and on. It also switches
 * activity-recognition updates off or on with one shared receiver. Every broadcast reports the
 * current flag to eventBus. The nested receiver shows a FAST or SLOW toast from recognition
 * results when the DISPLAY_USER_ACTIVITY preference is set.
 */
package com.velledex.cacheengine.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velledex.cacheengine.CacheHolder;
import com.velledex.cacheengine.InjectionComponent;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.core.Flag;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.q.error.WrappedException;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.cache4.ReportCallback;
import com.velledex.platform.BroadcastHelper;
import com.velledex.user.activity.ActivityRecognitionManager;

import javax.inject.Inject;

import org.slf4j.Logger;

public class ScreenReceiver extends BroadcastReceiver {

    @Inject
    protected ReportCallback eventBus;

    /**
     * Static so every instance and isScreenOn share one value; it starts true before any instance
     * exists.
     */
    private static boolean screenOn = true;

    @Inject
    protected ActivityRecognitionManager activityDetector;

    /**
     * One shared instance, so disableUpdates gets the same receiver that enableUpdates registered.
     */
    private static BroadcastReceiver activityReceiver = new ActivityRecognitionReceiver();

    private ScreenReceiver() {
    }

    private static final Logger log =
            LoggerFactory2.INSTANCE.getLogger(ScreenReceiver.class.getSimpleName());

    public ScreenReceiver(Context context, boolean isScreenOn) {
        ((InjectionComponent) CacheHolder.INSTANCE.getCache(context.getApplicationContext()).load())
                .injectScreenReceiver(this);
        // The caller sets the starting state. Updates start only when the screen is on; otherwise
        // they wait for a SCREEN_ON broadcast.
        screenOn = isScreenOn;
        if (isScreenOn) {
            long interval =
                    MoboConfigInstance.get().getGlobal().getActivityDetectionIntervalMillis();
            activityDetector.enableUpdates(context, activityReceiver, interval);
        }
    }

    /**
     * Injection is repeated on each broadcast, so fields are filled even for instances not built
     * through the Context constructor.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        ((InjectionComponent) CacheHolder.INSTANCE.getCache(context.getApplicationContext()).load())
                .injectScreenReceiver(this);

        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            // The flag check means a repeated screen-off broadcast sends no second command and
            // makes no second disable call.
            if (screenOn) {
                log.warn("scr-off");
                screenOn = false;
                BroadcastHelper.broadcastToPackage(context,
                        new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra(
                                "command", 31));
                activityDetector.disableUpdates(context, activityReceiver);
            }

        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            if (!screenOn) {
                log.warn("scr-on");
                screenOn = true;
                BroadcastHelper.broadcastToPackage(context,
                        new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra(
                                "command", 30));

                long interval =
                        MoboConfigInstance.get().getGlobal().getActivityDetectionIntervalMillis();
                activityDetector.enableUpdates(context, activityReceiver, interval);
            }
        }
        // Runs for every broadcast, including repeats and other actions, with whatever the flag
        // now holds.
        eventBus.onCancel(new Flag(screenOn));
    }

    public static boolean isScreenOn() {
        return screenOn;
    }

    public static class ActivityRecognitionReceiver extends BroadcastReceiver {
        @Inject
        protected CacheManager reporter;

        @Inject
        protected Preferences settings;

        /**
         * Injects on each broadcast. Activities are described only when debug logging is on, and
         * "NONE" stays if describing throws. The toast depends only on the preference and the
         * confidence check.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            ((InjectionComponent) CacheHolder.INSTANCE.getCache(context.getApplicationContext()).load())
                    .injectActivityRecognitionReceiver(this);

            String activities = "NONE";
            if (log.isDebugEnabled()) {
                try {
                    activities = ActivityRecognitionManager.describeActivities(intent);
                } catch (WrappedException e) {
                    log.warn(e.getMessage());
                }
                log.debug("User activities: {}", activities);
            }

            if (settings.getBoolean(PreferenceKey.DISPLAY_USER_ACTIVITY)) {
                String label = ActivityRecognitionManager.isHighConfidence(intent) ? "FAST" : "SLOW";
                reporter.showToast(label, 1);
            }
        }
    }
}
