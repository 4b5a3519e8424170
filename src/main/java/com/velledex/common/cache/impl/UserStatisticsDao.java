/*
 * Stores and reads traffic statistics rows, keyed by referer_domain and stat_source, in the
 * user_statistics table through the database handle inherited from BaseDao. Writes go through
 * insert and updateStatistic, or through the SQL text that deleteStatement and updateStatement
 * return for the caller to run. Reads build a SELECT in queryRows with QueryBuilder and turn each
 * row into a CacheUsageBase with StatisticRowMapper. The sum methods alias each sum(...) back to
 * the plain column name so that the same mapper can read the totals.
 */
package com.velledex.common.cache.impl;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.cache3.TrafficDao;
import com.velledex.common.cachestats.CacheUsageBase;
import com.velledex.common.cachestats.CacheUsageView;
import com.velledex.common.config.BlacklistConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.schema.UserStatisticsTable;
import com.velledex.common.db.query.BindValues;
import com.velledex.common.db.query.CursorMapper;
import com.velledex.common.db.query.DatabaseProvider;
import com.velledex.common.db.query.QueryBuilder;
import com.velledex.common.db.query.RowCursor;
import com.velledex.common.db.schema.ColumnDefinition;
import com.velledex.common.domain.DomainUtils;
import com.velledex.core.logging.LoggerFactory2;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

public class UserStatisticsDao extends BaseDao implements TrafficDao {

    private static final Logger LOGGER = LoggerFactory2.INSTANCE
	    .getLogger(UserStatisticsDao.class.getName());

    /**
     * Projection for findBetween: the byte, time, throttle and savings counters are summed and
     * aliased to their own column names, so StatisticRowMapper reads them as ordinary columns. The
     * other columns are not aggregated, so for a grouped row their values come from whatever row
     * the database picks within the group.
     */
    private static final String[] ALL_COLUMNS = { "_id",
	    "referer_domain",
	    "stat_source",
	    "create_date",
	    "optimization_level",
	    "server_region_host",
	    "server_region_port",
	    "connection_type",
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
	    "sum(bytes_out_non_encrypted) as bytes_out_non_encrypted" };

    private static final String[] GROUP_COLUMNS = {
	    "referer_domain",
	    "stat_source" };

    /**
     * Names of the first 27 columns from UserStatisticsTable.createColumns(), built once in the
     * constructor and used as the plain ungrouped projection by the find methods.
     */
    private final String[] columnNames;

    public UserStatisticsDao(DatabaseProvider databaseProvider) {
	super(databaseProvider);
	final List<String> uNames = new LinkedList<String>();
	final ColumnDefinition[] columns = UserStatisticsTable.createColumns();
	// Assumes createColumns() returns at least 27 definitions; a shorter array throws
	// ArrayIndexOutOfBoundsException here and in createTable.
	for (int i = 0; i < 27; i++) {
	    uNames.add(columns[i].name);
	}
	columnNames = uNames.toArray(new String[0]);
    }

    @Override
    public final void createTable() throws SQLException {
	// Builds the DDL from the same 27 column definitions, e.g. "CREATE TABLE IF NOT EXISTS
	// user_statistics(<def0>,<def1>,...,<def26>);". IF NOT EXISTS makes repeat calls leave an
	// existing table and its rows unchanged.
	final StringBuilder buf = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
	buf.append("user_statistics");
	buf.append("(");
	final ColumnDefinition[] columns = UserStatisticsTable.createColumns();
	for (int i = 0; i < 27; i++) {
	    buf.append(columns[i].toString());
	    // Index 26 is the last definition, so it gets no trailing comma before the closing
	    // parenthesis.
	    if (i != 26) {
		buf.append(",");
	    }
	}
	buf.append(");");
	LOGGER.warn("Recreating table if not exist " + buf.toString());
	database.execSql(buf.toString());
    }

