package com.velledex.host;

import android.content.Intent;

import com.velledex.cacheengine.InjectionComponent;
import com.velledex.cacheengine.manager.SoftwareUpdateCheckIntentService;
import com.velledex.cacheengine.vpn.VpnApplication;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/**
 * For the host: runs the software update check the app started, as the phone's system runs a
 * started IntentService, then prints what the app found: the version the update server gave, as
 * the app logged it, and the newer version it kept (LATEST_VERSION_AVAILABLE).
 */
final class HostUpdateCheck {

    private HostUpdateCheck() {
    }

    /** Runs the started service when it is the update check, and prints its result. */
    static void runIfCheck(VpnApplication app, Intent started) {
        // Intents without a component, or for any other service, are left alone.
        if (started.getComponent() == null || !SoftwareUpdateCheckIntentService.class.getName()
                .equals(started.getComponent().getClassName())) {
            return;
        }
        // Runs synchronously: create, one onHandleIntent with the started intent, destroy.
        Robolectric.buildIntentService(SoftwareUpdateCheckIntentService.class, started)
                .create().handleIntent().destroy();
        // Scans every log captured so far, so matching lines from earlier checks in the same test
        // print again.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.startsWith("SoftwareUpdate: latest=")) {
                System.out.println("== update check: " + item.msg.substring("SoftwareUpdate: ".length()).trim());
            }
        }
        // Read after the service has run, so the stored value includes this check.
        Preferences preferences = ((InjectionComponent) app.load()).getSettingsStore();
        System.out.println("== update check: LATEST_VERSION_AVAILABLE="
                + (preferences.containsPreference(PreferenceKey.LATEST_VERSION_AVAILABLE, false)
                        ? preferences.getString(PreferenceKey.LATEST_VERSION_AVAILABLE) : "(none stored)"));
    }
}
