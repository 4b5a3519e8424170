/*
 * Handles the controller's status answer after five failed proxy probes in a row. It lowers a
 * saved disable counter and stops the heartbeat once the answer is true and the counter is zero or
 * less. It then sends ServiceManager a command with a message, picking the code by whether a probe
 * had passed.
 */
package com.velledex.cacheengine.manager;

import android.content.Context;
import android.widget.Toast;

import com.velledex.core.Callback;
import com.velledex.util.NotificationOverlayManager;

final class DisableCallback implements Callback {
    final ProxyManager.ProxyTestTask testTask;
    final Context context;

    DisableCallback(final ProxyManager.ProxyTestTask testTask, final Context context) {
        this.testTask = testTask;
        this.context = context;
    }

    @Override
    public final void callback(final Object arg0) {
        Boolean disabled = (Boolean) arg0;

        // startHeartbeat seeds this counter with 1, so the first disable after a heartbeat start
        // gives 0 and later ones go negative until the next start.
        int count = testTask.owner.prefs.getInt("heartbeatDisableCount", 0) - 1;
        testTask.owner.prefs.edit().putInt("heartbeatDisableCount", count).apply();
        testTask.owner.log.warn("Disabled proxy: wasAlive={} fails={} disableCount={}",
                testTask.owner.testPassed, testTask.owner.failCount, count);

        if (disabled && count <= 0) {
            testTask.owner.stopHeartbeat();
        }

        String msg;
        int restartCommand;
        // Clearing testPassed means the next disable picks the other command code, until a probe
        // passes again.
        if (testTask.owner.testPassed) {
            msg = "VPN unresponsive, restarting it";
            restartCommand = 115;
            testTask.owner.testPassed = false;

        } else {
            msg = "VPN unresponsive, starting it";
            restartCommand = 502;
        }

        ServiceManager.sendCommandWithExtra(context, restartCommand, "string", msg);
        if (ProxyManager.sharedSettings.isDeveloperMode()) {
            NotificationOverlayManager.toast(context, msg, Toast.LENGTH_LONG);
        }
    }
}