    public static String buildSumQuery(final String table, final String column,
	    final String dateColumn, final String protectionColumn,
	    final long sinceDate, final long toDate) {
	// The dates are appended as literal numbers, which gives a half-open range [sinceDate,
	// toDate). Rows whose protection column equals the CATEGORY_NONE value are left out of the
	// sum.
	final StringBuilder whereBuilder = new StringBuilder(dateColumn)
		.append(">=").append(sinceDate).append(" and ")
		.append(dateColumn).append("<").append(toDate).append(" and ")

		// here, we use the category
		.append(protectionColumn).append(" <>")
		.append(BlacklistConfig.BlacklistCategories.CATEGORY_NONE.getValue());
	// Returns a single sum aliased as "scanned"; grouping, having, order and limit all come from
	// the BlacklistColumns constants.
	return QueryBuilder
		.buildSelect(table, new String[] { "sum(" + column + ") as scanned" },
			whereBuilder.toString(), BlacklistColumns.GROUP_BY,
			BlacklistColumns.HAVING, BlacklistColumns.ORDER_BY,
			BlacklistColumns.LIMIT);
    }

    @Override
    public final long sumRequestsTotal(long sinceDate, long toDate)
	    throws SQLException {
	final String query = buildSumQuery("user_statistics", "requests_total",
		"create_date", "protection_level", sinceDate, toDate);
	// Reads the "scanned" alias that buildSumQuery gives the summed requests_total column.
	return database.<Long>rawQuery(query, new LongColumnReader("scanned"));
    }

    @Override
    public final CacheUsageView insert(CacheUsageView o) throws SQLException {
	// Writes every stored column except _id, which the database assigns; the two enum-backed
	// columns are stored as ordinals.
	final BindValues bindValues = new BindValues();
	bindValues.put("stat_source", o.getSsid());
	bindValues.put("referer_domain", o.getLookupKey());
	// A null connection type is stored as null rather than an ordinal; StatisticRowMapper checks
	// isNull before indexing ConnectionType.values(), so such rows read back with no connection
	// type.
	bindValues.put("connection_type",
		o.getConnectionType() == null ? null : (long) o.getConnectionType()
			.ordinal());

	bindValues.put("optimization_level",
		o.getOptimizationLevel());
	bindValues.put("server_region_host",
		o.getServerRegionHost());
	bindValues.put("server_region_port",
		o.getServerRegionPort());
	bindValues.put("bytes_from_cache_total",
		o.getBytesFromCacheTotal());
	bindValues.put("bytes_total", o.getBytesTotal());
	bindValues.put("cached_request_time",
		o.getCachedRequestTime());
	bindValues.put("non_cached_request_time",
		o.getNonCachedRequestTime());
	bindValues.put("create_date", o.getCreateDate());
	bindValues.put("original_content_length_from_network",
		o.getOriginalContentLengthFromNetwork());
	bindValues.put("compressed_content_length_from_network",
		o.getCompressedContentLengthFromNetwork());
	bindValues.put("bytes_in_encrypted",
		o.getBytesInEncrypted());
	bindValues.put("bytes_out_encrypted",
		o.getBytesOutEncrypted());
	bindValues.put("bytes_in_non_encrypted",
		o.getBytesInNonEncrypted());
	bindValues.put("bytes_out_non_encrypted",
		o.getBytesOutNonEncrypted());
	bindValues.put("requests_throttled",
		o.getRequestsThrottled());
	bindValues.put("video_savings", o.getVideoSavings());
	bindValues.put("video_throttle_rate",
		o.getVideoThrottleRate());
	bindValues.put("protection_level",
		o.getProtectionLevel());
	bindValues.put("requests_total", o.getRequestsTotal());
	bindValues.put("secured_wifi_session_count",
		o.getSecuredWifiSessionCount());
	bindValues.put("unsecured_wifi_session_count",
		o.getUnsecuredWifiSessionCount());
	bindValues.put("active_network",
	        o.getActiveNetwork() != null ? (long) o.getActiveNetwork().ordinal() : null);
	bindValues.put("doubletap_winners",
	    o.getDoubletapWinners());
	// The row id returned by the insert is the key that updateStatistic, updateStatement and
	// deleteStatement later use in their "_id" condition.
	final long rowId = database.insert("user_statistics",
		bindValues);
	// The result is a new CacheUsageBase copied field by field from the argument plus the new row
	// id; the argument itself gets no row id.
	final CacheUsageBase cacheUsage = new CacheUsageBase();
	cacheUsage.setSsid(o.getSsid());
	cacheUsage.setLookupKey(o.getLookupKey());
	cacheUsage.setConnectionType(o.getConnectionType());
	cacheUsage.setOptimizationLevel(o.getOptimizationLevel());
	cacheUsage.setServerRegionHost(o.getServerRegionHost());
	cacheUsage.setServerRegionPort(o.getServerRegionPort());
	cacheUsage.setBytesFromCacheTotal(o.getBytesFromCacheTotal());
	cacheUsage.setBytesTotal(o.getBytesTotal());
	cacheUsage.setCachedRequestTime(o.getCachedRequestTime());
	cacheUsage.setNonCachedRequestTime(o.getNonCachedRequestTime());
	cacheUsage.setCreateDate(o.getCreateDate());
	cacheUsage.setOriginalContentLengthFromNetwork(o.getOriginalContentLengthFromNetwork());
	cacheUsage.setCompressedContentLengthFromNetwork(o.getCompressedContentLengthFromNetwork());
	cacheUsage.setBytesInEncrypted(o.getBytesInEncrypted());
	cacheUsage.setBytesOutNonEncrypted(o.getBytesOutNonEncrypted());
	cacheUsage.setBytesOutEncrypted(o.getBytesOutEncrypted());
	cacheUsage.setBytesInNonEncrypted(o.getBytesInNonEncrypted());
	cacheUsage.setRequestsThrottled(o.getRequestsThrottled());
	cacheUsage.setVideoSavings(o.getVideoSavings());
	cacheUsage.setVideoThrottleRate(o.getVideoThrottleRate());
	cacheUsage.setProtectionLevel(o.getProtectionLevel());
	cacheUsage.setRequestsTotal(o.getRequestsTotal());
	cacheUsage.setSecuredWifiSessionCount(o.getSecuredWifiSessionCount());
	cacheUsage.setUnsecuredWifiSessionCount(o.getUnsecuredWifiSessionCount());
	// active_network goes to activeNetwork and connection_type to connectionType; the mapper
	// uses the same pairing.
	cacheUsage.setActiveNetwork(o.getActiveNetwork());
	cacheUsage.setDoubletapWinners(o.getDoubletapWinners());
	cacheUsage.setRowId(rowId);
	return cacheUsage;
    }

