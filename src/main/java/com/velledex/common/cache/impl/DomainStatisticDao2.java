/*
 * Stores per-domain connection statistics in the domain_statistic table and drives a post cycle
 * over them. insert and update write whole rows built from a ConnectionStat. findUnposted selects
 * rows whose counters have drifted from their last_post_* snapshot. markPostAttempted stamps rows
 * as tried, and markPosted copies the current counters into the snapshot so those rows drop out of
 * later searches until they change again. Every method goes through the inherited database object,
 * and the two mark methods run their per-row updates inside the base class's refresh callback.
 */
package com.velledex.common.cache.impl;

import org.apache.commons.lang3.mutable.MutableInt;
import com.velledex.common.cache3.FileDao;
import com.velledex.common.cache3.Refreshable;
import com.velledex.common.cachestats.CacheEntryInfo;
import com.velledex.common.cachestats.ConnectionStat;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.schema.DomainStatisticTable;
import com.velledex.common.db.query.BindValues;
import com.velledex.common.db.query.CursorMapper;
import com.velledex.common.db.query.DatabaseProvider;
import com.velledex.common.db.query.RowCursor;
import com.velledex.core.logging.LoggerFactory2;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Data access object over the single table domain_statistic; every query, insert, update and
 * delete below names that table directly.
 */
public class DomainStatisticDao2 extends BaseDao implements FileDao
{
    /**
     * Shared class logger used for the debug line on insert and the info lines on deletes.
     */
    private static final Logger                 LOG                           = LoggerFactory2.INSTANCE.getLogger(DomainStatisticDao2.class.getName());

    /**
     * The provider is handed to the base class; the database field that every method here calls is
     * inherited from it, not declared in this class.
     */
    public DomainStatisticDao2(final DatabaseProvider databaseProvider)
    {
        super(databaseProvider);
    }


