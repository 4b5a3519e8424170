package com.velledex.cacheengine.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velledex.common.config.GlobalConfig;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.slf4j.LoggerFactory;

/**
 * A pause while bonding is busy is delayed: the close runs once the condition clears, and an
 * immediate close cancels the one still waiting.
 */
public class TeardownRunnableTest {

    @Test
    public void delayedCloseWaitsForConditionAndIsCancelledByImmediateClose() throws Exception {
        // Starts busy, so the delayed close has to wait.
        final AtomicBoolean busy = new AtomicBoolean(true);
        final List<TunnelControllerBase.TunnelCloseCallback.TunnelRequest> closed = new CopyOnWriteArrayList<>();
        // The third argument collects each close request and the fourth answers whether bonding is
        // busy.
        final TunnelControllerBase controller = new TunnelControllerBase(LoggerFactory.getLogger("test"),
                () -> { }, closed::add, ignored -> busy.get()) { };
        final GlobalConfig.VpnConfig config = new GlobalConfig.VpnConfig();
        // Re-checks every 10 ms; the 60 s cap is far above the test's timings, so only clearing
        // busy ends the wait.
        config.setBondingPauseReevaluateWaitMS(10);
        config.setBondingPauseMaxWaitMS(60000);

        final TunnelControllerBase.TunnelCloseCallback.TunnelRequest request =
                new TunnelControllerBase.TunnelCloseCallback.TunnelRequest(false);
        final Thread delayed = enqueue(controller, config, request);
        // About ten re-checks pass while busy, and none may close.
        Thread.sleep(100);
        assertTrue(closed.isEmpty());
        busy.set(false);
        delayed.join(5000);
        assertEquals(1, closed.size());
        // The finished close clears teardownThread.
        assertNull(controller.teardownThread);

        busy.set(true);
        final Thread cancelled = enqueue(controller, config,
                new TunnelControllerBase.TunnelCloseCallback.TunnelRequest(false));
        // The immediate close cancels the waiting thread, which ends without adding a close: the
        // count stays 1.
        controller.process();
        cancelled.join(5000);
        assertEquals(1, closed.size());
    }

    private static Thread enqueue(final TunnelControllerBase controller, final GlobalConfig.VpnConfig config,
                                  final TunnelControllerBase.TunnelCloseCallback.TunnelRequest request) {
        // Assigns and starts the thread while holding the controller's lock, as one step for any
        // code that synchronizes on it.
        synchronized (controller.lock) {
            controller.teardownThread = new Thread(new TeardownRunnable(controller, config, request));
            controller.teardownThread.start();
            return controller.teardownThread;
        }
    }
}
