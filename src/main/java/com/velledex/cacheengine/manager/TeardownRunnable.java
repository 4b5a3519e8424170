package com.velledex.cacheengine.manager;

import com.velledex.common.config.GlobalConfig;

/**
 * The delayed close of a TunnelControllerBase: re-checks the condition every
 * bondingPauseReevaluateWaitMS and runs the close once it no longer holds, or after
 * bondingPauseMaxWaitMS at most. A delayed close cancelled by the controller (interrupt, or
 * teardownThread replaced) runs nothing.
 */
public final class TeardownRunnable implements Runnable {
    private final TunnelControllerBase controller;
    private final GlobalConfig.VpnConfig config;
    private final TunnelControllerBase.TunnelCloseCallback.TunnelRequest request;

    public TeardownRunnable(final TunnelControllerBase controller, final GlobalConfig.VpnConfig config,
                            final TunnelControllerBase.TunnelCloseCallback.TunnelRequest request) {
        this.controller = controller;
        this.config = config;
        this.request = request;
    }

    @Override
    public void run() {
        // The deadline is fixed once at start. With a max wait of 30000 ms and a re-check every
        // 1000 ms, the condition is tested about 30 times.
        final long deadline = System.currentTimeMillis() + config.getBondingPauseMaxWaitMS();
        try {
            // The condition is tested before the first sleep, so a condition that is already false
            // runs the close at once. The deadline ends the wait even while the condition holds.
            while (System.currentTimeMillis() < deadline && controller.condition.func(null)) {
                controller.logger.debug("Teardown still delayed");
                Thread.sleep(config.getBondingPauseReevaluateWaitMS());
            }
        } catch (InterruptedException e) {
            // An interrupt comes from process(), which already cleared teardownThread, so nothing
            // is reset here.
            controller.logger.debug("Delayed teardown interrupted");
            return;
        }
        synchronized (controller.lock) {
            // Only the thread still recorded under lock may close. A replaced or cleared thread
            // exits here even if its interrupt came too late to stop the loop.
            if (controller.teardownThread != Thread.currentThread()) {
                return;
            }
            controller.logger.warn("Running delayed teardown");
            controller.closeCallback.handleClose(request);
            // Marks the close as done and frees the slot for the next delayed close.
            controller.teardownDone = true;
            controller.teardownThread = null;
        }
    }
}