    /**
     * Writes one new row and returns a new ConnectionStat carrying the generated row id. The input
     * object is read but never modified. All last_post_* snapshot columns start at zero, so any
     * nonzero counter already differs from its snapshot and the row qualifies for findUnposted
     * once its other conditions hold.
     */
    @Override
    public final ConnectionStat insert(final ConnectionStat stat) throws SQLException
    {
        // Column-name to value map; the keys must match the domain_statistic column names exactly,
        // because database.insert uses them as the column list.
        final BindValues map = new BindValues();

        map.put("domain", stat.domain);
        map.put("stat_source", stat.statSource);
        map.put("stat_source_name", stat.statSourceName);
        // Enums are stored by ordinal as a long, or SQL null when absent. Reordering the enum
        // constants would change what existing rows decode to.
        map.put("connection_type", stat.connectionType == null ? null : (long) stat.connectionType.ordinal());
        // A missing sub type is stored as the literal text UNKNOWN instead of null.
        map.put("connection_sub_type", stat.connectionSubType == null ? "UNKNOWN" : stat.connectionSubType);
        // Booleans are stored as 1 or 0.
        map.put("is_tunnelled", stat.tunnelled ? 1L : 0L);
        map.put("operating_mode", stat.operatingMode);
        map.put("is_domain_cached", stat.domainCached ? 1L : 0L);
        map.put("optimization_level", stat.optimizationLevel);

        map.put("server_region_host", stat.serverRegionHost);
        map.put("server_region_port", stat.serverRegionPort);

        map.put("bytes_in_total", stat.bytesInTotal);
        map.put("bytes_in_cachable", stat.bytesInCachable);
        map.put("bytes_out_total", stat.bytesOutTotal);
        map.put("bytes_out_cachable", stat.bytesOutCachable);
        map.put("bytes_out_from_cache", stat.bytesOutFromCache);
        map.put("bytes_in_from_cache", stat.bytesInFromCache);
        map.put("requests_total", stat.requestsTotal);
        map.put("requests_cachable", stat.requestsCachable);

        map.put("doubletapped_connections", stat.doubletappedConnections);
        map.put("responses_chunked_processed", stat.responsesChunkedProcessed);
        map.put("bytes_in_from_network_chunked_processed", stat.bytesInFromNetworkChunkedProcessed);

        map.put("open_connections_count", stat.openConnectionsCount);
        map.put("open_connections_duration", stat.openConnectionsDuration);

        map.put("duration_millis", stat.durationMillis);
        map.put("duration_millis_from_cache", stat.durationMillisFromCache);

        map.put("bytes_out_encrypted", stat.bytesOutEncrypted);
        map.put("bytes_in_encrypted", stat.bytesInEncrypted);
        map.put("bytes_out_non_encrypted", stat.bytesOutNonEncrypted);
        map.put("bytes_in_non_encrypted", stat.bytesInNonEncrypted);

        // Snapshot counters start at zero for a new row; update and markPosted are the code paths
        // that later set them.
        map.put("last_post_bytes_in_total", 0);
        map.put("last_post_bytes_in_cachable", 0);
        map.put("last_post_bytes_out_total", 0);
        map.put("last_post_bytes_out_cachable", 0);
        map.put("last_post_bytes_out_from_cache", 0);
        map.put("last_post_bytes_in_from_cache", 0);
        map.put("last_post_requests_total", 0);
        map.put("last_post_requests_cachable", 0);

        map.put("last_post_doubletapped_connections", 0);
        map.put("last_post_responses_chunked_processed", 0);
        map.put("last_post_bytes_in_from_network_chunked_processed", 0);

        map.put("last_post_open_connections_count", 0);
        map.put("last_post_open_connections_duration", 0);

        map.put("last_post_duration_millis", 0);
        map.put("last_post_duration_millis_from_cache", 0);

        map.put("last_post_bytes_out_encrypted", 0);
        map.put("last_post_bytes_in_encrypted", 0);
        map.put("last_post_bytes_out_non_encrypted", 0);
        map.put("last_post_bytes_in_non_encrypted", 0);

        // create_date is always the insert time in epoch milliseconds. update_date, by contrast,
        // comes from the caller, so a caller passing 0 gets a row that matches the update_date = 0
        // branch in findUnposted.
        final java.util.Date currentDate = new java.util.Date();
        // creat date
        map.put("create_date", currentDate.getTime());
        map.put("update_date", stat.updateDate);
        map.put("post_to_mmc_date", stat.postToMmcDate);
        map.put("attempt_post_to_mmc_date", stat.attemptPostToMmcDate);

        map.put("requests_served_from_cache", stat.requestsServedFromCache);
        // Unlike the other last_post_* columns, this snapshot is taken from the input instead of
        // being forced to zero.
        map.put("last_post_requests_served_from_cache", stat.lastPostRequestsServedFromCache);

        map.put("original_content_length_from_network", stat.originalContentLengthFromNetwork);
        map.put("compressed_content_length_from_network", stat.compressedContentLengthFromNetwork);

        map.put("compressed_requests_total", stat.compressedRequestsTotal);
        map.put("compressed_requests_larger_than_original", stat.compressedRequestsLargerThanOriginal);

        map.put("requests_throttled", stat.requestsThrottled);
        map.put("video_savings", stat.videoSavings);
        map.put("video_throttle_rate", stat.videoThrottleRate);

        map.put("last_post_original_content_length_from_network", 0);
        map.put("last_post_compressed_content_length_from_network", 0);


        map.put("last_post_compressed_requests_total", 0);
        map.put("last_post_compressed_requests_larger_than_original", 0);

        map.put("last_post_requests_throttled", 0);
        map.put("last_post_video_savings", 0);

        map.put("protection_level", stat.protectionLevel);
        map.put("forwarded_requests_total", stat.forwardedRequestsTotal);
        map.put("last_post_forwarded_requests_total", 0);

        // network
        map.put("network_access_point_id", stat.accessPointRowId);
        map.put("active_network", stat.activeNetwork != null ? (long) stat.activeNetwork.ordinal() : null);
        map.put("doubletap_winners", stat.doubletapWinners);
        map.put("last_post_doubletap_winners", 0);
        map.put("signal_level", stat.signalLevel);
        map.put("bond_mode", stat.bondMode);

        map.put("lb_threshold_diff", stat.lbThresholdDiff);
        map.put("last_post_lb_threshold_diff", 0);

        map.put("connections", stat.connections);
        map.put("last_post_connections", 0);

        map.put("dt_switches", stat.dtSwitches);
        map.put("last_post_dt_switches", 0);

        // Logs at debug level only; nothing else happens here.
        LOG.debug("Create new Domain Statistic - domain={}, networkAccessPointId={}", stat.domain, stat.accessPointRowId);

        // database.insert returns the generated id of the new row, which is copied into the
        // returned object below so later update and mark calls can match it with _id=?.
        final long id = database.insert("domain_statistic",
                                        map);

        // Builds the result field by field instead of returning the input, so the caller gets a
        // separate object with the id set.
        final ConnectionStat newStat = new ConnectionStat();

        newStat.domain = stat.domain;
        newStat.statSource = stat.statSource;
        newStat.statSourceName = stat.statSourceName;
        newStat.connectionType = stat.connectionType;
        newStat.connectionSubType = stat.connectionSubType;
        newStat.tunnelled = stat.tunnelled;
        newStat.operatingMode = stat.operatingMode;
        newStat.domainCached = stat.domainCached;
        newStat.optimizationLevel = stat.optimizationLevel;

        newStat.serverRegionHost = stat.serverRegionHost;
        newStat.serverRegionPort = stat.serverRegionPort;

        newStat.bytesInTotal = stat.bytesInTotal;
        newStat.bytesInCachable = stat.bytesInCachable;
        newStat.bytesOutTotal = stat.bytesOutTotal;
        newStat.bytesOutCachable = stat.bytesOutCachable;
        newStat.bytesOutFromCache = stat.bytesOutFromCache;
        newStat.bytesInFromCache = stat.bytesInFromCache;
        newStat.requestsTotal = stat.requestsTotal;
        newStat.requestsCachable = stat.requestsCachable;
        newStat.doubletappedConnections = stat.doubletappedConnections;
        newStat.responsesChunkedProcessed = stat.responsesChunkedProcessed;
        newStat.bytesInFromNetworkChunkedProcessed = stat.bytesInFromNetworkChunkedProcessed;
        newStat.openConnectionsCount = 0L;
        newStat.openConnectionsDuration = 0L;
        newStat.updateDate = stat.updateDate;
        newStat.postToMmcDate = 0;
        newStat.attemptPostToMmcDate = 0;

        newStat.requestsServedFromCache = stat.requestsServedFromCache;
        newStat.durationMillis = stat.durationMillis;
        newStat.durationMillisFromCache = stat.durationMillisFromCache;

        newStat.originalContentLengthFromNetwork = stat.originalContentLengthFromNetwork;
        newStat.compressedContentLengthFromNetwork = stat.compressedContentLengthFromNetwork;
        newStat.forwardedRequestsTotal = stat.forwardedRequestsTotal;
        newStat.compressedRequestsTotal = stat.compressedRequestsTotal;
        newStat.compressedRequestsLargerThanOriginal = stat.compressedRequestsLargerThanOriginal;

        newStat.bytesOutEncrypted = stat.bytesOutEncrypted;
        newStat.bytesInEncrypted = stat.bytesInEncrypted;
        newStat.bytesOutNonEncrypted = stat.bytesOutNonEncrypted;
        newStat.bytesInNonEncrypted = stat.bytesInNonEncrypted;

        newStat.requestsThrottled = stat.requestsThrottled;
        newStat.videoSavings = stat.videoSavings;
        newStat.videoThrottleRate = stat.videoThrottleRate;
        newStat.protectionLevel = stat.protectionLevel;

        newStat.accessPointRowId = stat.accessPointRowId;
        newStat.activeNetwork = stat.activeNetwork;
        newStat.doubletapWinners = stat.doubletapWinners;
        newStat.lastPostDoubletapWinners = 0;
        newStat.signalLevel = stat.signalLevel;
        newStat.bondMode = stat.bondMode;

        newStat.lbThresholdDiff = stat.lbThresholdDiff;
        newStat.connections = stat.connections;
        newStat.dtSwitches = stat.dtSwitches;

        // Without this id, update, markPosted and markPostAttempted would target _id equal to the
        // default value and affect no intended row.
        newStat.id = id;

        return newStat;
    }


