package com.velledex.proxyserver;

import com.velledex.cache4.CacheUsageStore;

import java.io.IOException;

import org.slf4j.Logger;

/**
 * Handler for throttling writes.  Uses the logger of the handler it throttles to allow
 * debugging on a per class basis
 *
 */
public final class WriteThrottle {

    boolean throttled;
    /**
     * Logger
     */
    private final Logger LOG;

    private final CacheUsageStore bandwidthTracker;
    private final int handlerId;
    private final int bytesPerSecondLimit;

    /**
     * Keeps track of the time writes were paused by the throttle
     */
    boolean timing;
    long elapsedMillis;
    long totalBytes = 0;

    long debugStartMillis = 0;
    long lastLogMillis = 0;
    long totalWrites = 0;
    private long lastNanos;
    private long millisSinceLastWrite;
    private long allowedBytes;

    /**
     * Initializes the throttle.  The logger is the one of the handler using the throttle, so that
     * we can turn debugging on for individual classes without enabling debug logging for everything.
     *
     * @param logger             The logger for the actual handler using the throttle
     * @param handlerId          Unique id of this handler
     * @param bytesPerSecondLimit Key of the account in the bandwidth tracker
     * @param bandwidthTracker Tracks the accounts and their last write times
     */
    public WriteThrottle(final Logger logger, final int handlerId, final int bytesPerSecondLimit, final CacheUsageStore bandwidthTracker) {

        this.LOG = logger;

        this.bandwidthTracker = bandwidthTracker;
        this.handlerId = handlerId;
        this.bytesPerSecondLimit = bytesPerSecondLimit;
    }

    /**
     * How much longer, in ms, a transfer of bytes takes when held to bytesPerSecondLimit than at
     * the measured bandwidth (kbps); 0 when the limit is not the slower of the two.
     */
    public static long getThrottleDelay(int bytesPerSecondLimit, double kbps, long bytes) {
        if (bytesPerSecondLimit <= 0 || kbps <= 0) {
            return 0;
        }
        double throttledMillis = bytes * 1000.0 / bytesPerSecondLimit;
        double unthrottledMillis = bytes * 8.0 / kbps;
        return Math.max(0L, (long) (throttledMillis - unthrottledMillis));
    }

    /**
     * Forgets the pause timing and counters, so a reused connection starts unthrottled.
     */
    public final void reset() {
        throttled = false;
        timing = false;
        elapsedMillis = 0;
        totalBytes = 0;
        debugStartMillis = 0;
        lastLogMillis = 0;
        totalWrites = 0;
        lastNanos = 0;
        millisSinceLastWrite = 0;
        allowedBytes = 0;
    }

    public final int write(final ProxyBuffer2 buffer, final ProxyConnection connection, final int bytesPerSecondLimit, final Boolean isBrowserManagingDataSaver, final ThrottledWriter throttledWriter) throws IOException {

        // Determine how many bytes really under the throttle...
        this.updateThrottleState(bytesPerSecondLimit, isBrowserManagingDataSaver);

        // Skip the write if the throttle doesn't allow it yet
        if (this.shouldSkipWrite(buffer)) {

            // Avoid the argument boxing so we can disable this logging
            if (this.LOG.isTraceEnabled()) {

                this.LOG.trace("id={} skip, remaining={}", this.handlerId, buffer.getReadableLength());
            }

            //not ready to write, so nothing is written.
            return 0;

        } else {

            // Not currently throttled, make sure we're not timing
            this.stopTiming(connection);

            // Dispatch the write
            final int bytesWritten = throttledWriter.write(buffer, (this.throttled ? this.allowedBytes : buffer.getReadableLength()));
    
            // If successful, and the case we need to update the throttle
            if (this.throttled && bytesWritten > 0) {
    
                // Update the timestamp
                this.bandwidthTracker.putAccountSize(this.bytesPerSecondLimit, this.lastNanos);
    
                // If there is no more remaining, then no need to throttle until new data is streamed
                if (buffer.getReadableLength() == 0) {
    
                    // An emptied buffer clears the account so new data does not wait for a full
                    // allowance.
                    this.bandwidthTracker.clearAccount(this.handlerId);
                }
    
                // Only logs when debugging was started
                this.recordBytesWritten(bytesWritten);
            }
    
            // Finally return the bytes written
            return bytesWritten;
        }
    }


