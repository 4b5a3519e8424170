/*
 * Lets a thread block for up to 10 seconds until started is true, waiting on the public lock
 * object.
 */
package com.velledex.util;

import com.velledex.core.logging.LoggerFactory2;

import org.slf4j.Logger;

public class ServiceStartLatch {
    private static final Logger log =
            LoggerFactory2.INSTANCE.getLogger(ServiceStartLatch.class.getSimpleName());

    public volatile Object lock = new Object();
    public volatile boolean started = false;

    public final boolean awaitStart() {
        synchronized (lock) {
            if(!started) {
                try {
                    // A single bounded wait with no loop. started is read again afterwards, so a
                    // timeout, an interrupt or a notify with started still false all return false.
                    lock.wait(10000);
                } catch (InterruptedException e) {
                    log.warn("Interrupted wait for service start", e);
                }
            }
        }

        return started;
    }
}