    /**
     * Returns every row whose domain column equals the argument, mapped by NetworkStatsMapper. An
     * unknown domain yields whatever empty result queryList produces.
     */
    @Override
    public final List<ConnectionStat> findByDomain(final String domain) throws SQLException
    {
        // The domain is bound as a parameter, not concatenated into the SQL text.
        final String[] whereParams = { domain };
        final List<ConnectionStat> stats = database.queryList("SELECT * FROM domain_statistic WHERE domain = ?", whereParams,
                                                            new NetworkStatsMapper());
        return stats;
    }


    /**
     * Loads the whole table into memory in pages. It first counts the rows, then reads blocks
     * ordered by domain until the offset reaches that count.
     */
    @Override
    public final List<ConnectionStat> getStore() throws SQLException
    {
        // A LinkedList collects the pages; each block is appended at the end with addAll.
        final List<ConnectionStat> result = new LinkedList<ConnectionStat>();
        final String cntQuery = "select count(*) as CNT from domain_statistic";
        // The count comes back through the CNT alias read by StringColumnReader and is unboxed to
        // an int.
        final int tableSize = database.<Integer>rawQuery(cntQuery, new StringColumnReader("CNT")).intValue();
        // An empty table returns the empty list without running the paged query.
        if (tableSize <= 0) {
            // empty database table
            return result;
        }

        // MySQL-style LIMIT offset, count: the first bound value is the number of rows to skip,
        // the second the page size. ORDER BY domain keeps page boundaries stable between queries.
        final String SQL = "SELECT * FROM domain_statistic ORDER BY domain"
                                 + " LIMIT ?, ?";
        // The page size comes from the global configuration's SQL limit setting.
        final int blockCount = MoboConfigInstance.get().getGlobal().getSqlimit();
        int current = 0;
        // Example: a count of 250 with a page size of 100 runs three queries, at offsets 0, 100
        // and 200, and the last returns 50 rows. Rows added or removed during the loop are not
        // reflected in tableSize.
        while (current < tableSize) {
            // Both LIMIT values are passed as strings because queryList takes String bind
            // arguments.
            final String[] whereParams = { Integer.toString(current), Integer.toString(blockCount) };
            final List<ConnectionStat> stats = database.queryList(SQL, whereParams,
                                                                new NetworkStatsMapper());
            result.addAll(stats);
            current += blockCount;
        }
        return result;
    }


