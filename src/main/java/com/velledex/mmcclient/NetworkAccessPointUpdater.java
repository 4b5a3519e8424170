package com.velledex.mmcclient;

import com.velledex.common.cache3.ConnectionDao;
import com.velledex.common.cachestats.CacheSummary;
import com.velledex.core.J2ObjcEnvironment;

import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;

/**
 * The orchestrator for processing log statistics related to Network Access Points
 */
public final class NetworkAccessPointUpdater {

    /**
     * Updates the post date of the given network access point rows.
     *
     * @return the number of rows updated, or 0 when there is no data source or the update failed
     */
    public static int updateAccessPoints(List<CacheSummary> networkAccessPointRows, long postLogLastUpdateDate,
                                         ConnectionDao source, Logger log) {
        // No data source means nothing is updated and 0 is returned; the log may be null, so every
        // use is guarded.
        if (source == null) {
            if (log != null) {
                log.warn("NetworkAccessPointDataSource date source not configured, skipping processing");
            }
            return 0;
        }
        if (log != null) {
            // Called only once a source exists; a null row list throws here.
            log.debug("updateNetworkAccessPointResults networkAccessPointRows={}", networkAccessPointRows.size());
        }
        int rowsUpdated = 0;
        try {
            source.open();
            if (J2ObjcEnvironment.isJ2objc()) {
                rowsUpdated = source.markPostedToMmc(networkAccessPointRows, postLogLastUpdateDate);
            } else {
                rowsUpdated = source.markPostedToMmc(networkAccessPointRows, postLogLastUpdateDate);
            }
        } catch (SQLException e) {
            if (log != null) {
                log.error("Updating Post to MMC date for NetworkAccessPointDataSource", e);
            }
        }
        return rowsUpdated;
    }
}
