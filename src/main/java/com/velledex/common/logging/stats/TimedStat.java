package com.velledex.common.logging.stats;

/**
 * Stat keyed by URL and sequence, so several timings of one URL can run together.
 */
public class TimedStat extends AbstractStat
{
    private long sequence;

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
