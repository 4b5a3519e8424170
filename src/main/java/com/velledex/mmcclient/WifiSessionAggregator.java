/*
 * Turns per-network Wi-Fi cache totals into upload rows and records a new upload date for rows in
 * the log store. summarizeWifiSessions builds one row per input when the global config tracks
 * access points, and otherwise merges rows by date into aggregate rows. Both paths stamp the given
 * last-upload date into both date fields. updateWifiSessions then records the new date through
 * LogDao.markPosted. Every log call is skipped when the logger is null.
 */
package com.velledex.mmcclient;

import com.velledex.agent.messaging.model.WifiSessionsFromClient;
import com.velledex.common.cache3.LogDao;
import com.velledex.common.cachestats.CacheRowTotals;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.core.J2ObjcEnvironment;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public final class WifiSessionAggregator
{
    public static List<WifiSessionsFromClient> summarizeWifiSessions(List<CacheRowTotals> wifiCacheRows, long lastSuccessfulUploadDate, Logger log)
    {
        List<WifiSessionsFromClient> wifiSessionRows = new ArrayList<WifiSessionsFromClient>();
        if (MoboConfigInstance.get().getGlobal().isTrackWifiAps())
        {
            for (CacheRowTotals cacheRow : wifiCacheRows)
            {
                // Each output row keeps the input ssid and its four counts, widened to long.
                wifiSessionRows.add(new WifiSessionsFromClient(cacheRow.ssid, cacheRow.date, (long) cacheRow.secured_count, (long) cacheRow.unsecured_count, (long) cacheRow.protectedBoostedCount,
                		(long) cacheRow.unprotectedBoostedCount, lastSuccessfulUploadDate, lastSuccessfulUploadDate));
            }
        } else
        {
            // Without access-point tracking the ssid detail is dropped; e.g. rows (date D, secured
            // 3) and (date D, secured 4) become one AGGREGATED row for D with secured 7.
            wifiSessionRows = aggregateSessions(wifiCacheRows, lastSuccessfulUploadDate, wifiSessionRows);
        }

        if (log != null) log.info("summarizeWifiSessionCounts size={}", wifiSessionRows.size());
        return wifiSessionRows;
    }

    public static int updateWifiSessions(List<CacheRowTotals> wifiSessionRows, long newUploadDate, LogDao ds, Logger log)
    {
        int updated = 0;
        // A null store leaves the rows untouched and returns 0.
        if (ds != null)
        {
            if (log != null) log.debug("updateWifiSessionsResults wifiSessionRows={}", wifiSessionRows.size());
            try
            {
                // The store is opened before marking; if either call throws SQLException, the
                // result stays 0 and the error is logged.
                ds.open();
                if (J2ObjcEnvironment.isJ2objc())
                {
                    updated = ds.markPosted(wifiSessionRows, newUploadDate);
                } else
                {
                    updated = ds.markPosted(wifiSessionRows, newUploadDate);
                }
            } catch (SQLException e)
            {
                if (log != null) log.error("Updating Post to MMC date for WifiSessionsDataSource", e);
            }
        } else
        {
            if (log != null) log.warn("WifiSessionsDataSource date source not configured, skipping processing");
        }
        return updated;
    }

    private static List<WifiSessionsFromClient> aggregateSessions(List<CacheRowTotals> wifiCacheRows, long lastSuccessfulUploadDate,
            List<WifiSessionsFromClient> wifiSessionRows)
    {
        // sum the counts of all rows that share the same date
        Map<Long, WifiSessionsFromClient> aggregateInfo = new HashMap<Long, WifiSessionsFromClient>();
        for (CacheRowTotals cacheRowValue : wifiCacheRows)
        {
            Long date = cacheRowValue.date;
            WifiSessionsFromClient value = aggregateInfo.get(date);
            if (value == null)
            {
                // A new date starts from zero counts, so the first row's values become its totals.
                value = new WifiSessionsFromClient("AGGREGATED", date, (long) 0, (long) 0, (long) 0, (long) 0, lastSuccessfulUploadDate, lastSuccessfulUploadDate);
            }
            value.setSecuredCount(value.getSecuredCount() + cacheRowValue.secured_count);
            value.setUnsecuredCount(value.getUnsecuredCount() + cacheRowValue.unsecured_count);
            value.setSecuredBoostedCount(value.getSecuredBoostedCount() + cacheRowValue.protectedBoostedCount);
            value.setUnsecuredBoostedCount(value.getUnsecuredBoostedCount() + cacheRowValue.unprotectedBoostedCount);
            aggregateInfo.put(date, value);
        }
        // Appends to the caller's list instead of copying it, and returns that same list.
        wifiSessionRows.addAll(aggregateInfo.values());
        return wifiSessionRows;
    }
}