    /**
     * Returns the summary rows of DomainStatisticTable.TOP_DOMAINS_QUERY, which takes one bound
     * value, the limit, and maps each row with SummaryRowMapper.
     */
    @Override
    public final List<CacheEntryInfo> findSummaries(final int limit) throws SQLException
    {
        // The limit is bound as text, in the same way as the other String[] argument arrays here.
        final String[] args = new String[] { String.valueOf(limit) };
        final List<CacheEntryInfo> list = database.queryList(DomainStatisticTable.TOP_DOMAINS_QUERY, args, new SummaryRowMapper());
        return list;
    }


    /**
     * Rewrites every column of the row whose _id equals stat.id and returns the affected row
     * count. The count is 0 when no such row exists, for example for a stat that never went
     * through insert.
     */
    @Override
    public final int update(final ConnectionStat stat) throws SQLException
    {
        // Unlike insert, the last_post_* columns here come from the object, so an update keeps
        // whatever snapshot the caller read.
        final BindValues map = new BindValues();
        map.put("domain", stat.domain);
        map.put("stat_source", stat.statSource);
        map.put("stat_source_name", stat.statSourceName);

        // Same encodings as insert: enum ordinal or null, UNKNOWN for a missing sub type, and 1 or
        // 0 for flags.
        map.put("connection_type", stat.connectionType == null ? null : (long) stat.connectionType.ordinal());
        map.put("connection_sub_type", stat.connectionSubType == null ? "UNKNOWN" : stat.connectionSubType);
        map.put("is_tunnelled", stat.tunnelled ? 1L : 0L);
        map.put("is_domain_cached", stat.domainCached ? 1L : 0L);
        map.put("operating_mode", stat.operatingMode);
        map.put("optimization_level", stat.optimizationLevel);

        map.put("server_region_host", stat.serverRegionHost);
        map.put("server_region_port", stat.serverRegionPort);

        map.put("bytes_in_total", stat.bytesInTotal);
        map.put("bytes_in_cachable", stat.bytesInCachable);
        map.put("bytes_out_total", stat.bytesOutTotal);
        map.put("bytes_out_cachable", stat.bytesOutCachable);
        map.put("bytes_out_from_cache", stat.bytesOutFromCache);
        map.put("bytes_in_from_cache", stat.bytesInFromCache);
        map.put("requests_total", stat.requestsTotal);
        map.put("requests_cachable", stat.requestsCachable);

        map.put("doubletapped_connections", stat.doubletappedConnections);
        map.put("responses_chunked_processed", stat.responsesChunkedProcessed);
        map.put("bytes_in_from_network_chunked_processed", stat.bytesInFromNetworkChunkedProcessed);

        map.put("open_connections_count", stat.openConnectionsCount);
        map.put("open_connections_duration", stat.openConnectionsDuration);

        map.put("duration_millis", stat.durationMillis);
        map.put("duration_millis_from_cache", stat.durationMillisFromCache);

        // last post
        map.put("last_post_bytes_in_total", stat.lastPostBytesInTotal);
        map.put("last_post_bytes_in_cachable", stat.lastPostBytesInCachable);
        map.put("last_post_bytes_out_total", stat.lastPostBytesOutTotal);
        map.put("last_post_bytes_out_cachable", stat.lastPostBytesOutCachable);
        map.put("last_post_bytes_out_from_cache", stat.lastPostBytesOutFromCache);
        map.put("last_post_bytes_in_from_cache", stat.lastPostBytesInFromCache);
        map.put("last_post_requests_total", stat.lastPostRequestsTotal);
        map.put("last_post_requests_cachable", stat.lastPostRequestsCachable);

        map.put("last_post_doubletapped_connections", stat.lastPostDoubletappedConnections);

        map.put("last_post_responses_chunked_processed", stat.lastPostResponsesChunkedProcessed);
        map.put("last_post_bytes_in_from_network_chunked_processed", stat.lastPostBytesInFromNetworkChunkedProcessed);

        map.put("last_post_open_connections_count", stat.lastPostOpenConnectionsCount);
        map.put("last_post_open_connections_duration", stat.lastPostOpenConnectionsDuration);

        map.put("last_post_duration_millis", stat.lastPostDurationMillis);
        map.put("last_post_duration_millis_from_cache", stat.lastPostDurationMillisFromCache);

        // update_date is always reset to now and stat.updateDate is ignored. A row updated at time
        // T therefore matches findUnposted only for a cutoff greater than T.
        final java.util.Date currentDate = new java.util.Date();
        map.put("update_date", currentDate.getTime());

        // The post and attempt dates are written back from the object as they are, so an update
        // can clear or keep the marks set by markPosted and markPostAttempted.
        map.put("post_to_mmc_date", stat.postToMmcDate);
        map.put("attempt_post_to_mmc_date", stat.attemptPostToMmcDate);

        map.put("last_post_requests_served_from_cache", stat.lastPostRequestsServedFromCache);
        map.put("requests_served_from_cache", stat.requestsServedFromCache);
        map.put("original_content_length_from_network", stat.originalContentLengthFromNetwork);
        map.put("compressed_content_length_from_network", stat.compressedContentLengthFromNetwork);
        map.put("compressed_requests_total", stat.compressedRequestsTotal);
        map.put("compressed_requests_larger_than_original", stat.compressedRequestsLargerThanOriginal);

        map.put("last_post_original_content_length_from_network", stat.lastPostOriginalContentLengthFromNetwork);
        map.put("last_post_compressed_content_length_from_network", stat.lastPostCompressedContentLengthFromNetwork);
        map.put("last_post_compressed_requests_total", stat.lastPostCompressedRequestsTotal);
        map.put("last_post_compressed_requests_larger_than_original", stat.lastPostCompressedRequestsLargerThanOriginal);

        map.put("requests_throttled", stat.requestsThrottled);
        map.put("video_savings", stat.videoSavings);
        map.put("video_throttle_rate", stat.videoThrottleRate);
        map.put("last_post_requests_throttled", stat.lastPostRequestsThrottled);
        map.put("last_post_video_savings", stat.lastPostVideoSavings);
        map.put("protection_level", stat.protectionLevel);

        map.put("bytes_out_encrypted", stat.bytesOutEncrypted);
        map.put("bytes_in_encrypted", stat.bytesInEncrypted);
        map.put("bytes_out_non_encrypted", stat.bytesOutNonEncrypted);
        map.put("bytes_in_non_encrypted", stat.bytesInNonEncrypted);
        map.put("last_post_bytes_out_encrypted", stat.lastPostBytesOutEncrypted);
        map.put("last_post_bytes_in_encrypted", stat.lastPostBytesInEncrypted);
        map.put("last_post_bytes_out_non_encrypted", stat.lastPostBytesOutNonEncrypted);
        map.put("last_post_bytes_in_non_encrypted", stat.lastPostBytesInNonEncrypted);


        map.put("forwarded_requests_total", stat.forwardedRequestsTotal);
        map.put("last_post_forwarded_requests_total", stat.lastPostForwardedRequestsTotal);
        map.put("network_access_point_id", stat.accessPointRowId);
        map.put("active_network", stat.activeNetwork != null ? (long) stat.activeNetwork.ordinal() : null);
        map.put("doubletap_winners", stat.doubletapWinners);
        map.put("last_post_doubletap_winners", stat.lastPostDoubletapWinners);
        map.put("signal_level", stat.signalLevel);
        map.put("bond_mode", stat.bondMode);
        map.put("lb_threshold_diff", stat.lbThresholdDiff);
        map.put("last_post_lb_threshold_diff", stat.lastPostLbThresholdDiff);
        map.put("connections", stat.connections);
        map.put("last_post_connections", stat.lastPostConnections);
        map.put("dt_switches", stat.dtSwitches);
        map.put("last_post_dt_switches", stat.lastPostDtSwitches);

        // The row is selected by its primary key; the id is bound as a string.
        final int affectedRows = database.update("domain_statistic",
                                                 map, "_id=?",
                                                 new String[] { String.valueOf(stat.id) });

        return affectedRows;
    }


