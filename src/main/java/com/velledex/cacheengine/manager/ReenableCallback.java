/*
 * Callback given to the controller when a passing probe re-enables the proxy; true restarts the
 * heartbeat, which does nothing if already running.
 */
package com.velledex.cacheengine.manager;

import com.velledex.core.Callback;

final class ReenableCallback implements Callback {
    final ProxyManager.ProxyTestTask testTask;

    ReenableCallback(final ProxyManager.ProxyTestTask testTask) {
        this.testTask = testTask;
    }

    @Override
    public final void callback(final Object arg0) {
        if ((Boolean) arg0) {
            testTask.owner.startHeartbeat();
        }
    }
}
