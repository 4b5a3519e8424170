package com.velledex.common.logging.stats;

import com.velledex.agent.messaging.model.ConnectionType;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Running counters of sessions and handle transfers, split by connection type and by the cached
 * and encrypted flags of each record.
 */
public class TrafficStats2 implements Serializable, Cloneable
{
    /**
     * Any single duration above five minutes is counted as exactly five minutes, so one stalled
     * transfer cannot dominate the totals.
     */
    private static final long MAX_DURATION_MILLIS = TimeUnit.MINUTES.toMillis(5);

    // TOTAL data
    public long totalCount;
    public long countFlagged;
    private long countNotFlagged;
    public long totalTime;
    public long timeUnflagged;

    private long countP;
    private long countQ;
    private long countR;
    private long durationSum;

    public long totalBytes;
    public long bytesFlagged;
    private long bytesNotFlagged;

    // Cellular data
    private long cellularCount;
    private long cellularFlaggedCount;
    private long cellularNotFlaggedCount;
    private long cellularTime;
    private long cellularUnflaggedTime;
    private long cellularBytes;
    private long cellularBytesFlagged;

    // Wifi data
    private long wifiCount;
    private long wifiFlaggedCount;
    private long wifiNotFlaggedCount;
    private long wifiTime;
    private long wifiUnflaggedTime;
    private long wifiBytes;
    private long wifiBytesFlagged;

    // Other data
    private long otherCount;
    private long otherFlaggedCount;
    private long otherNotFlaggedCount;
    private long otherTime;
    private long otherUnflaggedTime;
    private long otherBytes;
    private long otherBytesFlagged;

    /**
     * Final, so reset leaves it untouched; minus one when built with the no-argument constructor.
     */
    private final long segmentLimit;

    public TrafficStats2(final int segmentLimit)
    {
        this.segmentLimit = segmentLimit;
    }

    public TrafficStats2()
    {
        this.segmentLimit = -1;
    }

    /**
     * Shallow copy; all counters are primitives, so the copy is independent of the original.
     */
    public Object clone()
    {
        try
        {
            return super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new UnsupportedOperationException("Base class is not cloneable", e);
        }
    }