    /**
     * Removes every row of the table, using a null where clause, and logs how many rows went.
     */
    @Override
    public final void deleteAll() throws SQLException
    {
        final int rows = database.delete("domain_statistic", null, null);
        LOG.info("Deleted " + rows + " rows from domain_statistic");
    }


    /**
     * Removes every row whose domain matches the argument and logs the count; zero rows is logged
     * the same way.
     */
    @Override
    public final void deleteByDomain(final String domain) throws SQLException
    {
        // This deletes from domain_statistic, as the other methods
        // here do.
        final int rows = database.delete("domain_statistic", "domain = ?", new String[] { String.valueOf(domain) });
        LOG.info("Deleted " + rows + " rows from domain_statistic");
    }


    /**
     * Returns at most limit rows that are due for posting, oldest update_date first. A row
     * qualifies when attempt_post_to_mmc_date is 0, post_to_mmc_date differs from the given date,
     * update_date is 0 or earlier than that date, and at least one listed counter differs from its
     * last_post_* snapshot. Example: with updateDate 1000, a row with attempt date 0, post date
     * 500, update date 900, bytes_in_total 10 and last_post_bytes_in_total 5 is returned. After
     * markPosted sets both to 10 and equalizes the other listed pairs, the same row is skipped.
     */
    @Override
    public final List<ConnectionStat> findUnposted(final long updateDate, final String limit) throws SQLException
    {
        // rows never attempted, not posted at this date, and changed since the last post
        final String SQL = "SELECT * FROM domain_statistic"
                                 + " WHERE "
                                 + "attempt_post_to_mmc_date == 0 AND "
                                 + "post_to_mmc_date != ? AND "
                                 + "("
                                 + "("
                                 + "update_date = 0" + " OR " + "update_date < ?"
                                 + ") "
                                 + "AND "
                                 + "("
                                 + "bytes_in_total != last_post_bytes_in_total"
                                 + " OR "
                                 + "bytes_in_cachable != "
                                 + "last_post_bytes_in_cachable OR "
                                 + "bytes_out_total != last_post_bytes_out_total"
                                 + " OR "
                                 + "bytes_out_cachable != "
                                 + "last_post_bytes_out_cachable OR "
                                 + "bytes_out_from_cache != "
                                 + "last_post_bytes_out_from_cache OR "
                                 + "bytes_in_from_cache != "
                                 + "last_post_bytes_in_from_cache OR "
                                 + "requests_total != last_post_requests_total"
                                 + " OR "
                                 + "requests_cachable != "
                                 + "last_post_requests_cachable OR "
                                 + "responses_chunked_processed != "
                                 + "last_post_responses_chunked_processed OR "
                                 + "bytes_in_from_network_chunked_processed != "
                                 + "last_post_bytes_in_from_network_chunked_processed OR "
                                 + "open_connections_count != "
                                 + "last_post_open_connections_count OR "
                                 + "open_connections_duration != "
                                 + "last_post_open_connections_duration OR "
                                 + "duration_millis != "
                                 + "last_post_duration_millis OR "
                                 + "duration_millis_from_cache != "
                                 + "last_post_duration_millis_from_cache OR "
                                 + "bytes_out_encrypted != "
                                 + "last_post_bytes_out_encrypted OR "
                                 + "bytes_in_encrypted != "
                                 + "last_post_bytes_in_encrypted OR "
                                 + "bytes_out_non_encrypted != "
                                 + "last_post_bytes_out_non_encrypted OR "
                                 + "bytes_in_non_encrypted != "
                                 + "last_post_bytes_in_non_encrypted OR "
                                 + "connections != last_post_connections OR "
                                 + "doubletap_winners != last_post_doubletap_winners"
                                 + " OR lb_threshold_diff != "
                                 + "last_post_lb_threshold_diff OR dt_switches"
                                 + " != last_post_dt_switches"
                                 + ")"
                                 + ") "
                                 + "ORDER BY update_date LIMIT ?";

        // Bind order follows the placeholders: the first ? is the post_to_mmc_date comparison, the
        // second the update_date cutoff (both take updateDate), and the third the LIMIT. The limit
        // is taken as a String and bound unchanged.
        final String[] selectionArgs = new String[] { String.valueOf(updateDate), String.valueOf(updateDate), limit };

        // Rows are mapped with the same NetworkStatsMapper as findByDomain and getStore, so they
        // carry id and snapshot fields for the mark methods.
        final List<ConnectionStat> stats = database.queryList(SQL, selectionArgs, new NetworkStatsMapper());

        return stats;
    }