    private void updateThrottleState(final int newBytesPerSecondLimit, final Boolean isBrowserManagingDataSaver) {

        // The tracker account keyed by the limit stores the nanoTime of the last throttled write,
        // despite the millis name.
        final long lastMillis = this.bandwidthTracker.getAccountSize(this.bytesPerSecondLimit);

        this.lastNanos = System.nanoTime();
        final long currentMillis = this.lastNanos;
        // Nanoseconds to milliseconds, e.g. a 250000000 ns gap gives 250 ms.
        this.millisSinceLastWrite = (currentMillis - lastMillis)  / 1000000;
        // Bytes earned since the last write, e.g. 64000 B/s over 250 ms gives 16000 bytes; the int
        // limit is widened to long by the multiplication.
        this.allowedBytes = (newBytesPerSecondLimit * this.millisSinceLastWrite )/ 1000;

        // Throttling applies only with a positive limit and when the browser is not managing data
        // saving, with null read as not managing.
        this.throttled = (isBrowserManagingDataSaver == null || !isBrowserManagingDataSaver)
        
        // a non-positive bytesPerSecond means "don't throttle"
        && (newBytesPerSecondLimit > 0);

        if (this.LOG.isDebugEnabled()) {

            if (isBrowserManagingDataSaver != null && isBrowserManagingDataSaver) {

                this.LOG.debug( "id={} Do not throttle handshake",  this.handlerId);
            }
            
            // Start debugging
            if (this.throttled && this.debugStartMillis == 0) {

                // Debug counters start once and only while debug logging is on; recordBytesWritten
                // does nothing until then.
                this.debugStartMillis = System.currentTimeMillis();
                this.totalBytes = 0;
                this.totalWrites = 0;
                this.lastLogMillis = this.debugStartMillis;
            }
        }
    }

    private void recordBytesWritten(final int bytesWritten) {

        if (this.debugStartMillis > 0) {

            this.totalBytes += bytesWritten;
            ++this.totalWrites;

            this.LOG.warn("id={} wrote={}", this.handlerId, bytesWritten);

            final long currentMillis = System.currentTimeMillis();
            if ((currentMillis - this.lastLogMillis) > 1000) {

                this.LOG.warn("id={} totalWrites={} totalBytes={} Kbps={}",
                        this.handlerId, this.totalWrites, this.totalBytes,
                        (this.totalBytes * 8) / (currentMillis - this.debugStartMillis));

                this.lastLogMillis = currentMillis;
            }
        }
    }


    /**
     * Checks the account of this handler in the bandwidth tracker, returns true if we do
     * not have enough bytes to write at the moment.
     *
     * @param buffer Buffer pending the write
     * @return True we should skip this write
     */
    private boolean shouldSkipWrite(final ProxyBuffer2 buffer) {

        // Just check the presence of the account in the bandwidth tracker
        final boolean skipBecauseDoNotHaveEnough = this.bandwidthTracker.hasAccount(this.handlerId);

        // When throttled, the write is skipped if the handler has no account, or if data is
        // pending and fewer than 2048 bytes are allowed.
        final boolean tooSmallToSend = this.throttled
                && (!skipBecauseDoNotHaveEnough || (buffer.getReadableLength() > 0 && this.allowedBytes < 2048));

        if (tooSmallToSend) {

            if (this.LOG.isTraceEnabled()) {

                this.LOG.trace("id={} Skipping write for throttle: allowed={} remaining={} allowed={} millisSinceLastWrite={}",
                        this.handlerId, skipBecauseDoNotHaveEnough, buffer.getReadableLength(), this.allowedBytes, this.millisSinceLastWrite);
            }

            // Removing the account makes the next call skip again unless it is re-added elsewhere.
            this.bandwidthTracker.removeAccount(this.handlerId);

            this.pauseForThrottle();
        }

        //True means do not write
        return tooSmallToSend;
    }

    private void pauseForThrottle() {

        if (!this.timing) {

            this.elapsedMillis = System.currentTimeMillis();
            this.timing = true;
        }

        ///when we got new byte to write but detect smaller than 2048 bytes
        //we need to wait for a millisecond and then re-calculate and find out if 2048+ bytes
        //can be sent, and then write it out if it is
        if (this.millisSinceLastWrite < 1) {
            // Add a hardcoded pause of up to 1 millisecond
	        final long time = 1 - this.millisSinceLastWrite;

    	    if (this.LOG.isTraceEnabled()) {
    
    	        this.LOG.trace ("Sleeping for: " + time);
    	    }
    
    	    try {
    
    	        // An interrupt is swallowed, so the interrupted status of the thread is lost.
    	        Thread.sleep(time);
    
    	    } catch (final InterruptedException e) {
    
                // Ignore...
    	    }
        }
    }

    /**
     * Stops the internal "timing" operation and updates the connection time, e.g. to record the amount our
     * read stream paused
     *
     * @param connection Connection to update, may be null
     */
    private void stopTiming(final ProxyConnection connection) {

        if (this.timing) {

            // elapsedMillis switches here from a start timestamp to a duration.
            this.elapsedMillis = (System.currentTimeMillis() - this.elapsedMillis);
            this.timing = false;

            if (connection != null) {

                // Receives the paused duration, not a timestamp.
                connection.setLastActivity(this.elapsedMillis);
            }
        }
    }

    public interface ThrottledWriter {

        public int write(ProxyBuffer2 proxyBuffer, long allowedBytes) throws IOException;
    }


}