    /**
     * Session series feed the session counters and duration sum; handle series feed the time,
     * count and byte counters; other stat types are ignored.
     */
    public final void addSeries(final MeasurementSeries series)
    {
        StatRecord statRecord = series.stat.statRecord;
        // Branching is on the series' stat type, while handle measurements may each carry their
        // own record.
        boolean isSession = series.stat instanceof SessionStat;
        boolean isHandle = series.stat instanceof HandleStat;
        if (isSession)
        {
            assert (series.measurements.size() > 0);
            for (Measurement measurement : series.measurements)
            {
                assert (measurement.getTags().size() == 0);
                // Each session counts with its own record, falling back to the previous one
                if (measurement.stat != null && measurement.stat.statRecord != null)
                {
                    statRecord = measurement.stat.statRecord;
                }
                long duration = measurement.endTime.longValue() - measurement.startTime.longValue();
                assert (duration > 0);
                if (duration > MAX_DURATION_MILLIS)
                {
                    duration = MAX_DURATION_MILLIS;
                }

                durationSum += duration;

                // Cached, encrypted and the record's other Boolean flags are unboxed directly and
                // throw NullPointerException if unset.
                boolean cachedOrEncrypted = statRecord.cached.booleanValue() || statRecord.encrypted.booleanValue();
                boolean cached = statRecord.cached.booleanValue();
                if (cachedOrEncrypted)
                {
                    // countP counts sessions that are cached or encrypted, countQ cached ones,
                    // countR unencrypted ones; one session can raise all three.
                    countP++;
                }
                if (cached)
                {
                    countQ++;
                }
                if (!statRecord.encrypted.booleanValue())
                {
                    countR++;
                }
            }
        }
        else if (isHandle)
        {
            assert (series.measurements.size() > 0);

            for (Measurement measurement : series.measurements)
            {
                assert (measurement.stat != null);
                assert (measurement.stat.statRecord != null);
                // Falls back to the previous record (initially the series' own) when a measurement
                // has none, so asserts disabled do not cause a crash here.
                if (measurement.stat != null && measurement.stat.statRecord != null)
                {
                    statRecord = measurement.stat.statRecord;
                }

                // Acknowledge time metrics
                long duration = measurement.endTime.longValue() - measurement.startTime.longValue();
                assert (duration >= 0);
                if (duration > MAX_DURATION_MILLIS)
                {
                    duration = MAX_DURATION_MILLIS;
                }
                
                totalTime += duration;
                if (statRecord.connectionType == ConnectionType.CELLULAR)
                {
                    cellularTime += duration;
                }
                else if (statRecord.connectionType == ConnectionType.WIFI)
                {
                    wifiTime += duration;
                }
                else
                {
                    otherTime += duration;
                }

                // Acknowledge count metrics
                totalCount++;
                if (statRecord.connectionType == ConnectionType.CELLULAR)
                {
                    cellularCount++;
                }
                else if (statRecord.connectionType == ConnectionType.WIFI)
                {
                    wifiCount++;
                }
                else
                {
                    otherCount++;
                }
                if (statRecord.cached.booleanValue())
                {
                    countFlagged++;
                    if (statRecord.connectionType == ConnectionType.CELLULAR)
                    {
                        cellularFlaggedCount++;
                    }
                    else if (statRecord.connectionType == ConnectionType.WIFI)
                    {
                        wifiFlaggedCount++;
                    }
                    else
                    {
                        otherFlaggedCount++;
                    }
                }
                else
                {
                    assert (statRecord.encrypted.booleanValue());

                    // Unflagged time means time of uncached transfers; the assert expects those to
                    // be encrypted.
                    timeUnflagged += duration;
                    if (statRecord.connectionType == ConnectionType.CELLULAR)
                    {
                        cellularUnflaggedTime += duration;
                    }
                    else if (statRecord.connectionType == ConnectionType.WIFI)
                    {
                        wifiUnflaggedTime += duration;
                    }
                    else
                    {
                        otherUnflaggedTime += duration;
                    }
                }
                // Not flagged counts mean unencrypted transfers, which the assert expects to be
                // cached.
                if (statRecord.encrypted.booleanValue() == false)
                {
                    assert (statRecord.cached.booleanValue());

                    countNotFlagged++;
                    if (statRecord.connectionType == ConnectionType.CELLULAR)
                    {
                        cellularNotFlaggedCount++;
                    }
                    else if (statRecord.connectionType == ConnectionType.WIFI)
                    {
                        wifiNotFlaggedCount++;
                    }
                    else
                    {
                        otherNotFlaggedCount++;
                    }
                }

                // Acknowledge data metrics
                assert (measurement.getTags().size() == 1);
                Map.Entry<String, String> entry = measurement.getTags().entrySet().iterator().next();
                assert (entry.getKey().equals("OBJECT_SIZE_BYTES"));
                
                try
                {
                    // A non-numeric size skips all byte counters for this measurement while its
                    // time and counts stay recorded.
                    Long dataSize = Long.parseLong(entry.getValue());
                    totalBytes += dataSize.longValue();
                    if (statRecord.connectionType == ConnectionType.CELLULAR)
                    {
                        cellularBytes += dataSize.longValue();
                        if (statRecord.cached.booleanValue())
                        {
                            cellularBytesFlagged += dataSize.longValue();
                        }
                    }
                    else if (statRecord.connectionType == ConnectionType.WIFI)
                    {
                        wifiBytes += dataSize.longValue();
                        if (statRecord.cached.booleanValue())
                        {
                            wifiBytesFlagged += dataSize.longValue();
                        }
                    }
                    else
                    {
                        otherBytes += dataSize.longValue();
                        if (statRecord.cached.booleanValue())
                        {
                            otherBytesFlagged += dataSize.longValue();
                        }
                    }
                    if (statRecord.cached.booleanValue())
                    {
                        bytesFlagged += dataSize.longValue();
                    }
                    if (statRecord.encrypted.booleanValue() == false)
                    {
                        assert (statRecord.cached.booleanValue());
                        bytesNotFlagged += dataSize.longValue();
                    }
                    
                }
                catch (NumberFormatException e)
                {
                    assert (false);
                }
            }
        }
    }

    /**
     * Resets all counters to zero.
     */
    public final void reset()
    {
        // Reflection covers only fields declared in this class, not those of subclasses.
        for (Field field : this.getClass().getDeclaredFields())
        {
            try
            {
                field.setAccessible(true);

                // Skip final and static fields.
                if ((field.getModifiers() & (Modifier.FINAL | Modifier.STATIC)) == 0)
                {
                    // Boxes to Integer; setting a long field from it works through widening
                    // conversion.
                    field.set(this, 0);
                }
            }
            catch (IllegalAccessException e)
            {
                assert(false);
            }
        }
    }
}