    /**
     * Shared read path for every find and sum method except the two distinct queries. HAVING is
     * always null, the row limit comes from BlacklistColumns.LIMIT, and each row goes through
     * StatisticRowMapper.
     */
    private List<CacheUsageView> queryRows(String[] columns,
	    final String whereClause, final String[] whereArgs,
	    final String groupBy, final String orderBy) throws SQLException {
	final String query = QueryBuilder.buildSelect(
		"user_statistics", columns, whereClause, groupBy,
		null, orderBy, BlacklistColumns.LIMIT);
	return database.queryList(query, whereArgs, new StatisticRowMapper());
    }

    @Override
    public final List<CacheUsageView> findAllSince(long fromDate)
	    throws SQLException {
	// Uses the plain column list with no grouping, so each stored row comes back on its own,
	// largest bytes_from_cache_total first.
	final StringBuilder whereBuilder = new StringBuilder(
		"create_date").append(">=?");
	whereBuilder.append(
		" AND ").append("create_date").append(
		"<=?");

	return queryRows(columnNames, whereBuilder.toString(),
		new String[] { "0", String.valueOf(fromDate) }, null,
		"bytes_from_cache_total DESC");
    }

    @Override
    public final List<CacheUsageView> findBetween(long fromDate, long endDate)
	    throws SQLException {
	// Half-open range [fromDate, endDate), grouped per referer_domain and stat_source pair. For
	// example, two rows for the same pair with bytes_total 100 and 50 come back as one view with
	// bytes_total 150, and pairs are ordered by their summed bytes_from_cache_total, largest
	// first.
	final StringBuilder whereBuilder = new StringBuilder(
		"create_date").append(">=?").append(" AND ")
		.append("create_date").append("<?");
	return queryRows(
		ALL_COLUMNS,
		whereBuilder.toString(),
		new String[] { String.valueOf(fromDate), String.valueOf(endDate) },
		"referer_domain,stat_source",
		"bytes_from_cache_total DESC");
    }

    @Override
    public final List<CacheUsageView> findByStatSourceBetween(String ssid,
	    long fromDate, long toDate) throws SQLException {
	// Here the range is (fromDate, toDate]: a row at exactly fromDate is excluded and one at
	// toDate is included. This differs from findBetween, which includes fromDate and excludes
	// endDate.
	final StringBuilder whereBuilder = new StringBuilder(
		"stat_source").append("=? AND ")
		.append("create_date").append(">? AND ")
		.append("create_date").append(" <=?");
	return queryRows(
		columnNames,
		whereBuilder.toString(),
		new String[] { ssid, String.valueOf(fromDate),
			String.valueOf(toDate) }, null,
		"create_date ASC");
    }

