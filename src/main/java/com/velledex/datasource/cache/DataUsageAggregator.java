/*
 * Drains three kinds of pending statistic aggregates from an intermediate store and merges them
 * into DAO-backed tables. It also flushes a blocked-request counter and server quota and, at most
 * once per configured interval, refreshes known domains, deletes old tracked-resource rows and
 * sets blacklist retention. Collaborators are public fields assigned from outside, and each step
 * logs and skips when one it needs is null. A pass runs request, resource and open-connection
 * aggregation in that order, then does the housekeeping; the request pass uses per-pass caches so
 * rows inserted or merged for one key are found again by later keys without re-querying.
 */
package com.velledex.datasource.cache;

import com.velledex.common.cache3.AccountDao;
import com.velledex.common.cache3.CacheStore;
import com.velledex.common.cache3.FileDao;
import com.velledex.common.cache3.MessageStore;
import com.velledex.common.cache3.Refreshable;
import com.velledex.common.cache3.TrafficDao;
import com.velledex.common.cachestats.CacheEntryInfo;
import com.velledex.common.cachestats.CacheTally;
import com.velledex.common.cachestats.CacheUsageBase;
import com.velledex.common.cachestats.CacheUsageView;
import com.velledex.common.cachestats.ConnectionStat;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.domain.DomainUtils;
import com.velledex.agent.core.task.AccountCache;
import com.velledex.cache4.ServerQuotaOperations;
import com.velledex.core.TextUtils2;
import com.velledex.device.BlacklistStore;
import com.velledex.n.aggregation.model.DomainTimeKey;
import com.velledex.n.aggregation.model.RequestAggregateKey;
import com.velledex.n.aggregation.model.StatisticAggregate;
import com.velledex.n.aggregation.model.StatisticGroupKey;
import com.velledex.n.aggregation.model.StatisticStore;
import com.velledex.core.logging.LoggerFactory2;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

/**
 * Single-instance enum, so every caller shares the same collaborator fields, blocked counter and
 * post-processing timestamp.
 */
public enum DataUsageAggregator {
    INSTANCE;

    private static final Logger logger = LoggerFactory2.INSTANCE
        .getLogger(DataUsageAggregator.class.getSimpleName());
    /**
     * Chooses the lookup key for daily usage rows. When false, the referer domain is always used.
     * When true, the referer domain is used only for sources the config marks as browser apps, and
     * the source name is used otherwise.
     */
    public static boolean browserAppMode = true;

    /**
     * Collaborator fields start null and are assigned from outside; each aggregation step checks
     * the ones it needs before touching them.
     */
    public StatisticStore dataUsageIntermediateStorage = null;
    public AggregationManager aggregatorIntermediate = null;
    public MessageStore connectionStatStorage = null;
    public FileDao domainStatStorage = null;
    public AccountDao trackedResourceStorage = null;
    public TrafficDao userStatStorage = null;
    public TrafficDao openConnectionStorage = null;
    public BlacklistStore domainBlacklist = null;
    public GlobalConfig globalConfig = null;
    public AccountCache dataUsageStore = null;
    public ServerQuotaOperations serverQuotaManager = null;

    /**
     * Starts at zero, so the first pass that reaches the interval check runs post-processing at
     * once; it is then set at the end of each tracked-resource deletion attempt.
     */
    private long lastPostProcessingTime = 0L;

    /**
     * Counts blocked events between passes; aggregateStats swaps it to zero and adds the count
     * back if the write fails.
     */
    private AtomicInteger blockedCount = new AtomicInteger();
    public CacheStore blockedCountStorage;

    /**
     * Only calls made through this method are serialized on the instance lock; aggregateStats
     * itself takes no lock.
     */
    public final synchronized void run() {
        aggregateStats();
    }

