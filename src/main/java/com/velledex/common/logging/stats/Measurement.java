package com.velledex.common.logging.stats;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

/**
 * One timed event with optional tags; the collector fills start, end and tags.
 */
public final class Measurement implements Serializable
{
    Map<String, String> tags = null;

    public Long startTime;
    public Long endTime;

    public AbstractStat stat = null;

    public Measurement()
    {
    }

    /**
     * Current time in milliseconds.
     */
    public static long now()
    {
        return System.currentTimeMillis();
    }

    /**
     * Never returns null; callers get an empty map when no tags were set.
     */
    public final Map<String, String> getTags()
    {
        if (tags == null)
        {
            return Collections.emptyMap();
        }
        else
        {
            return tags;
        }
    }
}