    @Override
    public final List<CacheUsageView> findByRefererAndSourceBetween(
	    String referer, String ssid, long fromDate, long toDate)
	    throws SQLException {
	// Same (fromDate, toDate] range as findByStatSourceBetween, narrowed to one referer_domain as
	// well; rows stay ungrouped and are ordered oldest first.
	final StringBuilder whereBuilder = new StringBuilder(
		"referer_domain").append("=? AND ")
		.append("stat_source").append("=? AND ")
		.append("create_date").append(">? AND ")
		.append("create_date").append(" <=?");
	return queryRows(columnNames, whereBuilder.toString(), new String[] {
		referer, ssid, String.valueOf(fromDate), String.valueOf(toDate) }, null,
		"create_date ASC");
    }

    /**
     * finds distinct SSIDs between fromDate and endDate
     */
    public final List<CacheUsageView> findDistinctStatSources(long fromDate,
	    long endDate) throws SQLException {
	// Built as raw SQL rather than through queryRows, so no LIMIT is applied. Only stat_source is
	// selected, so the mapper fills in nothing else on each returned view.
	final String query = "SELECT DISTINCT "
		+ "stat_source" + " FROM "
		+ "user_statistics" + " WHERE "
		+ "create_date" + " > ?" + " AND "
		+ "create_date" + " <= ?";

	return database.queryList(query, new String[] { String.valueOf(fromDate),
		String.valueOf(endDate) }, new StatisticRowMapper());
    }

    public final List<CacheUsageView> findDistinctRefererSources(
	    long sinceDate, long endDate) throws SQLException {
	// Each distinct referer_domain and stat_source pair is returned once within the (sinceDate,
	// endDate] range, again without a LIMIT.
	final String query = "SELECT DISTINCT "
		+ "referer_domain"
		+ ", "
		+ "stat_source"
		+ " FROM "
		+ "user_statistics" + " WHERE "
		+ "create_date" + " > ?" + " AND "
		+ "create_date" + " <= ?";
	return database.queryList(query, new String[] { String.valueOf(sinceDate),
		String.valueOf(endDate) }, new StatisticRowMapper());
    }

    @Override
    public final List<CacheUsageView> findByRefererAndDate(String hostName,
	    long date) throws SQLException {
	// Matches create_date exactly, so a row is returned only when its stored timestamp equals the
	// given value; no order is requested.
	final StringBuilder whereBuilder = new StringBuilder(
		"referer_domain").append("=?").append(
		" AND ").append("create_date").append("=?");
	return queryRows(columnNames, whereBuilder.toString(),
		new String[] { hostName, String.valueOf(date) }, null, null);
    }

    @Override
    public final List<CacheUsageView> findAll() throws SQLException {
	// No condition, so every row up to BlacklistColumns.LIMIT is returned, ordered by
	// bytes_from_cache_total descending.
	return queryRows(
		columnNames,
		null,
		null,
		null,
		"bytes_from_cache_total DESC");
    }

    @Override
    public final void deleteAll() throws SQLException {
	// A null where clause with null arguments removes every row; the returned count is only
	// logged.
	final int deleted = database.delete("user_statistics",
		(String) null, (String[]) null);
	LOGGER.info("Deleted " + deleted + " rows from "
		+ "user_statistics");
    }