    /**
     * Returns the number of keys handled by request, resource and open-connection aggregation, in
     * that order. Any Throwable is caught and logged, and counts filled in before the failure are
     * kept in the result.
     */
    public final int[] aggregateStats() {
        final int[] retVal = { 0, 0, 0 };
        try {
            retVal[0] = aggregateRequestStats();
            retVal[1] = aggregateResourceStats();
            retVal[2] = aggregateOpenConnectionStats();

            // getAndSet takes the counter and zeroes it atomically, so increments made while the
            // write runs land in the next pass. With no storage configured, the counter is left
            // untouched and keeps growing.
            int blockedCount = this.blockedCountStorage == null ? 0 : this.blockedCount.getAndSet(0);
            if (blockedCount > 0) {
                try {
                    this.blockedCountStorage.open();
                    // Passes the drained count to the store and logs the value it returns as the
                    // new total.
                    long newTotal = this.blockedCountStorage.getAccountUsage(blockedCount);
                    logger.info("New blocked count total: {}", newTotal);
                } catch (SQLException e) {
                    logger.warn("Error incrementing blocked count, restoring count="
                        .concat(String.valueOf((blockedCount))), e);
                    // put the count back so it is written on the next run
                    this.blockedCount.addAndGet(blockedCount);
                }
            }

            // The quota flush runs every pass and does not depend on the three configuration
            // checks below.
            if (serverQuotaManager == null) {
                logger.error("ServerQuotaManager not configured");
            } else {
                try {
                    logger.debug("Flushing Server Quota to database");
                    serverQuotaManager.flush();
                } catch (SQLException e) {
                    logger.warn("Error updating Server Quota in DB", e);
                }
            }

            // These checks gate only the post-processing below; the three aggregation steps above
            // have already run.
            if (trackedResourceStorage == null) {
                logger.warn("No TrackedResourceDataSource configured, skipping processing");
                return retVal;
            }
            if (globalConfig == null) {
                logger.warn("No GlobalConfig configured, skipping processing");
                return retVal;
            }
            if (domainBlacklist == null) {
                logger.warn("No DomainBlacklist configured, skipping processing");
                return retVal;
            }

            assert (globalConfig != null);
            // post-processing runs at most once per configured interval
            if (System.currentTimeMillis() > lastPostProcessingTime +
                TimeUnit.MILLISECONDS.convert(
                    globalConfig.getDataUsagePostProcessingIntervalMinutes(),
                    TimeUnit.MINUTES)) {
                // A failure while loading top sites is logged and does not stop the deletion step
                // that follows.
                try {
                    final List<CacheEntryInfo> topSites = getTopSites2();
                    if (aggregatorIntermediate != null) {
                        aggregatorIntermediate.setKnownDomains(topSites);
                    } else {
                        logger.warn("DataUsageAggregatorIntermediate not configured");
                    }
                } catch (SQLException e) {
                    logger.error("Database error", e);
                }
                try {
                    trackedResourceStorage.open();
                    Calendar older = Calendar.getInstance();
                    // Moves back by the configured cutoff days from now; for example, 30 days
                    // gives a cutoff exactly 30 days before the current time, and older rows are
                    // deleted.
                    older.add(Calendar.DATE, globalConfig.getDataUsageStatisticsCutoffDays() * -1);
                    int deleted = trackedResourceStorage.deleteOlderThan(older.getTimeInMillis());
                    logger.info("Deleted {} rows older than {}", deleted, older.toString());
                } catch (SQLException e) {
                    logger.error("Database error", e);
                } catch (Throwable t) {
                    logger.error("Error processing", t);
                } finally {
                    // Set even when deletion fails, so a failing database is retried only after a
                    // full interval rather than on every pass.
                    lastPostProcessingTime = System.currentTimeMillis();
                }
                try {
                    // The retention date comes from DomainUtils.offsetDate with the negated
                    // blocked-domain cutoff days. All other fields are passed as null or zero.
                    domainBlacklist.setRetention(
                        DomainUtils.offsetDate(
                            null,
                            null,
                            null,
                            -globalConfig.getBlockedDomainsCutoffDays(),
                            0, 0, 0, 0));
                } catch (SQLException e) {
                    logger.warn("Error deleting old blocked items", e);
                }
            }
        } catch (Throwable t) {
            logger.error("Unexpected error aggregating stats: cnt={}" + Arrays.toString(retVal), t);
        }
        // Reached both after normal completion and after a caught Throwable.
        return retVal;
    }

    /**
     * Folds drained per-resource aggregates into tally rows keyed by domain and resource. The
     * request count grows by one per aggregate, not by the aggregate's own request count. The
     * last request date is overwritten with the latest day. A database error on one key is logged and the
     * loop continues. The drain has already emptied the intermediate store, so failed keys are not
     * retried.
     */
    private int aggregateResourceStats() {
        // Returns before draining, so this method removes nothing from the intermediate store when
        // storage is missing.
        if (trackedResourceStorage == null) {
            logger.warn("No TrackedResourceDataSource configured, skipping processing");
            return 0;
        }
        int stats = 0;
        if (dataUsageIntermediateStorage == null) {
            logger.warn("No DataUsageIntermediateStorage configured, skipping processing");
            return 0;
        }
        // Each group key maps to all aggregates recorded for it since the last drain, and the
        // whole list is folded into one tally row.
        final Map<StatisticGroupKey, List<StatisticAggregate>> iStats =
            dataUsageIntermediateStorage.drainConnectionAggregates();
        logger.info("ResourceStats - Got {} entries", iStats.size());
        AccountDao dataSource = trackedResourceStorage;

        try {
            dataSource.open();

            for (StatisticGroupKey key : iStats.keySet()) {
                // Counts keys, not aggregates, and counts a key even when its database write later
                // fails.
                ++stats;
                CacheTally cstats = new CacheTally();
                cstats.domain = key.domain;
                cstats.resourceName = key.statSourceName;
                cstats.lastRequestDate = key.timestamp;

                for (StatisticAggregate aggr : iStats.get(key)) {
                    cstats.requests += 1;
                    // For example, two aggregates with 100 request bytes and 400 response bytes
                    // each give bytesIn = 1000; bytesOut sums the connect and transfer millis
                    // fields in the same way.
                    cstats.bytesIn += aggr.totalRequestBytes + aggr.totalResponseBytes;
                    cstats.bytesOut += aggr.totalConnectMillis + aggr.totalTransferMillis;
                }

                try {
                    // An existing row for the same domain and resource name is updated by adding
                    // this pass's totals; otherwise a new row is inserted with them.
                    CacheTally monthlyStats = dataSource.getStatistic(key.domain, key.statSourceName);
                    if (monthlyStats == null) {
                        dataSource.insertStatistic(cstats.domain, cstats.resourceName, cstats.requests, cstats.bytesIn,
                            cstats.bytesOut, cstats.lastRequestDate);
                    } else {
                        monthlyStats.bytesIn += cstats.bytesIn;
                        monthlyStats.bytesOut += cstats.bytesOut;
                        monthlyStats.requests += cstats.requests;
                        monthlyStats.lastRequestDate = cstats.lastRequestDate;
                        dataSource.updateStatistic(monthlyStats.domain, monthlyStats.resourceName,
                            monthlyStats.requests, monthlyStats.bytesIn, monthlyStats.bytesOut,
                            monthlyStats.lastRequestDate);
                    }
                } catch (SQLException e) {
                    logger.error("Database error", e);
                }
            }
        } catch (SQLException e) {
            // If opening fails, no key is written and the drained map is discarded with this
            // method's local state.
            logger.error("Error opening database", e);
        }
        return stats;
    }

