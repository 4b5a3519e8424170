/*
 * Tracks a time window during which requests count as reloads. The window's end time is stored in
 * milliseconds in a one-element array that is also the lock for reading and resetting it.
 */
package com.velledex.cache2;

import com.velledex.core.logging.LoggerFactory2;

import org.slf4j.Logger;

public class ReloadWindow {
    public final static Logger logger = LoggerFactory2.INSTANCE
            .getLogger(ReloadWindow.class.getName());

    /**
     * Slot 0 holds the epoch-millisecond end of the window. A value of 0 means no window is open.
     */
    public Long[] window = {0L};
    public long windowStart = 0L;
    public long windowLength = 60;
    public boolean active = false;
    public final boolean enabled = true;

    public final void reset() {
        // The end time and windowStart are cleared together under the window lock.
        synchronized (window) {
            window[0] = 0L;
            windowStart = 0L;
        }
    }

    public final boolean isInReloadWindow() {
        boolean in = false;
        synchronized (window) {
            long now = System.currentTimeMillis();
            Long reloadUntil = window[0];
            // Inside the window only while the current time is strictly earlier than the stored
            // end time.
            if (now < reloadUntil) {
                in = true;
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug("isInReloadWindow=" + in);
        }
        return in;
    }
}