    @Override
    public final int updateStatistic(CacheUsageView u) throws SQLException {
	// create_date, connection_type and active_network are not bound here, so those stored columns
	// keep their current values; the row is chosen by the view's row id.
	final BindValues bindValues = new BindValues();
	bindValues.put("stat_source", u.getSsid());
	bindValues.put("referer_domain",
		u.getLookupKey());
	bindValues.put("optimization_level",
		u.getOptimizationLevel());
	bindValues.put("server_region_host",
		u.getServerRegionHost());
	bindValues.put("server_region_port",
		u.getServerRegionPort());
	bindValues.put("bytes_from_cache_total",
		u.getBytesFromCacheTotal());
	bindValues.put("bytes_total", u.getBytesTotal());
	bindValues.put("cached_request_time",
		u.getCachedRequestTime());
	bindValues.put("non_cached_request_time",
		u.getNonCachedRequestTime());
	bindValues.put("original_content_length_from_network",
		u.getOriginalContentLengthFromNetwork());
	bindValues.put("compressed_content_length_from_network",
		u.getCompressedContentLengthFromNetwork());
	bindValues.put("bytes_in_encrypted",
		u.getBytesInEncrypted());
	bindValues.put("bytes_out_encrypted",
		u.getBytesOutEncrypted());
	bindValues.put("bytes_in_non_encrypted",
		u.getBytesInNonEncrypted());
	bindValues.put("bytes_out_non_encrypted",
		u.getBytesOutNonEncrypted());
	bindValues.put("requests_throttled",
		u.getRequestsThrottled());
	bindValues.put("video_savings", u.getVideoSavings());
	bindValues.put("video_throttle_rate",
		u.getVideoThrottleRate());
	bindValues.put("protection_level", u.getProtectionLevel());
	bindValues.put("requests_total",
		u.getRequestsTotal());
	bindValues.put("secured_wifi_session_count",
		u.getSecuredWifiSessionCount());
	bindValues.put("unsecured_wifi_session_count",
		u.getUnsecuredWifiSessionCount());
	bindValues.put("doubletap_winners",
	    u.getDoubletapWinners());
	// Returns the int from database.update for the "_id" match; with a row id that matches
	// nothing, no row changes.
	return database.update("user_statistics", bindValues,
		"_id=?", new String[] { String.valueOf(u.getRowId()) });
    }

    @Override
    public final boolean execSql(String sql) throws SQLException {
	// SQLException from the database propagates to the caller; when no exception is thrown the
	// result is always true.
	database.execSql(sql);
	return true;
    }

    @Override
    public final String deleteStatement(long rowId) {
	// The row id is a long and goes in unquoted, e.g. rowId 42 gives "delete from user_statistics
	// where _id=42".
	return "delete from " + "user_statistics" + " where "
		+ "_id" + "=" + rowId;
    }

    @Override
    public final String updateStatement(CacheUsageView u) {
	// Returns SQL text for the caller to execute instead of running it. Text columns are wrapped
	// in single quotes with embedded quotes doubled, so a key of a'b becomes 'a''b'.
	// String.valueOf turns a null key into the text null inside the quotes.
	final StringBuilder buf = new StringBuilder();
	buf.append("update ");
	buf.append("user_statistics");
	buf.append(" set ");
	final String separator = ",";
	buf.append("referer_domain");
	buf.append("='");
	// quotes inside text values are doubled so the literal stays intact
	buf.append(String.valueOf(u.getLookupKey()).replace("'", "''"));
	buf.append("'");
	buf.append(separator);
	buf.append("stat_source");
	buf.append("='");
	buf.append(String.valueOf(u.getSsid()).replace("'", "''"));
	buf.append("'");
	buf.append(separator);
	buf.append("optimization_level");
	buf.append("='");
	// optimization_level and server_region_port are written inside quotes, while the counters
	// below are appended as bare numbers.
	buf.append(u.getOptimizationLevel());
	buf.append("'");
	buf.append(separator);
	buf.append("server_region_host");
	buf.append("='");
	buf.append(String.valueOf(u.getServerRegionHost()).replace("'", "''"));
	buf.append("'");
	buf.append(separator);
	buf.append("server_region_port");
	buf.append("='");
	buf.append(u.getServerRegionPort());
	buf.append("'");
	buf.append(separator);
	buf.append("bytes_from_cache_total");
	buf.append("=");
	buf.append(u.getBytesFromCacheTotal());
	buf.append(separator);
	buf.append("bytes_total");
	buf.append("=");
	buf.append(u.getBytesTotal());
	buf.append(separator);
	buf.append("cached_request_time");
	buf.append("=");
	buf.append(u.getCachedRequestTime());
	buf.append(separator);
	buf.append("non_cached_request_time");
	buf.append("=");
	buf.append(u.getNonCachedRequestTime());
	buf.append(separator);
	buf.append("original_content_length_from_network");
	buf.append("=");
	buf.append(u.getOriginalContentLengthFromNetwork());
	buf.append(separator);
	buf.append("compressed_content_length_from_network");
	buf.append("=");
	buf.append(u.getCompressedContentLengthFromNetwork());
	buf.append(separator);
	buf.append("bytes_in_encrypted");
	buf.append("=");
	buf.append(u.getBytesInEncrypted());
	buf.append(separator);
	buf.append("bytes_out_encrypted");
	buf.append("=");
	buf.append(u.getBytesOutEncrypted());
	buf.append(separator);
	buf.append("bytes_in_non_encrypted");
	buf.append("=");
	buf.append(u.getBytesInNonEncrypted());
	buf.append(separator);
	buf.append("bytes_out_non_encrypted");
	buf.append("=");
	buf.append(u.getBytesOutNonEncrypted());
	buf.append(separator);
	buf.append("requests_throttled");
	buf.append("=");
	buf.append(u.getRequestsThrottled());
	buf.append(separator);
	buf.append("video_savings");
	buf.append("=");
	buf.append(u.getVideoSavings());
	buf.append(separator);
	buf.append("video_throttle_rate");
	buf.append("=");
	buf.append(u.getVideoThrottleRate());
	buf.append(separator);
	buf.append("protection_level");
	buf.append("=");
	buf.append(u.getProtectionLevel());
	buf.append(separator);
	buf.append("requests_total");
	buf.append("=");
	buf.append(u.getRequestsTotal());
	buf.append(separator);
	buf.append("secured_wifi_session_count");
	buf.append("=");
	buf.append(u.getSecuredWifiSessionCount());
	buf.append(separator);
	buf.append("unsecured_wifi_session_count");
	buf.append("=");
	buf.append(u.getUnsecuredWifiSessionCount());
	// The last assignment has no separator after it, so the where clause follows directly, e.g.
	// "...,unsecured_wifi_session_count=3 where _id=42".
	buf.append(" where ");
	buf.append("_id");
	buf.append("=");
	buf.append(u.getRowId());
	return buf.toString();
    }

