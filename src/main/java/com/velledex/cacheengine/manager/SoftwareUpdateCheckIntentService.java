package com.velledex.cacheengine.manager;

import android.app.IntentService;
import android.content.Intent;

import com.velledex.cache4.SoftwareUpdater;
import com.velledex.cacheengine.CacheHolder;
import com.velledex.cacheengine.InjectionComponent;
import com.velledex.core.PreferenceKey;
import com.velledex.core.VersionNumber;
import com.velledex.core.logging.LoggerFactory2;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Asks the software update server for the latest version and keeps a newer one in
 * LATEST_VERSION_AVAILABLE.
 */
public class SoftwareUpdateCheckIntentService extends IntentService {
    private static final Logger LOG = LoggerFactory2.INSTANCE.getLogger(SoftwareUpdateCheckIntentService.class.getSimpleName());

    @Inject com.velledex.core.Preferences preferences;
    @Inject com.velledex.cache2.ConnectionStateManager connectionStateManager;
    @Inject com.velledex.common.logging.NetworkProbe networkProbe;
    @Inject ServiceStateChecker serviceStateChecker;

    /**
     * The name labels the worker thread that runs onHandleIntent.
     */
    public SoftwareUpdateCheckIntentService() {
        super("SoftwareUpdateCheckIntentService");
    }

    @Override
    public void onCreate() {
        // Fields are injected here, after super.onCreate and before the first onHandleIntent,
        // because the platform builds the service through the no-argument constructor.
        super.onCreate();
        ((InjectionComponent) CacheHolder.INSTANCE.getCache(getApplicationContext()).load()).injectSoftwareUpdateCheckService(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without a connection the check is skipped, not retried; the next broadcast to
        // SoftwareUpdateManager can start it again.
        if (!connectionStateManager.isConnected()) {
            LOG.warn("SoftwareUpdate: not connected, no check");
            return;
        }
        try {
            final VersionNumber latest = SoftwareUpdater.getLatestVersion(
                    preferences.getString(PreferenceKey.MMC_OWNER_GUID), preferences);
            final boolean newer = latest.isNewerThan(SoftwareUpdater.getCurrentVersion());
            LOG.warn("SoftwareUpdate: latest={} newer={}", latest, newer);
            // Only a newer version is stored, so an equal or older answer leaves
            // LATEST_VERSION_AVAILABLE as it was.
            if (newer) {
                preferences.setString(PreferenceKey.LATEST_VERSION_AVAILABLE, latest.toString());
            }
        } catch (Exception e) {
            // Any failure is logged and dropped, and the stored version stays unchanged.
            LOG.error("SoftwareUpdate: check failed", e);
        }
    }
}
