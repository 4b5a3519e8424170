package com.velledex.cache4;

import com.velledex.common.cache3.ConsistencyDao;
import com.velledex.core.Preferences;

import java.sql.SQLException;

/**
 * Keeps the remaining server quota of the single-row quota table in memory: charges are counted
 * here and written back on flush (by the data usage aggregator). Created by
 * CacheEngineModule.provideServerQuotaManager.
 */
public final class ServerQuotaTracker implements ServerQuotaOperations {

    private final ConsistencyDao quotaDao;
    /**
     * Null until the first read from the database; after that the value in memory is used, so
     * changes made to the table elsewhere are not seen.
     */
    private Long remaining;

    public ServerQuotaTracker(ConsistencyDao quotaDao, Preferences preferences) {
        this.quotaDao = quotaDao;
    }

    @Override
    public synchronized long getRemaining() throws SQLException {
        // The DAO is opened and read only on the first call.
        if (remaining == null) {
            quotaDao.open();
            remaining = quotaDao.getRemainingQuota();
        }
        return remaining;
    }

    @Override
    public synchronized long consume(long delta) throws SQLException {
        // Clamped at 0: remaining 100 with delta -250 gives 0, not -150. The database is read
        // first if nothing was loaded yet.
        remaining = Math.max(0L, getRemaining() + delta);
        return remaining;
    }

    @Override
    public synchronized void reset() throws SQLException {
        remaining = 0L;
        // Written through at once, unlike consume, so the ended quota reaches the database without
        // waiting for the next flush.
        flush();
    }

    /** Only a value that was read or set is written back. */
    @Override
    public synchronized void flush() throws SQLException {
        // Skipped while nothing is loaded, so an untouched tracker never overwrites the table.
        if (remaining != null) {
            quotaDao.open();
            quotaDao.setRemainingQuota(remaining);
        }
    }

    @Override
    public String toString() {
        return "ServerQuotaTracker{remaining=" + remaining + "}";
    }
}
