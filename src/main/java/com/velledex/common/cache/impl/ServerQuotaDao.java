/*
 * Reads and overwrites the remaining server quota stored in the server_quota_tracking table. Each
 * call opens the database through the base class first. The read and the update each run while
 * holding quotaLock, which serializes them among threads using this instance. The write updates
 * existing rows only and never inserts one. getRemainingQuota reports 0 when no row is present.
 */
package com.velledex.common.cache.impl;

import com.velledex.common.cache3.ConsistencyDao;
import com.velledex.common.db.query.BindValues;
import com.velledex.common.db.query.CursorMapper;
import com.velledex.common.db.query.DatabaseProvider;
import com.velledex.common.db.query.QueryBuilder;
import com.velledex.common.db.query.RowCursor;
import com.velledex.core.logging.LoggerFactory2;

import java.sql.SQLException;

import org.slf4j.Logger;

public class ServerQuotaDao extends BaseDao implements ConsistencyDao {

    private static final Logger logger = LoggerFactory2.INSTANCE.getLogger(ServerQuotaDao.class.getSimpleName());

    /**
     * Constructor.
     * @param databaseProvider Database.
     */
    public ServerQuotaDao(final DatabaseProvider databaseProvider) {
        super(databaseProvider);
    }

    /**
     * Lock per instance: it orders quota reads and writes made through this object, but not
     * through other ServerQuotaDao instances.
     */
    private final Object quotaLock = new Object();

    /**
     * {@inheritDoc}
     */
    @Override
    public long getRemainingQuota() throws SQLException {
        super.open();
        logger.debug("Getting remaining server quota");

        // Neither a WHERE clause nor a LIMIT clause is given, so the query reads the
        // quota_remaining column of the table's rows without filtering them.
        final String sql = QueryBuilder.buildSelect("server_quota_tracking",
                new String[] { "quota_remaining" },  /* columns[] */
                null, /* WHERE clause */
                null, /* GROUP BY clause */
                null, /* HAVING clause */
                null, /* ORDER BY clause */
                null /* LIMIT clause */);

        Long remaining;
        synchronized (quotaLock) {
            remaining = database.queryObject(sql, new String[] { }, new CursorMapper() {
                @Override
                public Object map(RowCursor c) throws SQLException {
                    return c.getLong("quota_remaining");
                }
            }, false);
        }
        // A missing row is reported as 0 remaining, so callers cannot tell an empty table from an
        // exhausted quota.
        if (remaining == null) {
            remaining = 0L;
        }

        logger.debug("Remaining server quota: {}", remaining);
        return remaining;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setRemainingQuota(long remaining) throws SQLException {
        super.open();
        logger.debug("Setting server quota: {}", remaining);

        final BindValues values = new BindValues();
        values.put("quota_remaining", remaining);
        final int rows;
        synchronized (quotaLock) {
            // With no WHERE clause, every row in the table gets the new value.
            rows = database.update("server_quota_tracking",
                    values,
                    null,   /* WHERE clause */
                    null    /* WHERE parameter values */);
        }
        // A zero row count means the table is empty. That is only logged; no row is inserted, so
        // the value is lost and later reads return 0.
        if (rows == 0){
            logger.error("Server quota table missing row");
        } else {
            logger.debug("Updated server quota: {}", remaining);
        }
    }
}
