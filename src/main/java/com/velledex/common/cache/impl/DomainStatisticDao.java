package com.velledex.common.cache.impl;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.cache3.MessageStore;
import com.velledex.common.cachestats.CacheUsageRecord;
import com.velledex.common.db.query.BindValues;
import com.velledex.common.db.query.CursorMapper;
import com.velledex.common.db.query.DatabaseProvider;
import com.velledex.common.db.query.QueryBuilder;
import com.velledex.common.db.query.RowCursor;

import java.sql.SQLException;
import java.util.List;

/**
 * DAO of the daily_domain_statistic table: bytes served from the cache per domain and time.
 */
public class DomainStatisticDao extends BaseDao implements MessageStore {

    private static final String TABLE = "daily_domain_statistic";
    private static final String[] COLUMNS = {"domain", "bytes_from_cache", "timestamp", "connection_type"};

    public DomainStatisticDao(final DatabaseProvider databaseProvider) {
        super(databaseProvider);
    }

    /**
     * Rows with from <= timestamp < to, newest first.
     */
    @Override
    public List<CacheUsageRecord> getDomainStatistics(final long from, final long to) throws SQLException {
        // Both bounds are bound as strings. The range is half-open, so adjacent windows never
        // count the same row twice.
        return select("timestamp>=? AND timestamp<?", new String[]{String.valueOf(from), String.valueOf(to)}, null);
    }

    @Override
    public List<CacheUsageRecord> getDomainStatistics(final long from, final long to, final int limit) throws SQLException {
        // The limit goes into the SQL as text. Because the order is timestamp DESC, it keeps the
        // newest rows of the range.
        return select("timestamp>=? AND timestamp<?", new String[]{String.valueOf(from), String.valueOf(to)},
                String.valueOf(limit));
    }

    @Override
    public List<CacheUsageRecord> getAllDomainStatistics() throws SQLException {
        // No condition and no arguments, so every row is returned, newest first.
        return select(null, null, null);
    }

    @Override
    public void deleteAllDomainStatistics() throws SQLException {
        open();
        // A null condition deletes every row of the table.
        database.delete(TABLE, null, null);
    }

    @Override
    public void deleteDomainStatistic(final String domain) throws SQLException {
        open();
        database.delete(TABLE, "domain=?", new String[]{domain});
    }

    @Override
    public void insertDomainStatistic(final String domain, final long time, final long bytes,
                                      final ConnectionType connectionType) throws SQLException {
        open();
        final BindValues values = new BindValues();
        values.put("domain", domain);
        values.put("timestamp", time);
        values.put("bytes_from_cache", bytes);
        // With a null connection type the column is left out of the insert, and select reads such
        // a row back with connectionType left unset.
        if (connectionType != null) {
            // Stored as the enum ordinal. Reordering or inserting ConnectionType constants changes
            // what rows already stored mean.
            values.put("connection_type", connectionType.ordinal());
        }
        database.insert(TABLE, values);
    }

    private List<CacheUsageRecord> select(final String where, final String[] args, final String limit) throws SQLException {
        open();
        // Only the ORDER BY is fixed. GROUP BY and HAVING are never used here.
        final String sql = QueryBuilder.buildSelect(TABLE, COLUMNS, where, null, null, "timestamp DESC", limit);
        return database.queryList(sql, args, new CursorMapper<CacheUsageRecord>() {
            @Override
            public CacheUsageRecord map(final RowCursor cursor) throws SQLException {
                final CacheUsageRecord record = new CacheUsageRecord();
                record.cacheKey = cursor.getString("domain");
                record.bytesFromCache = cursor.getLong("bytes_from_cache");
                record.timestamp = cursor.getLong("timestamp");
                if (!cursor.isNull("connection_type")) {
                    // Turns the stored ordinal back into a constant. An ordinal outside values()
                    // throws ArrayIndexOutOfBoundsException.
                    record.connectionType = ConnectionType.values()[cursor.getInt("connection_type")];
                }
                return record;
            }
        });
    }
}
