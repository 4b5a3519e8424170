package com.velledex.cacheengine;

import android.content.Context;

/**
 * Single process-wide holder for the registered accessor.
 */
public enum CacheHolder {

    INSTANCE;

    /**
     * Volatile so a registration made on one thread is seen by unlocked reads on others.
     */
    volatile CacheAccessor callback;

    /**
     * Returns the registered accessor. If none is registered yet, the context is
     * registered when it is an accessor; otherwise waits briefly for another
     * thread to register one.
     *
     * @return the cache
     */
    public final CacheAccessor getCache(Context context) {
        if (null == callback) {
            // A Context that itself implements the accessor registers itself, so the first caller
            // with one needs no wait.
            if (context != null && context instanceof CacheAccessor) {
                setCache((CacheAccessor) context);
            } else {
                synchronized (this) {
                    // At most two waits of one millisecond each, so a caller returns or throws
                    // within a few milliseconds instead of blocking.
                    for (int i = 0; i < 2; i++) {
                        if (null != callback) {
                            break;
                        }
                        try {
                            // The monitor is released while waiting, so setCache on another thread
                            // can register and notify.
                            wait(1);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }
        }
        // Still unset after the wait means no accessor was registered; callers get an exception,
        // never null.
        if (null == callback) {
            throw new IllegalStateException("MobolizeContext not initialized");
        }
        return callback;
    }

    /**
     * Registers the accessor and wakes waiting threads.
     *
     * @return false if the accessor is null
     */
    public final boolean setCache(CacheAccessor accessor) {
        boolean set = false;
        if (null != accessor) {
            set = true;
            // Write and notify under the same lock that waiters hold, so a waiter cannot miss the
            // wakeup.
            synchronized (this) {
                callback = accessor;
                this.notifyAll();
            }
        }
        return set;
    }

}
