package com.velledex.proxyserver;

import com.velledex.common.config.ByteBufferPoolConfig;
import com.velledex.core.Callback;
import com.velledex.core.Diagnostics;
import com.velledex.core.logging.LoggerFactory2;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

/**
 * Singleton instance used for reusing byte buffers in order to avoid the overhead of their
 * allocation and reduce the number of times the vm needs to garbage collect.  All buffers are
 * returned through {@link #returnBuffer} or {@link #returnBuffers}.
 * <p/>
 * To avoid running out of memory on underpowered devices, there is configurable limit on the max
 * number of buffers that are allowed to be allocated.  Requesting a buffer above that limit will
 * cause the caller to "wait" until a buffer is returned, or a max wait time is exceeded.
 *
 */
public enum ByteBufferPool {

    INSTANCE;

    private static final Logger LOG = LoggerFactory2.INSTANCE.getLogger(ByteBufferPool.class.getSimpleName());

    /**
     * Queue of buffers available for reuse
     */
    private final Queue<ProxyBuffer> freeBuffers = new ConcurrentLinkedQueue<ProxyBuffer>();

    /**
     * Counter of number of allocated buffers
     */
    private final AtomicInteger allocatedCount = new AtomicInteger();

    /**
     * Source of the buffer ids
     */
    private final AtomicInteger bufferIdCounter = new AtomicInteger();

    private final Object lock = new Object();

    /**
     * Pool configuration
     */
    public ByteBufferPoolConfig config;

    private volatile boolean waiting = false;

    /**
     * Number of threads inside the wait block, guarded by lock
     */
    private int waiterCount = 0;

    /**
     * Invoked when no buffer was freed while waiting above the allocation max
     */
    public Callback<Void> allocationTimeoutCallback;

    /**
     * Invoked when no buffer was freed while waiting above the immediate max
     */
    public Callback<Void> immediateTimeoutCallback;


    /**
     * Waits for a free buffer if we've allocated more than the allowed max
     */
    private void waitForFreeBuffer() {

        // Below the immediate max a caller never waits.
        if (this.allocatedCount.get() < this.config.getImmediateMax()) {
            //no need to wait.
            return;
        }
        // Above the allocation max the longer allocation timeout applies, otherwise the immediate
        // timeout.
        final boolean usingAllocate = this.allocatedCount.get() >= this.config.getAllocationMax();

        //when we used allocate then allocationMaxWaitTimeoutMS, otherwise immediateMaxWaitTimeoutMS

        long timeRemaining = usingAllocate
                ? this.config.getAllocationMaxWaitTimeoutMS()
                : this.config.getImmediateMaxWaitTimeoutMS();

        long start = 0L;
        if ( LOG.isTraceEnabled()) {
            start = System.currentTimeMillis();
            LOG.trace("Before tryAcquire: " + start);
        }

        synchronized (this.lock) {

            this.waiterCount++;

            while (this.freeBuffers.isEmpty() && timeRemaining > 0) {

                long waitTime = System.currentTimeMillis();

                try {
                    LOG.warn("Waiting: allocated={} free={} max={}/{}/{}", this.allocatedCount.get(), this.freeBuffers.size(), this.config.getPooledMax(), this.config.getImmediateMax(), this.config.getAllocationMax() );
                    this.waiting = true;
                    // Waits for a returned buffer; the loop re-checks the queue, so spurious or
                    // early wakeups are handled.
                    this.lock.wait(timeRemaining);

                } catch (final InterruptedException e) {
                    // Ignore.
                }

                //update timeRemaining
                waitTime = System.currentTimeMillis() - waitTime;
                // Subtracts the actual wait, so the total wait stays within the configured
                // timeout.
                timeRemaining -= waitTime;
            }

            this.waiterCount--;
            this.waiting = this.waiterCount > 0;
        }

        if (this.freeBuffers.isEmpty()) {
            // no buffer is available at this point
            //notify how we failed - was it immediate or allocation?

            if (usingAllocate) {
                // The callbacks are assumed set; a null one throws NullPointerException when the
                // wait times out.
                allocationTimeoutCallback.callback( null );

            } else {
                immediateTimeoutCallback.callback( null );

            }
        }

        if ( LOG.isTraceEnabled()) {

            long currentTime = System.currentTimeMillis();

            LOG.trace("After tryAcquire: " + currentTime + " waited " + (currentTime - start));
        }
    }

    private void notifyWaiters() {

        synchronized (this.lock) {
            // Only notify when someone is waiting
            if (this.waiting) {

                // Waiters are woken only when one announced it is waiting, saving the lock
                // notification otherwise.
                this.lock.notifyAll();
            }
        }
    }