    /**
     * Records a successful post for each given stat. Its current counters become the new
     * last_post_* snapshot, and post_to_mmc_date is set to postDate. Returns the total number of
     * rows updated, the sum over the list, so ids that match no row add 0.
     */
    @Override
    public final int markPosted(final List<ConnectionStat> files, final long postDate) throws SQLException
    {
        // A MutableInt is used because the anonymous Refreshable can only capture effectively
        // final locals; the callback adds to it and the method reads it after refresh returns.
        final MutableInt counter = new MutableInt();

        // An empty list returns 0 without calling refresh.
        if (files.size() == 0) {
            return 0;
        }

        // The per-row loop is passed as a callback to the inherited refresh, which decides how and
        // when it runs against the database.
        super.refresh(new Refreshable() {

            @Override
            public final void refresh() throws SQLException
            {
                // One UPDATE per stat, keyed by its id. The values come from the in-memory
                // objects, not from re-reading the rows, so the snapshot reflects what was read
                // when the list was built.
                for (final ConnectionStat s : files) {
                    try {
                        // copy the current counters into the last_post columns
                        final BindValues map = new BindValues();
                        map.put("last_post_bytes_in_total", s.bytesInTotal);
                        map.put("last_post_bytes_in_cachable", s.bytesInCachable);
                        map.put("last_post_bytes_out_total", s.bytesOutTotal);
                        map.put("last_post_bytes_out_cachable", s.bytesOutCachable);
                        map.put("last_post_bytes_out_from_cache", s.bytesOutFromCache);
                        map.put("last_post_bytes_in_from_cache", s.bytesInFromCache);
                        map.put("last_post_requests_total", s.requestsTotal);
                        map.put("last_post_requests_cachable", s.requestsCachable);
                        map.put("last_post_responses_chunked_processed", s.responsesChunkedProcessed);
                        map.put("last_post_bytes_in_from_network_chunked_processed", s.bytesInFromNetworkChunkedProcessed);
                        map.put("last_post_open_connections_count", s.openConnectionsCount);
                        map.put("last_post_open_connections_duration", s.openConnectionsDuration);
                        map.put("last_post_requests_served_from_cache", s.requestsServedFromCache);
                        map.put("last_post_duration_millis", s.durationMillis);
                        map.put("last_post_duration_millis_from_cache", s.durationMillisFromCache);
                        map.put("last_post_original_content_length_from_network", s.originalContentLengthFromNetwork);
                        map.put("last_post_compressed_content_length_from_network", s.compressedContentLengthFromNetwork);
                        map.put("last_post_compressed_requests_total", s.compressedRequestsTotal);
                        map.put("last_post_compressed_requests_larger_than_original", s.compressedRequestsLargerThanOriginal);
                        map.put("last_post_bytes_out_encrypted", s.bytesOutEncrypted);
                        map.put("last_post_bytes_in_encrypted", s.bytesInEncrypted);
                        map.put("last_post_bytes_out_non_encrypted", s.bytesOutNonEncrypted);
                        map.put("last_post_bytes_in_non_encrypted", s.bytesInNonEncrypted);
                        map.put("last_post_doubletapped_connections", s.doubletappedConnections);
                        map.put("last_post_doubletap_winners", s.doubletapWinners);
                        map.put("last_post_lb_threshold_diff", s.lbThresholdDiff);
                        map.put("last_post_connections", s.connections);
                        map.put("last_post_dt_switches", s.dtSwitches);
                        // Setting the post date to postDate also excludes the row from a
                        // findUnposted call that passes the same date as updateDate, through the
                        // post_to_mmc_date != ? condition.
                        map.put("post_to_mmc_date", postDate);
                        // The affected-row count of each UPDATE is added to the shared counter.
                        counter.add(database.update("domain_statistic",
                                                  map, "_id=?", new String[] { String.valueOf(s.id) }));
                    } catch (final RuntimeException e) {
                        // Runtime failures are rewrapped as SQLException, which ends the loop, so
                        // any remaining stats are not updated.
                        throw new SQLException(e);
                    }
                }
            }
        });
        return counter.intValue();
    }