    /**
     * Maps a row of user_statistics to a CacheUsageBase, setting only the
     * columns present in the result.
     */
    public static final class StatisticRowMapper implements CursorMapper {

	public StatisticRowMapper() {
	}

	@Override
	public final Object map(RowCursor cursor) throws SQLException {
	    // Each field is set only when cursor.getBoolean for its column name is true. Fields whose
	    // check fails keep CacheUsageBase's defaults, which lets the same mapper serve full rows,
	    // summed projections and the one- or two-column distinct queries.
	    final CacheUsageBase cacheUsage = new CacheUsageBase();

	    if (cursor.getBoolean("_id")) {
		cacheUsage.setRowId(cursor
			.getLong("_id"));
	    }
	    if (cursor.getBoolean("stat_source")) {
		cacheUsage.setSsid(cursor
			.getString("stat_source"));
	    }
	    if (cursor.getBoolean("optimization_level")) {
		cacheUsage
			.setOptimizationLevel(cursor
				.getInt("optimization_level"));
	    }
	    if (cursor.getBoolean("server_region_host")) {
		cacheUsage
			.setServerRegionHost(cursor
				.getString("server_region_host"));
	    }

	    if (cursor.getBoolean("server_region_port")) {
		cacheUsage
			.setServerRegionPort(cursor
				.getInt("server_region_port"));
	    }

	    if (cursor.getBoolean("referer_domain")) {
		cacheUsage
			.setLookupKey(cursor
				.getString("referer_domain"));
	    }
	    if (cursor.getBoolean("bytes_from_cache_total")) {
		cacheUsage
			.setBytesFromCacheTotal(cursor
				.getLong("bytes_from_cache_total"));
	    }
	    if (cursor.getBoolean("bytes_total")) {
		cacheUsage.setBytesTotal(cursor
			.getLong("bytes_total"));
	    }
	    if (cursor.getBoolean("cached_request_time")) {
		cacheUsage
			.setCachedRequestTime(cursor
				.getLong("cached_request_time"));
	    }
	    if (cursor.getBoolean("non_cached_request_time")) {
		cacheUsage
			.setNonCachedRequestTime(cursor
				.getLong("non_cached_request_time"));
	    }

	    // The stored ordinal indexes ConnectionType.values(); a value outside that array's range
	    // throws ArrayIndexOutOfBoundsException.
	    if (cursor.getBoolean("connection_type")
		    && !cursor.isNull("connection_type")) {
		cacheUsage
			.setConnectionType(ConnectionType.values()[(int) cursor
				.getLong("connection_type")]);
	    }

	    if (cursor.getBoolean("create_date")) {
		cacheUsage.setCreateDate(cursor
			.getLong("create_date"));
	    }
	    if (cursor.getBoolean("original_content_length_from_network")) {
		cacheUsage
			.setOriginalContentLengthFromNetwork(cursor
				.getLong("original_content_length_from_network"));
	    }
	    if (cursor.getBoolean("compressed_content_length_from_network")) {
		cacheUsage
			.setCompressedContentLengthFromNetwork(cursor
				.getLong("compressed_content_length_from_network"));
	    }
	    if (cursor.getBoolean("bytes_in_encrypted")) {
		cacheUsage.setBytesInEncrypted(cursor
			.getLong("bytes_in_encrypted"));
	    }
	    if (cursor.getBoolean("bytes_out_encrypted")) {
		cacheUsage
			.setBytesOutEncrypted(cursor
				.getLong("bytes_out_encrypted"));
	    }
	    if (cursor.getBoolean("bytes_in_non_encrypted")) {
		cacheUsage.setBytesInNonEncrypted(cursor
			.getLong("bytes_in_non_encrypted"));
	    }
	    if (cursor.getBoolean("bytes_out_non_encrypted")) {
		cacheUsage
			.setBytesOutNonEncrypted(cursor
				.getLong("bytes_out_non_encrypted"));
	    }
	    if (cursor.getBoolean("requests_throttled")) {
		cacheUsage
			.setRequestsThrottled(cursor
				.getInt("requests_throttled"));
	    }
	    if (cursor.getBoolean("video_savings")) {
		cacheUsage.setVideoSavings(cursor
			.getLong("video_savings"));
	    }
	    if (cursor.getBoolean("video_throttle_rate")) {
		cacheUsage
			.setVideoThrottleRate(cursor
				.getInt("video_throttle_rate"));
	    }
	    if (cursor.getBoolean("protection_level")) {
		cacheUsage.setProtectionLevel(cursor
			.getInt("protection_level"));
	    }
	    if (cursor.getBoolean("requests_total")) {
		cacheUsage.setRequestsTotal(cursor
			.getLong("requests_total"));
	    }
	    if (cursor.getBoolean("secured_wifi_session_count")) {
		cacheUsage
			.setSecuredWifiSessionCount(cursor
				.getLong("secured_wifi_session_count"));
	    }
	    if (cursor.getBoolean("unsecured_wifi_session_count")) {
		cacheUsage
			.setUnsecuredWifiSessionCount(cursor
				.getLong("unsecured_wifi_session_count"));
	    }
	    // Reads back the ordinal written from getActiveNetwork and stores it through
	    // setActiveNetwork, matching insert.
	    if (cursor.getBoolean("active_network")) {
	        cacheUsage
                        .setActiveNetwork(ConnectionType.values()[(int) cursor
                                .getLong("active_network")]);
            } 
	    // doubletap_winners is read as an int, matching the value written by insert and
	    // updateStatistic.
	    if (cursor.getBoolean("doubletap_winners")) {
	      cacheUsage
                      .setDoubletapWinners(cursor
                              .getInt("doubletap_winners"));
          }
	    return cacheUsage;
	}
    }