    /**
     * Acquires a buffer from the pool - Waits unless a buffer is able to be allocated
     *
     * @return Acquired buffer
     */
    public final ProxyBuffer acquire() {

        Diagnostics.checkCondition(this.config != null, "ByteBufferPool used before initialized");

        this.waitForFreeBuffer(); // figure out if we should wait.

        ProxyBuffer instanceRef = null;

        // Keep trying until a buffer is pooled or allocated
        do {

            // Reuse is preferred; a new buffer is made only when the queue is empty.
            instanceRef = this.freeBuffers.poll();

            if (instanceRef == null) {

                try {
                    instanceRef = new ProxyBuffer(this.bufferIdCounter.incrementAndGet(), this.config.getBufferSize());
                    // Counted only after construction succeeds, so a failed allocation leaves the
                    // count unchanged.
                    this.allocatedCount.incrementAndGet();

                } catch (final OutOfMemoryError e) {
                    // Wait for a buffer to be returned to the queue
                    this.waitForFreeBuffer();
                }
            }

        } while (instanceRef == null);

        //Clear buffer to make sure we're not operating on the previous result
        instanceRef.finished = false;
        // Resets the reused buffer so no data or flags from its previous use leak through.
        instanceRef.data.clear();
        // Clears the pooled flag so returning it later passes the double-return check.
        instanceRef.ready = false;
        if (LOG.isTraceEnabled()) {
            LOG.trace("allocatedBuffers=" + this.allocatedCount + " poolSize=" + this.freeBuffers.size());
        }

        if (this.allocatedCount.get() > this.config.getImmediateMax() && this.allocatedCount.get() % 100 == 0) {

            LOG.warn("Allocated buffers: " + this.allocatedCount.get() + " immediateMax: " + this.config.getImmediateMax() + " allocationMax: " + this.config.getAllocationMax());

        } else if (this.allocatedCount.get() > this.config.getPooledMax() && this.allocatedCount.get() % 500 == 0) {

            LOG.warn("Allocated buffers: " + this.allocatedCount.get() + " pooledMax: " + this.config.getPooledMax() + " allocationMax: " + this.config.getAllocationMax());
        }

        return instanceRef;
    }

    /**
     * Returns a list of buffers to the buffer pool
     *
     * @param id Id of the returning handler
     * @param buffers Buffer to return
     */
    public final void returnBuffers(final int id, final Queue<ProxyBuffer> buffers) {

        if (LOG.isTraceEnabled()) {

            for (final ProxyBuffer instanceRef : buffers) {

                LOG.trace("returnedBuffer, bufferId=" + instanceRef.bufferId + " poolSize=" + this.freeBuffers.size() + " handlerId=" + id);
            }
        }

        // Above the pooled max and with nobody waiting, drop the buffers instead of pooling them
        if (this.allocatedCount.get() > this.config.getPooledMax() && !this.waiting) {

            if (LOG.isTraceEnabled() || this.allocatedCount.get() % 100 == 0) {

                LOG.warn("Waiting: allocated={} free={} max={}/{}/{}", this.allocatedCount.get(), this.freeBuffers.size(), this.config.getPooledMax(), this.config.getImmediateMax(), this.config.getAllocationMax() );
            }

            // Dropped buffers are uncounted so the pool can allocate again; they are left to
            // garbage collection.
            this.allocatedCount.addAndGet(-buffers.size());

        } else {

            this.recycleBuffers(buffers);
        }
    }

    private void recycleBuffers(final Queue<ProxyBuffer> buffers) {

        for (final ProxyBuffer instanceRef : buffers) {

            this.poolBuffer(instanceRef);
        }

        this.notifyWaiters();
    }

    public final void returnBuffer(final ProxyBuffer buffer) {

        //Add a single buffer to the returned buffers

        this.poolBuffer(buffer);

        // Full signal
        this.notifyWaiters();
    }

    private void poolBuffer(final ProxyBuffer instanceRef) {


        // Ready is true only while pooled, so a second return of the same buffer fails this check.
        Diagnostics.checkCondition(!instanceRef.ready, "Buffer returned multiple times");

        // This buffer was a (non-incrementing) copy and can't be reused
        if (instanceRef.wrapped) {

            if (LOG.isTraceEnabled()) {

                LOG.trace("Buffer{} was a copy for resend, don't pool", instanceRef.bufferId);
            }

        } else {

            // Wrapped copies are never pooled and never set ready.
            instanceRef.ready = true;
            this.freeBuffers.add(instanceRef);
        }
    }
}
