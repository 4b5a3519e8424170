/*
 * Stores and reads traffic rows in the monthly_statistics table, one row per referer domain and
 * stat source per create date, using the database from BaseDao. insert binds every field and
 * returns a new record carrying the generated row id, and updateStatistic rewrites the counters of
 * an existing row by its _id. Every read passes through the private query method, which builds a
 * SELECT and maps rows with StatisticsRowMapper. The mapper fills only the columns a result
 * actually has, so the sum methods can select aggregate columns alone and add up the partial
 * records. isExpired uses the Clock and a LastUpdateStore to signal a weekly refresh, and it
 * resets the stored time whenever it returns true.
 */
package com.velledex.common.cache.impl;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.cache3.TrafficDao;
import com.velledex.common.db.query.BindValues;
import com.velledex.common.db.query.CursorMapper;
import com.velledex.common.db.query.DatabaseProvider;
import com.velledex.common.db.query.QueryBuilder;
import com.velledex.common.db.query.RowCursor;
import com.velledex.common.cachestats.CacheRecordComparator;
import com.velledex.common.cachestats.CacheUsageView;
import com.velledex.common.db.schema.ColumnDefinition;
import com.velledex.common.database.schema.MonthlyStatisticsTable;
import com.velledex.core.Clock;
import com.velledex.core.logging.LoggerFactory2;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Data access for the monthly_statistics table. Reads go through query() with bound parameters,
 * while updateStatement and deleteStatement return SQL text for the caller to run, for example
 * through execSql().
 */
