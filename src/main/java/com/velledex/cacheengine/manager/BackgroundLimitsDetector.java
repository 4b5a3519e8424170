/*
 * Decides whether background execution limits should be treated as in force for this app. The
 * constructor checks once whether both the running OS and the app's target SDK are at API level 26
 * or higher. isReady combines that result with a persisted preference flag. performCheck writes
 * that flag as true and copies isReady into a static flag, which any code can read through
 * isLimitsDetected without holding an instance.
 */
package com.velledex.cacheengine.manager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.core.logging.LoggerFactory2;

import javax.inject.Inject;

import org.slf4j.Logger;

public class BackgroundLimitsDetector implements ServiceStateChecker
{
    private static final Logger LOG = LoggerFactory2.INSTANCE.getLogger(BackgroundLimitsDetector.class.getSimpleName());

    @Inject
    public BackgroundLimitsDetector(Context context, Preferences settings) {
        // Stays false if the package lookup below fails, so in that case only the stored
        // preference decides isReady.
        this.targetsOreoOrLater = false;
        this.context = context;
        this.settings = settings;
        PackageManager pm = this.context.getPackageManager();
        try {
            ApplicationInfo ai = pm.getApplicationInfo(this.context.getPackageName(), 0);
            // Both levels must be 26 or higher: OS 28 with target 25 gives false, while OS 26 with
            // target 26 gives true.
            this.targetsOreoOrLater = (Build.VERSION.SDK_INT >= 26 && ai.targetSdkVersion >= 26);
            LOG.warn("Background execution limits: OS version {}, target version {}", Build.VERSION.SDK_INT, ai.targetSdkVersion);
        } catch (PackageManager.NameNotFoundException e) {
            LOG.error("Error getting current package", e);
        }
    }
    private final Context context;
    private final Preferences settings;
    private boolean targetsOreoOrLater;
    /**
     * Static, so it is shared by every instance and keeps its last value until setLimitsDetected
     * is called again.
     */
    private static boolean limitsDetected;
    public static void setLimitsDetected(boolean limitsDetected)
    {
        BackgroundLimitsDetector.limitsDetected = limitsDetected;
    }
    public static boolean isLimitsDetected()
    {
        return limitsDetected;
    }
    @Override
    public final void performCheck() {
        LOG.warn("{} set to {}", new Object[]{PreferenceKey.BACKGROUND_EXECUTION_LIMITS_DETECTED.key, true});
        this.settings.setBoolean(PreferenceKey.BACKGROUND_EXECUTION_LIMITS_DETECTED, true);
        // The preference was set to true on the line above, so isReady returns true here and the
        // static flag always ends up true.
        setLimitsDetected(isReady());
    }
    @Override
    public final boolean isReady() {
        return settings.getBoolean(PreferenceKey.BACKGROUND_EXECUTION_LIMITS_DETECTED) || targetsOreoOrLater;
    }
}
