package com.velledex.common.logging.stats;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stat keyed by URL and sequence, so several timings of one URL can run together.
 */
public class TimedStat extends AbstractStat
{
    private static final AtomicLong NEXT_SEQUENCE = new AtomicLong();

    private long sequence = NEXT_SEQUENCE.incrementAndGet();

    public final String key()
    {
        return TimedStat.class.getName() + "-" + url + "-" + sequence;
    }

    public final String describe()
    {
        return TimedStat.class + "-" + url;
    }

    /**
     * Throws NullPointerException when the URL is unset.
     */
    public int hashCode()
    {
        return url.hashCode();
    }
}