    /**
     * Drains pending aggregates and records only open-connection count and duration on the
     * matching connection-stat rows, inserting a row when none matches. Returns the number of keys
     * handled.
     */
    private int aggregateOpenConnectionStats() {
        if (domainStatStorage == null) {
            logger.warn("Data sources not configured, skipping processing");
            return 0;
        }
        int stats = 0;
        if (dataUsageIntermediateStorage == null) {
            logger.warn("No DataUsageIntermediateStorage configured, skipping processing");
            return 0;
        }
        final Map<RequestAggregateKey, List<StatisticAggregate>> iStats =
            dataUsageIntermediateStorage.drainPendingAggregates();
        logger.info("OpenConnectionStats - Got {} entries", iStats.size());
        FileDao dataSource = domainStatStorage;

        try {
            dataSource.open();

            for (RequestAggregateKey key : iStats.keySet()) {
                ++stats;
                // Logs every key at warn level, once per key per pass.
                logger.warn("RequestStatisticAggregateKey values={}", key.toString());
                // Every key dimension is copied because findConnectionStat matches stored rows on
                // all of them.
                ConnectionStat newStats = new ConnectionStat();
                newStats.domain = key.domain;
                newStats.statSource = key.statSource;
                newStats.statSourceName = key.statSourceName;
                newStats.tunnelled = key.tunnelled;
                newStats.operatingMode = key.operatingMode;
                newStats.domainCached = key.domainCached;
                newStats.connectionType = key.connectionType;
                newStats.connectionSubType = key.connectionSubType;
                newStats.optimizationLevel = key.optimizationLevel;
                newStats.serverRegionHost = key.serverRegionHost;
                newStats.serverRegionPort = key.serverRegionPort;
                newStats.videoThrottleRate = key.videoThrottleRate;
                newStats.protectionLevel = key.protectionLevel;
                newStats.accessPointRowId = key.networkAccessPointId;
                newStats.activeNetwork = key.activeNetwork;
                newStats.signalLevel = key.signalLevel;
                newStats.bondMode = key.bondMode;

                // For example, aggregates with timedCount 2 and 3 and durations 100 and 250 ms
                // give a count of 5 and a duration of 350 ms.
                for (StatisticAggregate aggr : iStats.get(key)) {
                    newStats.openConnectionsCount += aggr.timedCount;
                    newStats.openConnectionsDuration += aggr.totalDurationMillis;
                }

                try {
                    // Loads all rows for the domain, then picks the first one whose every
                    // dimension equals the key.
                    ConnectionStat current = findConnectionStat(
                        dataSource.findByDomain(key.domain), key);
                    if (current != null) {
                        // mergeConnectionStat adds every counter of newStats onto the stored row
                        // in place before it is written back.
                        current = mergeConnectionStat(current, newStats);
                        dataSource.update(current);
                    } else {
                        // createDate is set only when a row is first inserted; updates keep the
                        // original date.
                        newStats.createDate = new Date().getTime();
                        dataSource.insert(newStats);
                    }
                } catch (SQLException e) {
                    logger.error("Database error", e);
                }
            }
        } catch (SQLException e) {
            logger.error("Error opening database", e);
        }
        return stats;
    }

    /**
     * Returns the first row created in the same calendar month and year as timeKey (default time
     * zone) whose lookup key, ssid and server host match case-insensitively and whose connection
     * type, optimization level and port are equal; returns null if none matches. For example, a
     * timeKey in March matches a row created any day of March of the same year but not one from
     * February. The lookup key, ssid and host of current must be non-null, because
     * equalsIgnoreCase is called on them.
     */
    private static CacheUsageView findMonthlyStat(
        CacheUsageView current,
        Date timeKey,
        List<? extends CacheUsageView> monthlyStats) {

        CacheUsageView result = null;

        Calendar c = Calendar.getInstance();
        // A single Calendar is reused for every candidate row and is reset from that row's create
        // date on each iteration.
        Calendar e = Calendar.getInstance();
        c.setTime(timeKey);

        for (CacheUsageView monthlyStat : monthlyStats) {
            e.setTimeInMillis(monthlyStat.getCreateDate());
            if ((c.get(Calendar.MONTH) == e.get(Calendar.MONTH)) &&
                (c.get(Calendar.YEAR) == e.get(Calendar.YEAR)) &&
                current.getLookupKey().equalsIgnoreCase(monthlyStat.getLookupKey()) &&
                current.getSsid().equalsIgnoreCase(monthlyStat.getSsid()) &&
                current.getConnectionType() == monthlyStat.getConnectionType() &&
                current.getOptimizationLevel() == monthlyStat.getOptimizationLevel() &&
                current.getServerRegionHost().equalsIgnoreCase(monthlyStat.getServerRegionHost()) &&
                current.getServerRegionPort() == monthlyStat.getServerRegionPort()) {

                result = monthlyStat;
                break;
            }
        }

        return result;
    }