public class MonthlyStatisticsStore
extends BaseDao
implements TrafficDao {

    private static final Logger log =
    LoggerFactory2.INSTANCE.getLogger(MonthlyStatisticsStore.class.getName());
    /**
     * Select list for findBetween: counters are summed per referer_domain and stat_source group
     * and aliased back to their column names, so StatisticsRowMapper fills the same setters as for
     * raw rows. create_date, video_throttle_rate and protection_level are listed without an
     * aggregate, so each group reports one row's value for them rather than a total.
     */
    private static final String[] summaryColumns = new String[] {"referer_domain",
            "stat_source",
            "create_date",
    "sum(bytes_from_cache_total) as bytes_from_cache_total",
    "sum(bytes_total) as bytes_total",
    "sum(cached_request_time) as cached_request_time",
    "sum(non_cached_request_time) as non_cached_request_time",
    "sum(original_content_length_from_network) as original_content_length_from_network",
    "sum(compressed_content_length_from_network) as compressed_content_length_from_network",
    "sum(requests_throttled) as requests_throttled",
    "sum(video_savings) as video_savings",
    "video_throttle_rate",
    "protection_level",
    "sum(bytes_in_encrypted) as bytes_in_encrypted",
    "sum(bytes_out_encrypted) as bytes_out_encrypted",
    "sum(bytes_in_non_encrypted) as bytes_in_non_encrypted",
    "sum(bytes_out_non_encrypted) as bytes_out_non_encrypted"
    };

    private static final String[] keyColumns = new String[] {"referer_domain",
        "stat_source"
    };

    /**
     * Supplies the current time for isExpired; it is compared with the time kept in
     * lastUpdateStore, which the same method reads and overwrites.
     */
    private final Clock clock;
    private final LastUpdateStore lastUpdateStore;

    /**
     * Names of the first 27 table columns, selected by the find methods that return full rows.
     */
    private final String[] columns;

    /**
     * MonthlyStatisticsTable.getColumns() must return at least 27 definitions, or the copy loop
     * throws ArrayIndexOutOfBoundsException; createTable relies on the same count of 27.
     */
    public MonthlyStatisticsStore(final Clock clock,
            final DatabaseProvider databaseProvider,
            final LastUpdateStore lastUpdateStore) {
        super(databaseProvider);
        this.clock = clock;
        this.lastUpdateStore = lastUpdateStore;

        List<String> columnsList = new LinkedList<String>();
        ColumnDefinition[] columns = MonthlyStatisticsTable.getColumns();
        // Copies only the column names, so the select list follows the table definition order.
        for (int i = 0; i < 27; i++) {
            columnsList.add(columns[i].name);
        }
        this.columns = columnsList.toArray(new String[0]);
    }

    /**
     * Joins the first 27 column definitions into one CREATE TABLE statement. Because of IF NOT
     * EXISTS, an existing table keeps its current columns and rows, and the warning is logged
     * either way.
     */
    @Override
    public final void createTable() throws SQLException {
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
        sb.append("monthly_statistics");
        sb.append("(");

        final ColumnDefinition[] columns = MonthlyStatisticsTable.getColumns();

        for (int i = 0; i < 27; i++) {
            sb.append(columns[i].toString());
            // Index 26 is the last of the 27 columns, so skipping the comma there leaves no
            // trailing comma before the closing parenthesis.
            if (i != 26) {
                sb.append(",");
            }
        }
        sb.append(");");

        log.warn("Recreating table monthly_statistics");
        database.execSql(sb.toString());
    }

    @Override
    public final long sumRequestsTotal(final long fromDate,
            final long toDate) throws SQLException {
        // Sums requests_total over the date range. The result is unboxed below, so a null from
        // rawQuery would throw a NullPointerException.
        Long result = database.rawQuery(
                UserStatisticsDao.buildSumQuery("monthly_statistics",
                        "requests_total",
                        "create_date", "protection_level",
                        fromDate, toDate),
                        new LongColumnReader("scanned"));
        return result.longValue();
    }

    /**
     * Sums bytes_total over rows with create_date in [fromDate, toDate], both ends included, whose
     * active_network equals WIFI's ordinal and whose connection_type equals CELLULAR's ordinal;
     * both enums are matched by ordinal, the form insert stores them in.
     */
    @Override
    public final long sumWifiBytes(final long fromDate, final long toDate) throws
    SQLException {
        List<CacheUsageView> result = query(new String[] { "sum(bytes_total) as bytes_total" },
                "create_date>=? AND create_date<=? AND active_network=? AND connection_type=?",
                        new String[] { String.valueOf(fromDate),
                        String.valueOf(toDate),
                        String.valueOf(ConnectionType.WIFI.ordinal()),
                        String.valueOf(ConnectionType.CELLULAR.ordinal())
                }, null, null);

        long result2 = 0;
        // With an aggregate and no group-by the list normally holds one row; when it is empty the
        // loop adds nothing and 0 is returned.
        for (CacheUsageView r : result) {
            result2 += r.getBytesTotal();
        }

        return result2;
    }

    /**
     * Returns true when at least one week has passed since the stored update time, and records the
     * current time as the new update time in that same call. Calling twice in a row therefore
     * gives true and then false, so a caller that sees true must do the refresh itself.
     */
    @Override
    public final boolean isExpired() {

        long lastUpdate = lastUpdateStore.getLastUpdateTime();
        boolean refreshRequired = false;
        // 24 * 7 * 60 * 60 * 1000 = 604,800,000 milliseconds. With a stored time of 0 and now at
        // 604,800,000, the difference equals ONE_WEEK and counts as expired.
        final long ONE_WEEK = 24 * 7 * 60 * 60 * 1000L;
        if ((clock.now() - lastUpdate) >= ONE_WEEK) {
            // The clock is read a second time here, so the stored value can be slightly later than
            // the time used in the comparison above.
            lastUpdateStore.setLastUpdateTime(clock.now());
            refreshRequired = true;
        }

        return refreshRequired;
    }

    /**
     * Builds an UPDATE for the row whose _id equals usage.getRowId(), with the values written
     * straight into the SQL text. String values pass through escapeSql and are quoted, while
     * numbers are appended bare. A null connection type is appended as the text null, which SQL
     * reads as NULL. create_date, active_network and doubletap_winners are not in the SET list, so
     * those columns keep their stored values. The text is only returned; nothing is written until
     * the caller runs it, for example through execSql.
     */
    @Override
    public final String updateStatement(final CacheUsageView usage) {
        StringBuilder sb = new StringBuilder("");
        sb.append("update ").append("monthly_statistics").append(" set ")
        .append("referer_domain")
        .append("='")
        .append(escapeSql(usage.getLookupKey()))
        .append("',")
        .append("stat_source")
        .append("='")
        .append(escapeSql(usage.getSsid()))
        .append("',")
        .append("connection_type")
        .append("=")
        .append(usage.getConnectionType() == null ? null : Long.valueOf(usage.getConnectionType().ordinal()))
        .append(",")
        .append("optimization_level")
        .append("='")
        .append(usage.getOptimizationLevel())
        .append("',")
        .append("server_region_host")
        .append("='")
        .append(escapeSql(usage.getServerRegionHost()))
        .append("',")
        .append("server_region_port")
        .append("='")
        .append(usage.getServerRegionPort())
        .append("',")
        .append("bytes_from_cache_total").append("=")
        .append(usage.getBytesFromCacheTotal()).append(",")
        .append("bytes_total").append("=")
        .append(usage.getBytesTotal()).append(",")
        .append("cached_request_time").append("=")
        .append(usage.getCachedRequestTime()).append(",")
        .append("non_cached_request_time").append("=")
        .append(usage.getNonCachedRequestTime()).append(",")
        .append("original_content_length_from_network").append("=")
        .append(usage.getOriginalContentLengthFromNetwork()).append(",")
        .append("compressed_content_length_from_network").append("=")
        .append(usage.getCompressedContentLengthFromNetwork()).append(",")
        .append("bytes_in_encrypted").append("=")
        .append(usage.getBytesInEncrypted()).append(",")
        .append("bytes_out_encrypted").append("=")
        .append(usage.getBytesOutEncrypted()).append(",")
        .append("bytes_in_non_encrypted").append("=")
        .append(usage.getBytesInNonEncrypted()).append(",")
        .append("bytes_out_non_encrypted").append("=")
        .append(usage.getBytesOutNonEncrypted()).append(",")
        .append("requests_throttled").append("=")
        .append(usage.getRequestsThrottled()).append(",")
        .append("video_savings").append("=")
        .append(usage.getVideoSavings()).append(",")
        .append("video_throttle_rate").append("=")
        .append(usage.getVideoThrottleRate()).append(",")
        .append("protection_level").append("=")
        .append(usage.getProtectionLevel()).append(",")
        .append("requests_total").append("=")
        .append(usage.getRequestsTotal()).append(",")
        .append("secured_wifi_session_count").append("=")
        .append(usage.getSecuredWifiSessionCount()).append(",")
        .append("unsecured_wifi_session_count").append("=")
        .append(usage.getUnsecuredWifiSessionCount())

        .append(" where ").append("_id").append("=").append(usage.getRowId());
        return sb.toString();
    }

    // Doubles single quotes so a value cannot end the quoted SQL literal.
    private static String escapeSql(final String value) {
        // For example, it's becomes it''s. A null value goes through String.valueOf and becomes
        // the four-letter text null, which is then quoted as a string value rather than written as
        // SQL NULL.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Full rows for one stat source with create_date in [startDate, endDate), start included and
     * end excluded, oldest first. Dates are bound as their decimal string forms.
     */
    @Override
    public final List<CacheUsageView> findByStatSourceBetween(final String statSource, final long startDate,
            final long endDate) throws SQLException {
        return query(columns, "stat_source=? AND create_date>=? AND create_date <?",
                new String[] { statSource, String.valueOf(startDate),
                String.valueOf(endDate) }, null, "create_date ASC");
    }

    /**
     * Same half-open range as findByStatSourceBetween, narrowed further to one referer domain.
     */
    @Override
    public final List<CacheUsageView> findByRefererAndSourceBetween(final String refererDomain,
            final String statSource,
            final long startDate, final long endDate) throws SQLException {
        return query(columns, "referer_domain=? AND stat_source=? AND create_date>=? AND create_date <?",
                new String[] { refererDomain, statSource, String.valueOf(startDate), String.valueOf(endDate) },
                null, "create_date ASC");
    }

    /**
     * rowId is a long, so it is appended unquoted; like updateStatement, this only returns the
     * text.
     */
    @Override
    public final String deleteStatement(final long rowId) {
        return "delete from monthly_statistics where _id=" + rowId;
    }

    /**
     * Writes one row from all of usage's fields with bound values, then builds the result from the
     * same getters plus the id the database returns. The caller receives a new
     * CacheRecordComparator and not the object it passed in.
     */
    @Override
    public final CacheUsageView insert(final CacheUsageView usage) throws SQLException {
        final BindValues bindValues = new BindValues();

        bindValues.put("stat_source",
                usage.getSsid());
        bindValues
        .put("referer_domain",
                usage.getLookupKey());
        // ConnectionType is stored by ordinal and read back in StatisticsRowMapper by indexing
        // values(), so reordering or inserting enum constants changes the meaning of rows already
        // stored.
        bindValues
        .put("connection_type",
                usage.getConnectionType() == null ? null : Long.valueOf(usage.getConnectionType().ordinal()));
        bindValues.put("optimization_level",
                usage.getOptimizationLevel());
        bindValues.put("server_region_host",
                usage.getServerRegionHost());
        bindValues.put("server_region_port",
                usage.getServerRegionPort());
        bindValues.put("bytes_from_cache_total",
                usage.getBytesFromCacheTotal());
        bindValues.put("bytes_total",
                usage.getBytesTotal());
        bindValues.put("cached_request_time",
                usage.getCachedRequestTime());
        bindValues.put("non_cached_request_time",
                usage.getNonCachedRequestTime());
        bindValues.put("create_date",
                usage.getCreateDate());

        bindValues.put("original_content_length_from_network",
                usage.getOriginalContentLengthFromNetwork());
        bindValues.put("compressed_content_length_from_network",
                usage.getCompressedContentLengthFromNetwork());
        bindValues.put("bytes_in_encrypted",
                usage.getBytesInEncrypted());
        bindValues.put("bytes_out_encrypted",
                usage.getBytesOutEncrypted());
        bindValues.put("bytes_in_non_encrypted",
                usage.getBytesInNonEncrypted());
        bindValues.put("bytes_out_non_encrypted",
                usage.getBytesOutNonEncrypted());

        bindValues.put("requests_throttled",
                usage.getRequestsThrottled());
        bindValues.put("video_savings",
                usage.getVideoSavings());
        bindValues.put("video_throttle_rate",
                usage.getVideoThrottleRate());
        bindValues.put("protection_level",
                usage.getProtectionLevel());
        bindValues.put("requests_total",
                usage.getRequestsTotal());
        bindValues.put("secured_wifi_session_count",
                usage.getSecuredWifiSessionCount());
        bindValues.put("unsecured_wifi_session_count",
                usage.getUnsecuredWifiSessionCount());
        // active_network is stored by ordinal like connection_type, with null kept as NULL.
        bindValues.put("active_network",
                usage.getActiveNetwork() != null ? Long.valueOf(usage.getActiveNetwork().ordinal()) : null);
        bindValues.put("doubletap_winners",
                usage.getDoubletapWinners());

        // This id becomes the returned record's row id, which updateStatistic and updateStatement
        // later use to address the row.
        final long id = database.insert("monthly_statistics", bindValues);

        CacheRecordComparator cachedRecord = new CacheRecordComparator();

        cachedRecord.setBytesFromCacheTotal(usage.getBytesFromCacheTotal());
        cachedRecord.setBytesTotal(usage.getBytesTotal());
        cachedRecord.setCachedRequestTime(usage.getCachedRequestTime());
        cachedRecord.setNonCachedRequestTime(usage.getNonCachedRequestTime());
        cachedRecord.setCreateDate(usage.getCreateDate());
        cachedRecord.setLookupKey(usage.getLookupKey());
        cachedRecord.setSsid(usage.getSsid());
        cachedRecord.setConnectionType(usage.getConnectionType());
        cachedRecord.setRowId(id);
        cachedRecord.setOriginalContentLengthFromNetwork(usage.getOriginalContentLengthFromNetwork());
        cachedRecord.setCompressedContentLengthFromNetwork(usage.getCompressedContentLengthFromNetwork());
        cachedRecord.setBytesInEncrypted(usage.getBytesInEncrypted());
        cachedRecord.setBytesOutEncrypted(usage.getBytesOutEncrypted());
        cachedRecord.setBytesInNonEncrypted(usage.getBytesInNonEncrypted());
        cachedRecord.setBytesOutNonEncrypted(usage.getBytesOutNonEncrypted());
        cachedRecord.setOptimizationLevel(usage.getOptimizationLevel());
        cachedRecord.setServerRegionHost(usage.getServerRegionHost());
        cachedRecord.setServerRegionPort(usage.getServerRegionPort());
        cachedRecord.setRequestsThrottled(usage.getRequestsThrottled());
        cachedRecord.setVideoSavings(usage.getVideoSavings());
        cachedRecord.setProtectionLevel(usage.getProtectionLevel());
        cachedRecord.setRequestsTotal(usage.getRequestsTotal());
        cachedRecord.setSecuredWifiSessionCount(usage.getSecuredWifiSessionCount());
        cachedRecord.setUnsecuredWifiSessionCount(usage.getUnsecuredWifiSessionCount());
        cachedRecord.setActiveNetwork(usage.getActiveNetwork());
        cachedRecord.setDoubletapWinners(usage.getDoubletapWinners());

        return cachedRecord;
    }


    /**
     * Shared read path: builds a SELECT on monthly_statistics from the given columns, where
     * clause, group-by and order-by, runs it with the bind values and maps each row through a new
     * StatisticsRowMapper. where, bindValues, groupBy and orderBy may each be null, as findAll
     * passes them.
     */
    private List<CacheUsageView> query(final String[] columns1,
            final String where,
            final String[] bindValues,
            final String groupBy,
            final String orderBy) throws SQLException {
        final StatisticsRowMapper rowMapper = new StatisticsRowMapper();
        String query = QueryBuilder.buildSelect("monthly_statistics",
                columns1,
                where,
                groupBy,
                null,
                orderBy,
                BlacklistColumns.DEFAULT);

        return database.queryList(query, bindValues, rowMapper);
    }

    /**
     * Turns one cursor row into a CacheRecordComparator. Each setter runs only when
     * cursor.getBoolean on that column name returns true, so rows from narrow selects, such as the
     * sums or the DISTINCT queries, produce records with just those fields set.
     */
    public final static class StatisticsRowMapper implements CursorMapper {

        @Override
        public final Object map(final RowCursor cursor) throws SQLException {
            CacheRecordComparator cachedRecord = new CacheRecordComparator();

            if (cursor.getBoolean("_id")) {
                cachedRecord.setRowId(cursor.getLong("_id"));
            }
            if (cursor.getBoolean("stat_source")) {
                cachedRecord.setSsid(cursor.getString("stat_source"));
            }
            if (cursor.getBoolean("connection_type")
                    && !cursor.isNull("connection_type")) {
                // The stored long is cast to int and used as an index into
                // ConnectionType.values(), so it must be a valid ordinal; NULL is skipped by the
                // isNull check above.
                cachedRecord.setConnectionType(ConnectionType.values()[(int)cursor.getLong("connection_type")]);
            }
            if (cursor.getBoolean("optimization_level")) {
                cachedRecord.setOptimizationLevel(cursor.getInt("optimization_level"));
            }
            if (cursor.getBoolean("server_region_host")) {
                cachedRecord.setServerRegionHost(cursor.getString("server_region_host"));
            }
            if (cursor.getBoolean("server_region_port")) {
                cachedRecord.setServerRegionPort(cursor.getInt("server_region_port"));
            }

            if (cursor.getBoolean("referer_domain")) {
                cachedRecord.setLookupKey(cursor.getString("referer_domain"));
            }
            if (cursor.getBoolean("bytes_from_cache_total")) {
                cachedRecord.setBytesFromCacheTotal(cursor.getLong("bytes_from_cache_total"));
            }
            if (cursor.getBoolean("bytes_total")) {
                cachedRecord.setBytesTotal(cursor.getLong("bytes_total"));
            }
            if (cursor.getBoolean("cached_request_time")) {
                cachedRecord.setCachedRequestTime(cursor.getLong("cached_request_time"));
            }
            if (cursor.getBoolean("non_cached_request_time")) {
                cachedRecord.setNonCachedRequestTime(cursor.getLong("non_cached_request_time"));
            }
            if (cursor.getBoolean("connection_type")
                    && !cursor.isNull("connection_type")) {
                cachedRecord.setConnectionType(ConnectionType.values()[(int)cursor.getLong("connection_type")]);
            }
            if (cursor.getBoolean("create_date")) {
                cachedRecord.setCreateDate(cursor.getLong("create_date"));
            }
            if (cursor.getBoolean("original_content_length_from_network")) {
                cachedRecord.setOriginalContentLengthFromNetwork(cursor.getLong(
                        "original_content_length_from_network"));
            }
            if (cursor.getBoolean("compressed_content_length_from_network")) {
                cachedRecord.setCompressedContentLengthFromNetwork(cursor.getLong(
                        "compressed_content_length_from_network"));
            }

            if (cursor.getBoolean("bytes_in_encrypted")) {
                cachedRecord.setBytesInEncrypted(cursor.getLong("bytes_in_encrypted"));
            }
            if (cursor.getBoolean("bytes_out_encrypted")) {
                cachedRecord.setBytesOutEncrypted(cursor.getLong("bytes_out_encrypted"));
            }
            if (cursor.getBoolean("bytes_in_non_encrypted")) {
                cachedRecord.setBytesInNonEncrypted(cursor.getLong("bytes_in_non_encrypted"));
            }
            if (cursor.getBoolean("bytes_out_non_encrypted")) {
                cachedRecord.setBytesOutNonEncrypted(cursor.getLong("bytes_out_non_encrypted"));
            }

            if (cursor.getBoolean("requests_throttled")) {
                cachedRecord.setRequestsThrottled(cursor.getInt("requests_throttled"));
            }
            if (cursor.getBoolean("video_savings")) {
                cachedRecord.setVideoSavings(cursor.getLong("video_savings"));
            }

            if (cursor.getBoolean("video_throttle_rate")) {
                cachedRecord.setVideoThrottleRate(cursor.getInt("video_throttle_rate"));
            }

            if (cursor.getBoolean("protection_level")) {
                cachedRecord.setProtectionLevel(cursor.getInt("protection_level"));
            }
            if (cursor.getBoolean("requests_total")) {
                cachedRecord.setRequestsTotal(cursor.getLong("requests_total"));
            }
            if (cursor.getBoolean("secured_wifi_session_count")) {
                cachedRecord.setSecuredWifiSessionCount(cursor.getLong("secured_wifi_session_count"));
            }
            if (cursor.getBoolean("unsecured_wifi_session_count")) {
                cachedRecord.setUnsecuredWifiSessionCount(cursor.getLong("unsecured_wifi_session_count"));
            }
            return cachedRecord;
        }
    }

    /**
     * Despite the parameter name, returns every full row with create_date from 0 up to but
     * excluding t, oldest first; for example, t = 100 returns rows dated 0 to 99.
     */
    @Override
    public final List<CacheUsageView> findAllSince(final long t) throws SQLException {
        return query(
                columns,
                "create_date>=? AND create_date<?",
                        new String[] { "0", String.valueOf(t) }, null, "create_date ASC");
    }

    /**
     * Every full row with no filter, largest bytes_from_cache_total first.
     */
    @Override
    public final List<CacheUsageView> findAll() throws SQLException {
        return query(columns, null, null, null, "bytes_from_cache_total DESC");
    }

    /**
     * create_date must equal day exactly, so a day value only matches rows stored with that same
     * timestamp.
     */
    @Override
    public final List<CacheUsageView> findByRefererAndDate(final String refererDomain,
            final long day) throws SQLException {
        return query(columns, "referer_domain=? AND create_date=?",
                new String[] { refererDomain, String.valueOf(day) }, null, null);
    }

    /**
     * Groups rows with create_date in (fromDate, toDate], start excluded and end included, by
     * referer_domain and stat_source, yielding one summed record per pair. The ordering uses the
     * bytes_from_cache_total alias, so groups come out by their summed cache bytes, largest first.
     */
    @Override
    public final List<CacheUsageView> findBetween(final long fromDate,
            final long toDate) throws SQLException {
        return query(summaryColumns,
                "create_date>? AND create_date<=?", new String[] { String.valueOf(fromDate),
                String.valueOf(toDate) }, "referer_domain,stat_source", "bytes_from_cache_total DESC");
    }

    /**
     * UNION merges stat_source values from both user_statistics and monthly_statistics and drops
     * duplicates, so each source appears once; the returned records carry only the stat source.
     */
    public final List<CacheUsageView> findDistinctStatSources() throws SQLException {
        String query = "";
        query += "SELECT DISTINCT stat_source FROM user_statistics";
        query += " UNION ";
        query += "SELECT DISTINCT stat_source FROM monthly_statistics";
        final StatisticsRowMapper rowMapper = new StatisticsRowMapper();
        return database.queryList(query, null, rowMapper);
    }

    /**
     * Same as findDistinctStatSources but over referer_domain and stat_source pairs, so a pair
     * present in both tables appears once.
     */
    public final List<CacheUsageView> findDistinctRefererAndStatSource() throws SQLException {
        String query = "";
        query += "SELECT DISTINCT referer_domain, stat_source FROM user_statistics";
        query += " UNION ";
        query += "SELECT DISTINCT referer_domain, stat_source FROM monthly_statistics";
        final StatisticsRowMapper rowMapper = new StatisticsRowMapper();
        return database.queryList(query, null, rowMapper);
    }

    /**
     * A null where clause deletes every row; the count that database.delete returns is only
     * logged.
     */
    @Override
    public final void deleteAll() throws SQLException {
        final int deleted = database.delete("monthly_statistics", (String)null, null);
        log.info("Deleted " + deleted + " rows from monthly_statistics");
    }

    /**
     * Returns true whenever database.execSql returns without throwing; failures reach the caller
     * as SQLException instead of false.
     */
    @Override
    public final boolean execSql(final String query) throws SQLException {
        database.execSql(query);
        return true;
    }

    /**
     * Rewrites the counters and keys of the row whose _id matches rec's row id, with bound values,
     * and passes back database.update's result. connection_type, create_date, optimization_level,
     * the server region columns and active_network are not bound, so they keep their stored
     * values.
     */
    @Override
    public final int updateStatistic(final CacheUsageView rec) throws SQLException {
        // Any CacheUsageView that is not a CacheRecordComparator makes this cast throw
        // ClassCastException; records from insert and from the find methods are of this type.
        CacheRecordComparator cachedRecord = (CacheRecordComparator)rec;
        final BindValues bindValues = new BindValues();
        bindValues.put("stat_source", cachedRecord.getSsid());
        bindValues.put("referer_domain", cachedRecord.getLookupKey());
        bindValues.put("bytes_from_cache_total", cachedRecord.getBytesFromCacheTotal());
        bindValues.put("bytes_total", cachedRecord.getBytesTotal());
        bindValues.put("cached_request_time", cachedRecord.getCachedRequestTime());
        bindValues.put("non_cached_request_time", cachedRecord.getNonCachedRequestTime());

        bindValues.put("original_content_length_from_network",
                cachedRecord.getOriginalContentLengthFromNetwork());
        bindValues.put("compressed_content_length_from_network",
                cachedRecord.getCompressedContentLengthFromNetwork());
        bindValues.put("bytes_in_encrypted",
                cachedRecord.getBytesInEncrypted());
        bindValues.put("bytes_out_encrypted",
                cachedRecord.getBytesOutEncrypted());
        bindValues.put("bytes_in_non_encrypted",
                cachedRecord.getBytesInNonEncrypted());
        bindValues.put("bytes_out_non_encrypted",
                cachedRecord.getBytesOutNonEncrypted());
        bindValues.put("requests_throttled",
                cachedRecord.getRequestsThrottled());
        bindValues.put("video_savings", cachedRecord.getVideoSavings());

        bindValues.put("video_throttle_rate",
                cachedRecord.getVideoThrottleRate());
        bindValues.put("protection_level",
                cachedRecord.getProtectionLevel());
        bindValues.put("requests_total",
                cachedRecord.getRequestsTotal());
        bindValues.put("secured_wifi_session_count",
                cachedRecord.getSecuredWifiSessionCount());
        bindValues.put("unsecured_wifi_session_count",
                cachedRecord.getUnsecuredWifiSessionCount());
        bindValues.put("doubletap_winners",
                cachedRecord.getDoubletapWinners());
        return database.update("monthly_statistics", bindValues, "_id=?",
                new String[] { String.valueOf(cachedRecord.getRowId()) });
    }

    /**
     * Adds encrypted bytes in and out over create_date in [fromDate, toDate], both ends included.
     * For a summed row of 300 in and 200 out, the result is 500.
     */
    @Override
    public final long sumEncryptedBytes(final long fromDate, final long toDate) throws
    SQLException {
        List<CacheUsageView> result = query(new String[] {
            "sum(bytes_in_encrypted) as bytes_in_encrypted",
            "sum(bytes_out_encrypted) as bytes_out_encrypted"},
            "create_date>=? AND create_date<=?",
                    new String[] { String.valueOf(fromDate),
                    String.valueOf(toDate)
            }, null, null);

        long result2 = 0;
        for (CacheUsageView r : result) {
            result2 += r.getBytesInEncrypted() + r.getBytesOutEncrypted();
        }

        return result2;
    }

    /**
     * Sum of bytes_total over create_date in [fromDate, toDate], both ends included; 0 when no row
     * is returned.
     */
    @Override
    public final long sumTotalBytes(final long fromDate, final long toDate)
    throws SQLException {
        List<CacheUsageView> result = query(new String[] {
            "sum(bytes_total) as bytes_total"},
            "create_date>=? AND create_date<=?",
                    new String[] {
                    String.valueOf(fromDate),
                    String.valueOf(toDate)
            },
            null,
            null);

        long result2 = 0;
        for (CacheUsageView r : result) {
            result2 += r.getBytesTotal();
        }

        return result2;
    }

    /**
     * Adds non-encrypted bytes in and out over the same inclusive range used by sumEncryptedBytes.
     */
    @Override
    public final long sumNonEncryptedBytes(final long fromDate, final long toDate) throws
    SQLException {
        List<CacheUsageView> result = query(new String[] {
            "sum(bytes_in_non_encrypted) as bytes_in_non_encrypted",
            "sum(bytes_out_non_encrypted) as bytes_out_non_encrypted"},
            "create_date>=? AND create_date<=?",
                    new String[] {
                    String.valueOf(fromDate),
                    String.valueOf(toDate)
            },
            null,
            null);

        long result2 = 0;
        for (CacheUsageView r : result) {
            result2 += r.getBytesInNonEncrypted() + r.getBytesOutNonEncrypted();
        }

        return result2;
    }

    /**
     * Always throws, so callers must not ask this store for forwarded byte totals.
     */
    @Override
    public final long sumBytesInOutServer() {
        throw new UnsupportedOperationException("Bytes In/Out Forwarded not applicable for "
                + "Monthly statistics.");
    }
}
