package com.velledex.cacheengine.manager;

import com.velledex.core.Transformer;

import org.slf4j.Logger;

/**
 * Opens and closes the tunnel through two callbacks. A close may be delayed while the condition
 * holds: the service then hands it to one TeardownRunnable thread (teardownThread), guarded by
 * lock, which runs the close once the condition clears or its wait runs out.
 */
public abstract class TunnelControllerBase {

    /** Opens the tunnel. */
    public interface TunnelOpenCallback {
        void onOpen();
    }

    /** Closes the tunnel for a request. */
    public interface TunnelCloseCallback {
        void handleClose(TunnelRequest request);

        /** A close request; completed means it is not to be delayed. */
        class TunnelRequest {
            public final boolean completed;

            public TunnelRequest(final boolean completed) {
                this.completed = completed;
            }
        }
    }

    public final Logger logger;
    public final TunnelOpenCallback openCallback;
    public final TunnelCloseCallback closeCallback;
    /** True while a close should be delayed. */
    public final Transformer<Void, Boolean> condition;
    /**
     * Guards teardownThread and teardownDone. process() and TeardownRunnable read and write both
     * only while holding it.
     */
    public final Object lock = new Object();
    /**
     * At most one delayed close is pending. Only the thread held here may run the close, and null
     * means none is waiting.
     */
    public Thread teardownThread;
    /**
     * Starts true, meaning no close is pending.
     */
    public boolean teardownDone = true;

    protected TunnelControllerBase(final Logger logger, final TunnelOpenCallback openCallback,
                                   final TunnelCloseCallback closeCallback,
                                   final Transformer<Void, Boolean> condition) {
        this.logger = logger;
        this.openCallback = openCallback;
        this.closeCallback = closeCallback;
        this.condition = condition;
    }

    /**
     * Called before a close that runs at once: a delayed close still waiting is cancelled, as the
     * one that runs now replaces it.
     */
    public final void process() {
        // The interrupt wakes a TeardownRunnable that is sleeping. Clearing the field under lock
        // also stops one already past its loop, because its ownership check then fails.
        synchronized (lock) {
            if (teardownThread != null) {
                logger.debug("Cancelling delayed teardown {}", teardownThread);
                teardownThread.interrupt();
                teardownThread = null;
            }
            // Set even when no delayed close was waiting, because the close that follows runs at
            // once.
            teardownDone = true;
        }
    }
}