    /**
     * Needs all four stores. It drains request aggregates, optionally rolls user rows into monthly
     * rows, then for each key merges daily usage into userDS and connection counters into domain
     * rows, and finally inserts per-domain response-byte totals. Returns the number of keys
     * handled. A failure to open any store skips all writing, and the drained entries are dropped.
     */
    private int aggregateRequestStats() {
        if (domainStatStorage == null ||
            connectionStatStorage == null ||
            userStatStorage == null ||
            openConnectionStorage == null) {

            logger.warn("Data sources not configured, skipping processing");
            return 0;
        }
        int stats = 0;
        if (dataUsageIntermediateStorage == null) {
            logger.warn("No DataUsageIntermediateStorage configured, skipping processing");
            return 0;
        }

        final Map<RequestAggregateKey, List<StatisticAggregate>> iStats =
            dataUsageIntermediateStorage.drainRequestAggregates();
        logger.info("RequestStats - Got {} entries", iStats.size());
        FileDao dataSource = domainStatStorage;
        MessageStore connDS = connectionStatStorage;
        TrafficDao userDS = userStatStorage;
        TrafficDao openConnDS = openConnectionStorage;

        try {
            dataSource.open();
            connDS.open();
            openConnDS.open();
            userDS.open();

            // fold user statistics into monthly rows, then remove the processed user rows
            if (openConnDS.isExpired()) {
                // Set on any insert or batch failure; only then are the stores closed and reopened
                // in the finally block.
                boolean errors = false;
                try {
                    final TrafficDao dsu = userDS;
                    final TrafficDao dso = openConnDS;
                    // User rows created since the configured number of weeks back are the
                    // candidates for rolling into monthly rows.
                    final List<CacheUsageView> userStats =
                        dsu.findAllSince(DomainUtils.offsetDate(
                            null, null,
                            -globalConfig.getUserStatisticsWeeks(),
                            null, 0, 0, 0, 0));
                    List<CacheUsageView> aStats = new ArrayList<CacheUsageView>();
                    List<CacheUsageView> procUsers = new ArrayList<CacheUsageView>();

                    // A null result becomes an empty list, so inserted rows can still be appended
                    // to it below.
                    final List<CacheUsageView> foundMonthly = openConnDS.findAll();
                    final List<CacheUsageView> monthlyStats = foundMonthly != null ?
                        foundMonthly : new ArrayList<CacheUsageView>();
                    // For each user row, the persisted monthly rows are searched first, then the
                    // rows already matched in this pass.
                    for (final CacheUsageView userStat : userStats) {
                        Date date = new Date(userStat.getCreateDate());
                        CacheUsageView monthlyStat = null;

                        if (monthlyStats != null) {
                            monthlyStat = findMonthlyStat(
                                userStat, date, monthlyStats);
                        }
                        if (monthlyStat == null) {
                            monthlyStat = findMonthlyStat(
                                userStat, date, aStats);
                        }

                        if (monthlyStat != null) {
                            // Adds every counter of the user row onto the matched monthly row in
                            // memory; the database is written only later, by the update statements
                            // built from these totals.
                            monthlyStat.addBytesFromCacheTotal(userStat.getBytesFromCacheTotal());
                            monthlyStat.addBytesTotal(userStat.getBytesTotal());
                            monthlyStat.addCachedRequestTime(userStat.getCachedRequestTime());
                            monthlyStat.addNonCachedRequestTime(userStat.getNonCachedRequestTime());
                            monthlyStat.addOriginalContentLengthFromNetwork(userStat.getOriginalContentLengthFromNetwork());
                            monthlyStat.addCompressedContentLengthFromNetwork(userStat.getCompressedContentLengthFromNetwork());
                            monthlyStat.addBytesInEncrypted(userStat.getBytesInEncrypted());
                            monthlyStat.addBytesOutEncrypted(userStat.getBytesOutEncrypted());
                            monthlyStat.addBytesInNonEncrypted(userStat.getBytesInNonEncrypted());
                            monthlyStat.addBytesOutNonEncrypted(userStat.getBytesOutNonEncrypted());
                            monthlyStat.addRequestsThrottled(userStat.getRequestsThrottled());
                            monthlyStat.addVideoSavings(userStat.getVideoSavings());
                            monthlyStat.addRequestsTotal(userStat.getRequestsTotal());
                            // The monthly row is queued for an update and the user row for
                            // deletion. The same row object can be queued more than once when
                            // several user rows fall into one month, and each queued entry yields
                            // an update built from the row's final totals.
                            aStats.add(monthlyStat);
                            procUsers.add(userStat);
                        } else {
                            try {
                                // With no monthly match, the user row is inserted as a new monthly
                                // row. The returned row joins monthlyStats, so a later user row of
                                // the same month merges into it; for example, two March user rows
                                // with no March monthly row give one insert followed by one merge.
                                CacheUsageView ms = dso.insert(userStat);
                                procUsers.add(userStat);
                                monthlyStats.add(ms);
                            } catch (SQLException e) {
                                // A failed insert leaves the user row out of procUsers, so it is
                                // not deleted and is picked up again on a later expired pass.
                                errors = true;
                                logger.error(
                                    "Database error inserting monthly stat row", e);
                            }
                        }
                    }

                    final List<CacheUsageView> monthlyRows = aStats;
                    final List<CacheUsageView> userRows = procUsers;

                    // The callback issues all monthly updates before any user-row deletes, so if
                    // an update throws, the deletes after it in the callback are not run.
                    openConnDS.execute(new Refreshable() {
                        @Override
                        public final void refresh() throws SQLException {
                            for (CacheUsageView monthlyRow : monthlyRows) {
                                // Builds the update SQL for the row and runs it through the same
                                // store.
                                String key = dso.updateStatement(monthlyRow);
                                dso.execSql(key);
                            }
                            for (CacheUsageView userRow : userRows) {
                                String key = dsu.deleteStatement(userRow.getRowId());
                                dsu.execSql(key);
                            }
                        }
                    });
                } catch (SQLException e) {
                    logger.error("Monthly Database error, transactions", e);
                    errors = true;
                } finally {
                    // Both stores are closed only after a failure. userDS is then reopened, since
                    // the per-key loop below still uses it.
                    if (errors) {
                        openConnDS.close();
                        userDS.close();
                        userDS.open();
                    }
                }
            }

            // response bytes per domain, time and connection type
            Map<DomainTimeKey, Long> totals = new HashMap<DomainTimeKey, Long>();
            // Caches daily usage rows per lookup key for this pass, loaded once from userDS, so
            // rows inserted or merged for earlier keys are found by later keys.
            Map<String, List<CacheUsageView>> appStats = new HashMap<String, List<CacheUsageView>>();
            // Caches connection-stat rows per domain for this pass, in the same way as appStats.
            Map<String, List<ConnectionStat>> domainStats = new HashMap<String, List<ConnectionStat>>();

            for (RequestAggregateKey key : iStats.keySet()) {
                ++stats;
                if (logger.isDebugEnabled())
                    logger.debug("Aggregating: domain={} src={} networkAccessPointId={}", key.domain, key.statSource, key.networkAccessPointId);
                ConnectionStat newStats = new ConnectionStat();
                newStats.domain = key.domain;
                newStats.statSource = key.statSource;
                newStats.statSourceName = key.statSourceName;
                newStats.tunnelled = key.tunnelled;
                newStats.operatingMode = key.operatingMode;
                newStats.domainCached = key.domainCached;
                newStats.connectionType = key.connectionType;
                newStats.connectionSubType = key.connectionSubType;
                newStats.optimizationLevel = key.optimizationLevel;
                newStats.serverRegionHost = key.serverRegionHost;
                newStats.serverRegionPort = key.serverRegionPort;
                newStats.videoThrottleRate = key.videoThrottleRate;
                newStats.protectionLevel = key.protectionLevel;
                newStats.accessPointRowId = key.networkAccessPointId;
                newStats.activeNetwork = key.activeNetwork;
                newStats.signalLevel = key.signalLevel;
                newStats.bondMode = key.bondMode;

                // Holds the daily usage totals for this key; its fields mirror the dimensions that
                // findBrowserStat compares.
                CacheUsageBase current = new CacheUsageBase();
                current.setSsid(key.statSource);
                // For example, with browserAppMode true and a source the config does not mark as a
                // browser app, the source name becomes the lookup key; with browserAppMode false,
                // the referer domain is always used.
                if (!browserAppMode || (globalConfig != null &&
                    globalConfig.isBrowserApp(key.statSource))) {
                    current.setLookupKey(key.refererDomain);
                } else {
                    current.setLookupKey(key.statSourceName);
                }
                // The key's timestamp is used only until an insert, which replaces it with the
                // start of the current day.
                current.setCreateDate(key.timestamp);
                current.setConnectionType(key.connectionType);
                current.setServerRegionHost(key.serverRegionHost);
                current.setServerRegionPort(key.serverRegionPort);
                current.setOptimizationLevel(key.optimizationLevel);
                current.setVideoThrottleRate(key.videoThrottleRate);
                current.setProtectionLevel(key.protectionLevel);
                current.setActiveNetwork(key.activeNetwork);

                for (StatisticAggregate aggr : iStats.get(key)) {
                    // Bytes in and out from the cache make the saved total; all four byte counts
                    // make the total traffic.
                    current.addBytesFromCacheTotal(aggr.totalResponseBytes + aggr.totalTransferMillis);
                    current.addBytesTotal(aggr.totalResponseBytes + aggr.totalTransferMillis
                        + aggr.totalRequestBytes + aggr.totalConnectMillis);
                    // Cached time takes totalBytesOut and non-cached time takes the rest of
                    // totalBytesIn; for example, 500 and 200 give 200 cached and 300 non-cached.
                    current.addCachedRequestTime(aggr.totalBytesOut);
                    current.addNonCachedRequestTime(aggr.totalBytesIn - aggr.totalBytesOut);
                    current.addOriginalContentLengthFromNetwork(aggr.maxLatency);
                    current.addCompressedContentLengthFromNetwork(aggr.totalLatency);
                    current.addBytesInEncrypted(aggr.totalCacheBytes);
                    current.addBytesOutEncrypted(aggr.totalCacheMisses);
                    current.addBytesInNonEncrypted(aggr.totalPeerBytes);
                    current.addBytesOutNonEncrypted(aggr.totalPeerMillis);
                    current.addRequestsThrottled(aggr.totalRetries);
                    current.addVideoSavings(aggr.totalTimeoutMillis);
                    current.addRequestsTotal(aggr.requestCount);
                    current.addDoubletapWinners(aggr.privateCount);
                    newStats.bytesInTotal += aggr.totalRequestBytes + aggr.totalResponseBytes;
                    newStats.bytesOutTotal += aggr.totalConnectMillis + aggr.totalTransferMillis;
                    newStats.bytesOutFromCache += aggr.totalTransferMillis;
                    newStats.bytesInFromCache += aggr.totalResponseBytes;

                    // Keys that share domain, timestamp, connection type and subtype share one
                    // total. For example, response bytes of 300 and 200 from two such keys give a
                    // single total of 500.
                    DomainTimeKey connKey = new DomainTimeKey(key.domain, key.timestamp,
                        key.connectionType, key.connectionSubType);
                    Long currentTotal = totals.get(connKey);
                    if (currentTotal == null) {
                        currentTotal = 0L;
                    }
                    totals.put(connKey, currentTotal + aggr.totalResponseBytes);
                    newStats.requestsTotal += aggr.requestCount;
                    // Cacheable counters grow only for keys flagged cacheable, while the totals
                    // above grow for every key.
                    if (key.cacheable) {
                        newStats.bytesInCachable += aggr.totalRequestBytes + aggr.totalResponseBytes;
                        newStats.bytesOutCachable += aggr.totalConnectMillis + aggr.totalTransferMillis;
                        newStats.requestsCachable += aggr.requestCount;
                    }
                    newStats.requestsServedFromCache += aggr.nonEmptyCount;

                    // Chunked counters add the request count and request bytes only for keys
                    // flagged as chunked.
                    if (key.bytesInChunked) {
                        newStats.responsesChunkedProcessed += aggr.requestCount;
                        newStats.bytesInFromNetworkChunkedProcessed += aggr.totalRequestBytes;
                    }
                    newStats.durationMillis += aggr.totalBytesIn;
                    newStats.durationMillisFromCache += aggr.totalBytesOut;
                    newStats.originalContentLengthFromNetwork += aggr.maxLatency;
                    newStats.compressedContentLengthFromNetwork += aggr.totalLatency;
                    newStats.compressedRequestsTotal += aggr.compressedCount;
                    newStats.compressedRequestsLargerThanOriginal += aggr.throttledCount;
                    newStats.bytesInEncrypted += aggr.totalCacheBytes;
                    newStats.bytesOutEncrypted += aggr.totalCacheMisses;
                    newStats.bytesInNonEncrypted += aggr.totalPeerBytes;
                    newStats.bytesOutNonEncrypted += aggr.totalPeerMillis;
                    newStats.requestsThrottled += aggr.totalRetries;
                    newStats.videoSavings += aggr.totalTimeoutMillis;
                    newStats.forwardedRequestsTotal += aggr.trustedCount;
                    newStats.doubletappedConnections += aggr.resetCount;
                    newStats.doubletapWinners += aggr.privateCount;
                    newStats.lbThresholdDiff += aggr.totalSentAt;
                    newStats.connections += aggr.roamingCount;
                    newStats.dtSwitches += aggr.persistentCount;
                }

                // A null lookup key is replaced with an empty string so it can serve as a map key
                // and a query argument; findBrowserStat maps null to empty in the same way.
                if (current.getLookupKey() == null) {
                    current.setLookupKey("");
                }

                try {
                    List<CacheUsageView> appList;
                    // The first time a lookup key appears in this pass, its rows for the start of
                    // the current day are loaded. The day comes from the current time, not from
                    // the key's timestamp, so every aggregate is merged into today's row.
                    if (!appStats.containsKey(current.getLookupKey())) {
                        appList = userDS.findByRefererAndDate(current.getLookupKey(),
                            DomainUtils.startOfDay(System.currentTimeMillis()));
                        appStats.put(current.getLookupKey(), appList);
                    } else {
                        appList = appStats.get(current.getLookupKey());
                    }
                    // A matching row must also have been created at the start of today; otherwise
                    // a new row is inserted.
                    CacheUsageBase appStat = findBrowserStat(appList, key);
                    if (appStat != null) {
                        // The row is removed and added again, so the list keeps a single entry for
                        // it while it is merged.
                        appList.remove(appStat);
                        appStat.addBytesFromCacheTotal(current.getBytesFromCacheTotal());
                        appStat.addBytesTotal(current.getBytesTotal());
                        appStat.addCachedRequestTime(current.getCachedRequestTime());
                        appStat.addNonCachedRequestTime(current.getNonCachedRequestTime());
                        appStat.addOriginalContentLengthFromNetwork(current.getOriginalContentLengthFromNetwork());
                        appStat.addCompressedContentLengthFromNetwork(current.getCompressedContentLengthFromNetwork());
                        appStat.addBytesInEncrypted(current.getBytesInEncrypted());
                        appStat.addBytesOutEncrypted(current.getBytesOutEncrypted());
                        appStat.addBytesInNonEncrypted(current.getBytesInNonEncrypted());
                        appStat.addBytesOutNonEncrypted(current.getBytesOutNonEncrypted());
                        appStat.addRequestsThrottled(current.getRequestsThrottled());
                        appStat.addVideoSavings(current.getVideoSavings());
                        appStat.addRequestsTotal(current.getRequestsTotal());
                        appStat.addDoubletapWinners(current.getDoubletapWinners());
                        appList.add(appStat);
                        userDS.updateStatistic(appStat);
                    } else {
                        current.setCreateDate(DomainUtils.startOfDay(System.currentTimeMillis()));
                        // The inserted row returned by the store is added to the cached list, so
                        // later keys with the same dimensions merge into it instead of inserting
                        // again.
                        current = (CacheUsageBase) userDS.insert(current);
                        appList.add(current);
                    }
                    appStats.put(current.getLookupKey(), appList);
                } catch (SQLException e) {
                    logger.error("Database error, userStats", e);
                    // After a failure, userDS is closed and reopened, since later keys in this
                    // loop still use it.
                    userDS.close();
                    try {
                        userDS.open();
                    } catch (Exception reopenError) {
                        logger.error("Error reopening database, userStats", reopenError);
                    }
                }

                try {
                    List<ConnectionStat> domainList;
                    // newStats.domain was copied from key.domain, so both name the same cache
                    // entry.
                    if (domainStats.containsKey(newStats.domain)) {
                        domainList = domainStats.get(newStats.domain);
                    } else {
                        domainList = dataSource.findByDomain(key.domain);
                        domainStats.put(key.domain, domainList);
                    }
                    ConnectionStat existing = findConnectionStat(domainList, key);
                    if (existing != null) {
                        // The stored row is updated in place by the merge and kept once in the
                        // cached list before being written back.
                        domainList.remove(existing);
                        ConnectionStat merged = mergeConnectionStat(existing, newStats);
                        domainList.add(merged);
                        dataSource.update(merged);
                    } else {
                        // New rows start with zero open-connection counters, because those come
                        // only from aggregateOpenConnectionStats. The post dates also start at
                        // zero.
                        newStats.openConnectionsCount = 0L;
                        newStats.openConnectionsDuration = 0L;
                        newStats.createDate = new Date().getTime();
                        newStats.postToMmcDate = 0L;
                        newStats.attemptPostToMmcDate = 0;
                        // The inserted row returned by the store is cached, so later keys with the
                        // same dimensions update it.
                        domainList.add(dataSource.insert(newStats));
                    }
                    domainStats.put(key.domain, domainList);
                } catch (SQLException e) {
                    logger.error("Database error", e);
                }
            }

            // Totals are written only after all keys are processed, one insert per domain,
            // timestamp bucket and connection type; each pass inserts new rows rather than
            // updating earlier ones.
            for (DomainTimeKey connKey : totals.keySet()) {
                try {
                    connDS.insertDomainStatistic(connKey.domain, connKey.bucket, totals.get(connKey),
                        connKey.connectionType);
                } catch (SQLException e) {
                    logger.error("Database error", e);
                }
            }
        } catch (SQLException e) {
            logger.error("Error opening database", e);
        } catch (Throwable t) {
            // Any other Throwable is logged and the key count reached so far is returned.
            logger.error("Unexpected error during aggregation", t);
        }
        return stats;
    }

