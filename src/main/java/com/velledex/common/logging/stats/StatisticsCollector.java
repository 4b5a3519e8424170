package com.velledex.common.logging.stats;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.account.Account2;
import com.velledex.q.error.WrappedException;
import com.velledex.core.logging.LoggerFactory2;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Tracks running measurements by key and keeps completed ones grouped by description until
 * getHistory drains them.
 */
public abstract class StatisticsCollector
{
    // Static vars
    protected static final Logger logger = LoggerFactory2.INSTANCE.getLogger(StatisticsCollector.class.getSimpleName());

    // Class vars
    private static Map<String, MeasurementSeries> history = new HashMap<>();
    public static final Map<String, Measurement> active = new HashMap<>();

    // Instance vars
    private int maxHistory = 20;

    /**
     * A second start for a key already running is ignored, keeping the first start time.
     */
    public static void startMeasurement(final AbstractStat stat)
    {
        synchronized (active)
        {
            if (active.get(stat.key()) == null)
            {
                Measurement measurement = new Measurement();
                measurement.stat = stat;
                measurement.startTime = Measurement.now();

                active.put(stat.key(), measurement);
                logger.trace("startStatistic for new key: " + stat.key());
            }
            else
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("startStatistic already called ignoring for key: " + stat.key());
                }
            }
        }
    }

    public final void endMeasurement(final AbstractStat stat, final Map<String, String> tags, final Long endTime)
    {
        logger.trace("endStatistic for new key: " + stat.key());

        Measurement measurement;
        // Lookup and removal take the lock separately, so two concurrent ends for one key can both
        // find the measurement.
        synchronized (active)
        {
            measurement = active.get(stat.key());
        }

        if (measurement != null)
        {
            // A null end time means the time of this call.
            measurement.endTime = endTime == null ? System.currentTimeMillis() : endTime;
            measurement.tags = tags;
            synchronized (active)
            {
                active.remove(stat.key());
            }
            synchronized (history)
            {
                AbstractStat abstractStat = measurement.stat;

                MeasurementSeries series = history.get(abstractStat.describe());
        
                if (series == null)
                {
                    series = new MeasurementSeries();
                    series.stat = abstractStat;
                    history.put(abstractStat.describe(), series);
                }

                // The trim runs before the insert, so a series can hold maxHistory plus one
                // entries, 21 with the default.
                if (series.measurements.size() > maxHistory)
                {
                    series.measurements.removeLast();
                }
        
                series.measurements.addFirst(measurement);
            }
        }
        else
        {
            // Ending a key that was never started, or was already ended, only logs an error.
            logger.error("endStatistic for key: " + stat.key() + ", was never started.");
        }
    }

    /**
     * Null arguments leave the matching field unset, which makes TrafficStats2 throw when it
     * unboxes cached or encrypted.
     */
    protected static StatRecord createRecord(final Account2 account, Boolean isEncrypted, Boolean isCached,
        String region, String browser, String os, ConnectionType connectionType)
    {
        StatRecord statRecord = new StatRecord(account.accountId, account.url, connectionType);

        try
        {
            // If the app type cannot be read, address stays null.
            statRecord.address = account.getAppType();
        }
        catch (WrappedException e)
        {
        }

        statRecord.host = account.getLabel();

        if (isEncrypted != null) statRecord.encrypted = isEncrypted;
        if (isCached != null) statRecord.cached = isCached;
        if (region != null) statRecord.region = region;
        if (browser != null) statRecord.version = browser;
        if (os != null) statRecord.label = os;

        return statRecord;
    }

    /**
     * Returns all series and empties the store, so each completed measurement is handed out only
     * once.
     */
    public final Map<String, MeasurementSeries> getHistory()
    {
        Map<String, MeasurementSeries> newHistory = new HashMap<>();
        synchronized (history)
        {
            for (String key : history.keySet())
            {
                newHistory.put(key, history.get(key));
            }
            history.clear();
        }
        return newHistory;
    }
}