    /**
     * Stamps each given row with attemptDate and returns the summed affected-row count. Any
     * nonzero stamp keeps a row out of findUnposted, whose first condition requires
     * attempt_post_to_mmc_date to be 0.
     */
    @Override
    public final int markPostAttempted(final List<ConnectionStat> files, final long attemptDate)
            throws SQLException
    {
        // Same shared-counter pattern as markPosted, needed because the callback cannot assign to
        // a captured local.
        final MutableInt counter = new MutableInt();

        // An empty list short-circuits to 0 without calling refresh.
        if (files.size() == 0) {
            return 0;
        }

        super.refresh(new Refreshable() {

            @Override
            public final void refresh() throws SQLException
            {
                for (final ConnectionStat s : files) {
                    try {
                        final BindValues map = new BindValues();
                        // Only the attempt column is written; counters, snapshots and
                        // post_to_mmc_date stay unchanged.
                        map.put("attempt_post_to_mmc_date", attemptDate);
                        counter.add(database.update("domain_statistic", map, "_id=?", new String[] { String.valueOf(s.id) }));
                    } catch (final RuntimeException e) {
                        // As in markPosted, a runtime failure ends the loop as a SQLException.
                        throw new SQLException(e);
                    }
                }
            }
        });
        return counter.intValue();
    }

    /** Maps a row of the top domains query to a summary entry. */
    final static class SummaryRowMapper implements CursorMapper
    {
        /**
         * The private constructor leaves construction to the enclosing class, as findSummaries
         * does.
         */
        private SummaryRowMapper()
        {
        }

        /**
         * Copies five columns of the current cursor row into a new CacheEntryInfo. The result
         * query must therefore expose the columns domain, bytes_in_total, bytes_out_total,
         * bytes_out_from_cache and update_date under exactly these names.
         */
        @Override
        public final Object map(final RowCursor cursor) throws SQLException
        {
            final CacheEntryInfo info = new CacheEntryInfo();

            // Columns are read by name, so their order in the query does not matter.
            info.domain = cursor.getString("domain");
            info.bytesInTotal = cursor.getLong("bytes_in_total");
            info.bytesOutTotal = cursor.getLong("bytes_out_total");
            info.bytesOutFromCache = cursor.getLong("bytes_out_from_cache");
            info.updateDate = cursor.getLong("update_date");

            return info;
        }
    }
}