    @Override
    public final long sumEncryptedBytes(long sinceDate, long toDate)
	    throws SQLException {
	long totalTraffic = 0l;
	// With no GROUP BY, the two sums cover the whole [sinceDate, toDate] range, both ends
	// inclusive, and normally come back as a single row. The loop then adds its in and out totals,
	// e.g. 300 + 200 = 500.
	final List<CacheUsageView> all = queryRows(
		new String[] {
			"sum(bytes_in_encrypted) as bytes_in_encrypted",
			"sum(bytes_out_encrypted) as bytes_out_encrypted" },
		"create_date>=? AND "
			+ "create_date<=?",
		new String[] { String.valueOf(sinceDate),
			String.valueOf(toDate) }, null, null);
	for (final CacheUsageView cache : all) {
	    totalTraffic += cache.getBytesInEncrypted();
	    totalTraffic += cache.getBytesOutEncrypted();
	}
	return totalTraffic;
    }

    @Override
    public final long sumTotalBytes(long sinceDate, long toDate)
	    throws SQLException {
	long totalTraffic = 0l;
	// Inclusive [sinceDate, toDate] range, unlike the half-open range in buildSumQuery; the single
	// aggregate row carries the summed bytes_total.
	final List<CacheUsageView> all = queryRows(
		new String[] { "sum(bytes_total) as bytes_total" },
		"create_date>=? AND "
			+ "create_date<=?",
		new String[] { String.valueOf(sinceDate),
			String.valueOf(toDate) }, null, null);
	for (final CacheUsageView cache : all) {
	    totalTraffic += cache.getBytesTotal();
	}
	return totalTraffic;
    }