    /**
     * Adds every counter of newStats onto current in place and returns current. Dimension fields,
     * createDate and the post dates are left unchanged.
     */
    private static ConnectionStat mergeConnectionStat(ConnectionStat current, final ConnectionStat newStats) {
        current.bytesInTotal += newStats.bytesInTotal;
        current.bytesInCachable += newStats.bytesInCachable;
        current.bytesOutTotal += newStats.bytesOutTotal;
        current.bytesOutCachable += newStats.bytesOutCachable;
        current.bytesOutFromCache += newStats.bytesOutFromCache;
        current.bytesInFromCache += newStats.bytesInFromCache;
        current.requestsTotal += newStats.requestsTotal;
        current.requestsCachable += newStats.requestsCachable;
        current.requestsServedFromCache += newStats.requestsServedFromCache;
        current.responsesChunkedProcessed += newStats.responsesChunkedProcessed;
        current.bytesInFromNetworkChunkedProcessed += newStats.bytesInFromNetworkChunkedProcessed;
        current.openConnectionsCount += newStats.openConnectionsCount;
        current.openConnectionsDuration += newStats.openConnectionsDuration;
        current.durationMillis += newStats.durationMillis;
        current.durationMillisFromCache += newStats.durationMillisFromCache;
        current.originalContentLengthFromNetwork += newStats.originalContentLengthFromNetwork;
        current.compressedContentLengthFromNetwork += newStats.compressedContentLengthFromNetwork;
        current.compressedRequestsTotal += newStats.compressedRequestsTotal;
        current.compressedRequestsLargerThanOriginal += newStats.compressedRequestsLargerThanOriginal;
        current.bytesInEncrypted += newStats.bytesInEncrypted;
        current.bytesOutEncrypted += newStats.bytesOutEncrypted;
        current.bytesInNonEncrypted += newStats.bytesInNonEncrypted;
        current.bytesOutNonEncrypted += newStats.bytesOutNonEncrypted;
        current.requestsThrottled += newStats.requestsThrottled;
        current.videoSavings += newStats.videoSavings;
        current.forwardedRequestsTotal += newStats.forwardedRequestsTotal;
        current.doubletappedConnections += newStats.doubletappedConnections;
        current.doubletapWinners += newStats.doubletapWinners;
        current.lbThresholdDiff += newStats.lbThresholdDiff;
        current.connections += newStats.connections;
        current.dtSwitches += newStats.dtSwitches;
        return current;
    }

