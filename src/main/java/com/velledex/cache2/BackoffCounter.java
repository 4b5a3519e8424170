package com.velledex.cache2;

/**
 * Note this class is not thread-safe.
 * <p/>
 * Use this class to determine whether to skip sync events by having it maintain
 * a count and keep calling "advance" to get an indication on whether to pass on
 * sync events.
 * <p/>
 * Passes on the first 10 events, then exponentially backs off to every 16th
 * event, etc.
 */
public final class BackoffCounter {

    /**
     * Public and reset to 0 on overflow; callers can read it as the event count.
     */
    public long count = 0;
    private long threshold = 1;
    private long exponent = 4; // 2^4 == 16

    public BackoffCounter() {
    }

    public final void reset() {
        count = 0;
        threshold = 1;
        exponent = 4;
    }

    /**
     * Call advance for each event. It returns whether this event should be
     * counted. The behavior is to pass on the first 10 events, then
     * exponentially backofff.
     *
     * @return boolean
     */
    public final boolean advance() {
        ++count;

        // Events 1 to 10 pass. Event 10 sets the threshold to 16, then 16 sets 32, and so on, so
        // later passes fall at powers of two.
        if (count <= 10 || count == threshold) {
            if (count >= 10) {
                threshold = (long) Math.pow(2.0d, exponent);
                ++exponent;
            }
            // Restart the sequence instead of letting the count overflow.
            if (count == Long.MAX_VALUE)
                reset();
            return true;
        }

        return false;
    }

}