    @Override
    public final long sumNonEncryptedBytes(long sinceDate, long toDate)
	    throws SQLException {
	long totalTraffic = 0l;
	// Same pattern as sumEncryptedBytes, but over the non-encrypted in and out counters.
	final List<CacheUsageView> all = queryRows(
		new String[] {
			"sum(bytes_in_non_encrypted) as bytes_in_non_encrypted",
			"sum(bytes_out_non_encrypted) as bytes_out_non_encrypted" },

		"create_date>=? AND "
			+ "create_date<=?",
		new String[] { String.valueOf(sinceDate),
			String.valueOf(toDate) }, null, null);
	for (final CacheUsageView cache : all) {
	    totalTraffic += cache.getBytesInNonEncrypted();
	    totalTraffic += cache.getBytesOutNonEncrypted();
	}
	return totalTraffic;
    }
    
    @Override
    public final long sumBytesInOutServer() {
        long bytesTotal = 0l;
        try {
            // Calls BaseDao.open before querying; this method catches SQLException instead of
            // declaring it.
            super.open();
            // The look-back window in days comes from the global config's getMaxServerQuotaRange;
            // its negation is passed to DomainUtils.offsetDate to get the start time, and the
            // window ends at the current time in milliseconds.
            int days = MoboConfigInstance.get().getGlobal().getMaxServerQuotaRange();
            
            long sinceDate = DomainUtils.offsetDate(null, null, null, -1 * days, 0, 0, 0, 0);
            long toDate = System.currentTimeMillis();

            final List<CacheUsageView> all = queryRows(
                new String[] {
                        "sum(bytes_in_encrypted) as bytes_in_encrypted",
                        "sum(bytes_out_encrypted) as bytes_out_encrypted",
                        "sum(bytes_in_non_encrypted) as bytes_in_non_encrypted",
                        "sum(bytes_out_non_encrypted) as bytes_out_non_encrypted", },

                "create_date>=? AND "
                        + "create_date<=?",
                new String[] { String.valueOf(sinceDate),
                        String.valueOf(toDate) }, null, null);
            
            // Adds all four encrypted and non-encrypted in and out sums into one total, e.g. 10 +
            // 20 + 30 + 40 = 100.
            for (final CacheUsageView cache : all) {
                bytesTotal += cache.getBytesInEncrypted();
                bytesTotal += cache.getBytesOutEncrypted();
                bytesTotal += cache.getBytesInNonEncrypted();
                bytesTotal += cache.getBytesOutNonEncrypted();
            }
        } catch (final SQLException e) {
            // On a query failure the error is logged and the method returns whatever it has added
            // so far, which is 0 if the query itself failed.
            LOGGER.error("could not set bytesInOutServer");
        } finally {
        }
        return bytesTotal;
    }

    @Override
    public final boolean isExpired() {
	// Always reports not expired.
	return false;
    }
    
    @Override
    public final long sumWifiBytes(long sinceDate, long toDate)
            throws SQLException {
        long totalWifi = 0l;
        // Logs both ordinals at warn level on every call.
        LOGGER.warn("Cellular string: {}  WIFI String: {}", String.valueOf(ConnectionType.CELLULAR.ordinal()), String.valueOf(ConnectionType.WIFI.ordinal()));
        // Sums bytes_total only for rows whose active_network holds the WIFI ordinal and whose
        // connection_type holds the CELLULAR ordinal, within an inclusive [sinceDate, toDate]
        // range.
        final List<CacheUsageView> all = queryRows(
                new String[] { "sum(bytes_total) as bytes_total" },
                "create_date>=? AND "
                        + "create_date<=?"
                        + " AND " + "active_network" + "=?"
                        + " AND " + "connection_type" + "=?",
                new String[] { String.valueOf(sinceDate),
                        String.valueOf(toDate), String.valueOf(ConnectionType.WIFI.ordinal()), String.valueOf(ConnectionType.CELLULAR.ordinal()) }, null, null);
        for (final CacheUsageView cache : all) {
            totalWifi += cache.getBytesTotal();
        }
        return totalWifi;
    }

}
