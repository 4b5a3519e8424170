/*
 * Abstract Application base that, on creation, registers itself with CacheHolder, turns off debug
 * diagnostics, builds the cache module and lets the subclass set up its components, then installs
 * a runtime permission handler factory. Secondary dex files are installed in attachBaseContext,
 * which the platform calls before onCreate.
 */
package com.velledex.cacheengine;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

import com.velledex.cacheengine.permissions.PermissionCheckerProvider;
import com.velledex.cacheengine.permissions.RuntimePermissionHandlerFactory;
import com.velledex.core.Diagnostics;

import org.acra.ReportField;
import org.acra.annotation.ReportsCrashes;

/**
 * Crash reports carry only the listed fields: app and Android versions, phone model, stack trace
 * and logcat.
 */
@ReportsCrashes(
        customReportContent = {
                ReportField.APP_VERSION_CODE, ReportField.APP_VERSION_NAME,
                ReportField.ANDROID_VERSION, ReportField.PHONE_MODEL,
                ReportField.STACK_TRACE, ReportField.LOGCAT},
        formKey = "",
        mailTo = "crash-reports@example.com")
public abstract class CacheFrontApplication extends Application implements CacheAccessor {

    protected CacheEngineModule cacheManager;

    @SuppressWarnings("FieldCanBeLocal")
    private Object lock = new Object();

    protected abstract void initComponents();

    @Override
    public void onCreate() {
        synchronized (lock) {
            CacheHolder.INSTANCE.setCache(this);
        }
        Diagnostics.setDebugEnabled(false);
        Diagnostics.enableAndroid();
        CacheUtilities.MOBOLIZE_SHAREDPREFS_FILENAME = null;
        super.onCreate();

        this.cacheManager = CacheUtilities.initApplication(this);
        // cacheManager is assigned first, so the subclass can already use it inside
        // initComponents.
        this.initComponents();
        PermissionCheckerProvider permissionsHolder = PermissionCheckerProvider.INSTANCE;
        RuntimePermissionHandlerFactory permissionsManager = new RuntimePermissionHandlerFactory();
        // The factory is published under the provider's own lock so that code reading it under the
        // same lock sees the new value.
        synchronized (permissionsHolder.lock) {
            permissionsHolder.factory = permissionsManager;
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install runs as soon as the base context is attached, so classes in secondary
        // dex files can be loaded by the time onCreate runs.
        MultiDex.install(this);
        CacheUtilities.installSecondaryDexes(base);
    }
}