    /**
     * Returns the first daily row whose lookup key, ssid and server host match case-insensitively
     * and whose connection type, optimization level, port, throttle rate, protection level and
     * active network are equal, and which was created at the start of today. A RuntimeException is
     * logged and yields null, which makes the caller insert a new row; such an exception occurs,
     * for example, when a row is not a CacheUsageBase or has a null lookup key, ssid or host.
     */
    private CacheUsageBase findBrowserStat(List<? extends CacheUsageView> appStats, RequestAggregateKey key) {
        try {
            for (CacheUsageView appStat : appStats) {
                CacheUsageBase appStatBase = (CacheUsageBase) appStat;
                // The expected lookup key uses the same browser-app rule as aggregateRequestStats,
                // with null mapped to an empty string.
                String appName = TextUtils2.nullToEmpty(!browserAppMode || (globalConfig != null && globalConfig.isBrowserApp(key.statSource)) ?
                    key.refererDomain : key.statSourceName);
                if (appStatBase.getLookupKey().equalsIgnoreCase(appName) && appStatBase.getSsid().equalsIgnoreCase(key.statSource) &&
                    appStatBase.getConnectionType() == key.connectionType &&
                    appStatBase.getCreateDate() == DomainUtils.startOfDay(System.currentTimeMillis()) &&
                    appStatBase.getOptimizationLevel() == key.optimizationLevel &&
                    appStatBase.getServerRegionHost().equalsIgnoreCase(key.serverRegionHost) &&
                    appStatBase.getServerRegionPort() == key.serverRegionPort &&
                    appStatBase.getVideoThrottleRate() == key.videoThrottleRate &&
                    appStatBase.getProtectionLevel() == key.protectionLevel &&
                    appStatBase.getActiveNetwork() == key.activeNetwork
                    ) {
                    return appStatBase;
                }
            }
        }
        catch (RuntimeException e) {
            logger.error("Unexpected error finding browser stat", e);
        }
        return null;
    }

