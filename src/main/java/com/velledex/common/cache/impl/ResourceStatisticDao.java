/*
 * Keeps per-resource request statistics in the resource_statistic table, one row per domain and
 * resource name, through the database inherited from BaseDao. Writes bind named values for insert
 * or for an update matched on domain and resource name. Reads build SQL strings and pass each
 * returned row to one of the nested CursorMapper classes, which copy columns into CacheTally or
 * CacheKeyStats objects. Rows can be removed by date cutoff, by domain, or all at once, and the
 * last two log the deleted count.
 */
package com.velledex.common.cache.impl;

import com.velledex.common.cache3.AccountDao;
import com.velledex.common.db.query.BindValues;
import com.velledex.common.db.query.CursorMapper;
import com.velledex.common.db.query.DatabaseProvider;
import com.velledex.common.db.query.QueryBuilder;
import com.velledex.common.db.query.RowCursor;
import com.velledex.common.database.schema.ResourceStatisticTable;
import com.velledex.common.cachestats.CacheKeyStats;
import com.velledex.common.cachestats.CacheTally;
import com.velledex.core.logging.LoggerFactory2;

import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;

public class ResourceStatisticDao
extends BaseDao
implements AccountDao
{
    private static final Logger LOGGER = LoggerFactory2.INSTANCE.getLogger(ResourceStatisticDao.class.getName());
    /**
     * Lists every column that ResourceStatisticMapper reads, so getStatistic selects exactly the
     * fields the mapper needs.
     */
    private static final String[] COLUMNS = new String[]
    { "_id", "domain", "resource_name", "requests", "bytes_in", "bytes_out", "last_request_date" };


    public ResourceStatisticDao(final DatabaseProvider databaseProvider)
    {
        super(databaseProvider);
    }


    @Override
    public final void insertStatistic(final String domain,
                                      final String resourceName,
                                      final int requests,
                                      final long bytesIn,
                                      final long bytesOut,
                                      final long lastRequestDate)
            throws SQLException
    {
        // Keys are column names; all six data columns are set, and _id is not bound.
        final BindValues bindValues = new BindValues();
        bindValues.put("domain", domain);
        bindValues.put("resource_name", resourceName);
        bindValues.put("requests", requests);
        bindValues.put("bytes_in", bytesIn);
        bindValues.put("bytes_out", bytesOut);
        bindValues.put("last_request_date", lastRequestDate);
        database.insert("resource_statistic", bindValues);
    }


    @Override
    public final int updateStatistic(final String domain,
                                     final String resourceName,
                                     final int requests,
                                     final long bytesIn,
                                     final long bytesOut,
                                     final long lastRequestDate)
            throws SQLException
    {
        // Only the counters and date are written; domain and resource_name identify the row and
        // stay unchanged.
        final BindValues bindValues = new BindValues();
        bindValues.put("requests", requests);
        bindValues.put("bytes_in", bytesIn);
        bindValues.put("bytes_out", bytesOut);
        bindValues.put("last_request_date", lastRequestDate);
        // Matches on the domain and resource pair, so the returned count is 0 when no row has that
        // pair.
        final String whereClause = "domain=? and resource_name=?";
        final String[] whereClauseValues = new String[]
        { domain, resourceName };
        return database.update("resource_statistic", bindValues, whereClause, whereClauseValues);
    }


    @Override
    public final CacheTally getStatistic(final String domain,
                                         final String resourceName)
            throws SQLException
    {
        final String whereClause = "domain=? and resource_name=?";
        // The two placeholders are filled in order, domain then resourceName, from the array
        // passed to queryObject below.
        final String query = QueryBuilder.buildSelect("resource_statistic",
                                                      COLUMNS,
                                                      whereClause,
                                                      QueryDefaults.GROUP_BY,
                                                      QueryDefaults.HAVING,
                                                      QueryDefaults.ORDER_BY,
                                                      QueryDefaults.LIMIT);

        return database.queryObject(query,
                                    new String[]
                                    { domain, resourceName },
                                    new ResourceStatisticMapper(),
                                    false);
    }


    @Override
    public final int deleteOlderThan(final long ageMaximumInMilliseconds)
            throws SQLException
    {
        // The argument is compared directly with last_request_date as a cutoff value, not
        // subtracted from any current time. For example, passing 1000 deletes rows dated 999 or
        // earlier and keeps a row dated 1000. The value is bound as a String.
        return database.delete("resource_statistic",
                               "last_request_date<?",
                               new String[]
                               { String.valueOf(ageMaximumInMilliseconds) });
    }


    @Override
    public final List<CacheKeyStats> getRepeatBytesByDomain()
            throws SQLException
    {
        // The inner join keeps only domains whose domain_statistic rows have requests_cachable
        // above 1. Of those domains, only resources requested more than once are kept, and their
        // bytes_in is summed per domain, with sums of 0 or less dropped. For example, a resource
        // with requests 3 and bytes_in 500 adds 500 once, not 1500.
        final String query = String.format("select domain, sum(bytes_in) as repeat_bytes from (" +
                                                   "     select" +
                                                   "         rs.domain," +
                                                   "         rs.resource_name," +
                                                   "         rs.bytes_in," +
                                                   "         rs.requests" +
                                                   "     from" +
                                                   "         resource_statistic rs join" +
                                                   "         (" +
                                                   "             select distinct domain from domain_statistic where requests_cachable > %d" +
                                                   "         ) d on rs.domain = d.domain" +
                                                   "     where" +
                                                   "         requests > 1" +
                                                   " ) group by domain having sum(bytes_in) > %d;",
                                           Integer.valueOf(1),
                                           Long.valueOf(0));
        final CursorMapper mapper = new DomainRepeatBytesMapper();
        // Selection arguments are null because the thresholds are formatted into the SQL text
        // rather than bound.
        return database.queryList(query, null, mapper);
    }


    @Override
    public final void deleteAll()
            throws SQLException
    {
        // A null where clause and null arguments match every row in the table.
        final int rowsDeleted = database.delete("resource_statistic", null, null);
        LOGGER.info("Deleted " + rowsDeleted + " rows from resource_statistic");
    }


    @Override
    public final void deleteByDomain(final String domain)
            throws SQLException
    {
        // A null domain takes a branch that binds no arguments; otherwise the domain is bound to
        // the single placeholder.
        final int rowsDeleted = domain == null
                ? database.delete("resource_statistic", "domain = null", null)
                : database.delete("resource_statistic", "domain = ?", new String[]
                { domain });
        LOGGER.info("Deleted " + rowsDeleted + " rows from resource_statistic");
    }


    @Override
    public final List<CacheTally> getAll()
            throws SQLException
    {
        // Each row is turned into a fully populated CacheTally by ResourceStatisticMapper.
        return database.queryList(ResourceStatisticTable.selectQuery,
                                  QueryDefaults.SELECTION_ARGS,
                                  new ResourceStatisticMapper());
    }


    @Override
    public final List<CacheTally> getDomainTotals()
            throws SQLException
    {
        // The sum is aliased as bytes_in so that DomainBytesMapper can read it under the same
        // column name that the per-resource rows use.
        return database.queryList("select domain, sum(bytes_in) as bytes_in from resource_statistic group by domain",
                                  QueryDefaults.SELECTION_ARGS,
                                  new DomainBytesMapper());
    }

    /**
     * Builds one CacheTally per row, copying every column in COLUMNS into the field of the same
     * meaning.
     */
    public static final class ResourceStatisticMapper
    implements CursorMapper
    {
        @Override
        public final Object map(final RowCursor row)
                throws SQLException
        {
            final CacheTally tally = new CacheTally();
            tally.id = row.getLong("_id");
            tally.domain = row.getString("domain");
            tally.resourceName = row.getString("resource_name");
            tally.requests = row.getInt("requests");
            tally.bytesIn = row.getLong("bytes_in");
            tally.bytesOut = row.getLong("bytes_out");
            tally.lastRequestDate = row.getLong("last_request_date");
            return tally;
        }
    }

    /**
     * Fills only domain and bytesIn; the other CacheTally fields keep their defaults.
     */
    public static final class DomainBytesMapper
    implements CursorMapper
    {
        @Override
        public final Object map(final RowCursor row)
                throws SQLException
        {
            final CacheTally tally = new CacheTally();
            tally.domain = row.getString("domain");
            tally.bytesIn = row.getLong("bytes_in");
            return tally;
        }
    }

    /**
     * Reads the repeat_bytes alias produced by getRepeatBytesByDomain and stores the domain as the
     * key.
     */
    public static final class DomainRepeatBytesMapper
    implements CursorMapper
    {
        @Override
        public final Object map(final RowCursor row)
                throws SQLException
        {
            final CacheKeyStats tally = new CacheKeyStats();
            tally.key = row.getString("domain");
            tally.bytes = row.getLong("repeat_bytes");
            return tally;
        }
    }
}
