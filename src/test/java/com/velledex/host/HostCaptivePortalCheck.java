package com.velledex.host;

import android.content.Intent;

import com.velledex.cacheengine.manager.CaptivePortalCheckTaskService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * For the host: runs the captive-portal check the app started, as the phone's system runs a
 * started IntentService, then prints what the app found, as it logged it.
 */
final class HostCaptivePortalCheck {

    private HostCaptivePortalCheck() {
    }

    /** Runs the started service when it is the captive-portal check, and prints its result. */
    static void runIfCheck(Intent started) {
        // Returns at once for services that are not the check, including intents with no
        // component.
        if (started.getComponent() == null || !CaptivePortalCheckTaskService.class.getName()
                .equals(started.getComponent().getClassName())) {
            return;
        }
        // Lines logged before this run are not printed.
        int logged = ShadowLog.getLogs().size();
        // The IntentService lifecycle runs synchronously on this thread: create, handle the one
        // intent, destroy.
        Robolectric.buildIntentService(CaptivePortalCheckTaskService.class, started)
                .create().handleIntent().destroy();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (int i = logged; i < logs.size(); i++) {
            String msg = logs.get(i).msg;
            if (msg != null && msg.startsWith("Captive portal check: ")) {
                System.out.println("== captive-portal check: " + msg.substring("Captive portal check: ".length()).trim());
            }
        }
    }
}