    /**
     * Returns the first stored row equal to the key on every dimension, or null if none is equal.
     * statSource, operatingMode and connectionSubType compare case-insensitively with null treated
     * as empty. domain and serverRegionHost are read directly from the stored row, so those must
     * be non-null.
     */
    private static ConnectionStat findConnectionStat(
        List<ConnectionStat> connStats,
        RequestAggregateKey key) {

        for (ConnectionStat connStat : connStats) {
            if (connStat.domain.equalsIgnoreCase(key.domain) && TextUtils2.nullToEmpty(connStat.statSource).equalsIgnoreCase(TextUtils2.nullToEmpty(key.statSource)) &&
                connStat.tunnelled == key.tunnelled && TextUtils2.nullToEmpty(connStat.operatingMode).equalsIgnoreCase(TextUtils2.nullToEmpty(key.operatingMode)) && connStat.domainCached == key.domainCached &&
                connStat.connectionType == key.connectionType &&
                connStat.optimizationLevel == key.optimizationLevel &&
                connStat.serverRegionHost.equalsIgnoreCase(key.serverRegionHost) &&
                connStat.serverRegionPort == key.serverRegionPort &&
                connStat.videoThrottleRate == key.videoThrottleRate &&
                TextUtils2.nullToEmpty(connStat.connectionSubType).equalsIgnoreCase(TextUtils2.nullToEmpty(key.connectionSubType)) &&
                connStat.protectionLevel == key.protectionLevel &&
                connStat.accessPointRowId == key.networkAccessPointId &&
                connStat.activeNetwork == key.activeNetwork &&
                connStat.signalLevel == key.signalLevel &&
                connStat.bondMode == key.bondMode) {
                return connStat;
            }
        }

        return null;
    }

    /**
     * Returns the configured number of top-site summaries from the domain store. It gives an empty
     * list when the store or config is missing or the query returns null, and it passes on
     * SQLException from opening or querying.
     */
    public final List<CacheEntryInfo> getTopSites2() throws SQLException {
        if (domainStatStorage == null) {
            logger.warn("DomainStatisticDataSource not configured, skipping processing");
            return new LinkedList<CacheEntryInfo>();
        }
        if (globalConfig == null) {
            logger.warn("GlobalConfig not configured, skipping processing");
            return new LinkedList<CacheEntryInfo>();
        }
        FileDao dataSource= domainStatStorage;
        dataSource.open();
        List<CacheEntryInfo> results = dataSource
            .findSummaries(globalConfig.getDataUsageResourceTrackingTopSiteLimit());
        if (results == null) {
            logger.debug("getTopSites() - Top Sites=0");
            return new LinkedList<CacheEntryInfo>();
        }
        logger.debug("getTopSites() - Top Sites={}", results.size());
        return results;
    }

    public final void incrementBlockedCount() {
        // Lock-free increment; the count is written and reset by the next aggregateStats pass that
        // has blocked-count storage configured.
        blockedCount.addAndGet(1);
    }
}
