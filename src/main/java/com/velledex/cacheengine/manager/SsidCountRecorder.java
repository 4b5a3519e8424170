package com.velledex.cacheengine.manager;

import com.velledex.common.cache3.LogDao;
import com.velledex.common.cachestats.CacheRowTotals;
import com.velledex.core.logging.LoggerFactory2;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

import org.slf4j.Logger;

/**
 * Counts the Wi-Fi sessions of each SSID per day in the wifi session table, as secured or
 * unsecured sessions.
 */
public class SsidCountRecorder {
    private static final Logger LOG = LoggerFactory2.INSTANCE.getLogger(SsidCountRecorder.class.getSimpleName());
    private final LogDao sessions;

    public SsidCountRecorder(LogDao sessions) {
        this.sessions = sessions;
    }

    /**
     * Adds one session of the SSID to today's row: a secured one when secured is true, an
     * unsecured one when it is false. With remove set, today's counts of the SSID are cleared.
     */
    public final void addCount(String ssid, Boolean secured, boolean remove) {
        // A null SSID records nothing and touches no row.
        if (ssid == null) {
            return;
        }
        // Rows are keyed by local midnight, so the range today..today selects only today's row of
        // the SSID.
        final long today = startOfToday();
        try {
            sessions.open();
            final List<CacheRowTotals> rows = sessions.selectBySsidAndDateRange(ssid, today, today);
            // If several rows match, only the first is read and updated.
            final CacheRowTotals row = rows.isEmpty() ? null : rows.get(0);
            if (remove) {
                if (row != null) {
                    // Remove zeroes the secured and unsecured counts but keeps the boosted counts
                    // and state. With no row there is nothing to clear, and no row is created.
                    sessions.updateSession(ssid, 0, 0, row.protectedBoostedCount,
                            row.unprotectedBoostedCount, row.boostedSessionState, today);
                }
                return;
            }
            // A null secured adds to neither count but still writes the row. For example, a row
            // with 3 secured and 1 unsecured becomes 4 and 1 when secured is true.
            final int securedCount = (row == null ? 0 : row.secured_count) + (Boolean.TRUE.equals(secured) ? 1 : 0);
            final int unsecuredCount = (row == null ? 0 : row.unsecured_count) + (Boolean.FALSE.equals(secured) ? 1 : 0);
            if (row == null) {
                // A first session starts with no boosted counts and state 0.
                sessions.insertSession(ssid, securedCount, unsecuredCount, 0, 0, 0, today);
            } else {
                // A new session is not boosted yet.
                sessions.updateSession(ssid, securedCount, unsecuredCount, row.protectedBoostedCount,
                        row.unprotectedBoostedCount, 0, today);
            }
        } catch (SQLException e) {
            // On a database error this session is not counted.
            LOG.error("Error recording Wi-Fi session of " + ssid, e);
        }
    }

    /**
     * Counts the SSID's current session once as boosted (double-tapped) in today's row: a
     * protected one when isProtected is true, else an unprotected one. boostedSessionState 1 marks
     * the session as already counted until the next session of the SSID.
     */
    public final void addBoosted(String ssid, boolean isProtected) {
        if (ssid == null) {
            return;
        }
        final long today = startOfToday();
        try {
            sessions.open();
            final List<CacheRowTotals> rows = sessions.selectBySsidAndDateRange(ssid, today, today);
            final CacheRowTotals row = rows.isEmpty() ? null : rows.get(0);
            if (row == null) {
                // The row is inserted with state 1, so a second boost in the same session is not
                // counted.
                sessions.insertSession(ssid, 0, 0, isProtected ? 1 : 0, isProtected ? 0 : 1, 1, today);
            } else if (row.boostedSessionState == 0) {
                sessions.updateSession(ssid, row.secured_count, row.unsecured_count,
                        row.protectedBoostedCount + (isProtected ? 1 : 0),
                        row.unprotectedBoostedCount + (isProtected ? 0 : 1), 1, today);
            }
        } catch (SQLException e) {
            LOG.error("Error recording boosted Wi-Fi session of " + ssid, e);
        }
    }

    /**
     * Midnight in the default time zone, for example 14:35 becomes 00:00:00.000 of the same day.
     */
    private static long startOfToday() {
        final Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
