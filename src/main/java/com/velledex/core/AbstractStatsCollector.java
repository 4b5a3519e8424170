/*
 * Builds per-site and per-app traffic rows (TrafficStats2) from several injected stores and from
 * the in-memory request aggregates in StatisticStore, and computes single totals such as bytes,
 * request counts and site counts over time windows. Time-window methods split a range into
 * consecutive boundary pairs, query a TrafficDao for each pair and fold the rows into a list
 * through findMatchingStat: a row is created the first time its key is seen, and later rows with
 * that key add their counters to it. The protected add... and group... helpers each take a list or
 * map, merge one more source into it keyed by domain or URL, and return the same container, so a
 * subclass can chain them and then call mergeByDomain. Subclasses supply accumulate, which sees
 * every source row together with its time slot. Each query method opens its store first and turns
 * an SQLException into a log line and a partial or zero result.
 */
package com.velledex.core;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.domain.DomainUtils;
import com.velledex.common.account.Account2;
import com.velledex.common.storage.base.StorageException;
import com.velledex.common.cache2.CacheDirectory;
import com.velledex.common.cache3.AccountDao;
import com.velledex.common.cache3.CacheStore;
import com.velledex.common.cache3.ResponseHashStore;
import com.velledex.common.cache3.FileDao;
import com.velledex.common.cache3.TrafficDao;
import com.velledex.common.cache.impl.MonthlyStatisticsStore;
import com.velledex.common.cache.impl.UserStatisticsDao;
import com.velledex.common.cachestats.CacheEntryInfo;
import com.velledex.common.cachestats.CacheKeyStats;
import com.velledex.common.cachestats.CacheTally;
import com.velledex.common.cachestats.CacheUsageView;
import com.velledex.common.cachestats.ConnectionStat;
import com.velledex.common.cachestats.RepeatResponseStats;
import com.velledex.q.error.WrappedException;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.q.transfer.FileLister;
import com.velledex.q.transfer.ReaderFactory;
import com.velledex.cache4.CacheAllocator;
import com.velledex.accountstore.AccountManager;
import com.velledex.accountstore.PreferencesStore;
import com.velledex.n.aggregation.model.RequestAggregateKey;
import com.velledex.n.aggregation.model.StatisticAggregate;
import com.velledex.n.aggregation.model.StatisticStore;
import com.velledex.net.UrlUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;

public abstract class AbstractStatsCollector {

  /**
   * Stores queried by the methods below; each is opened right before it is used, and nothing in
   * this class closes them.
   */
  protected final TrafficDao trafficSource;
  protected final TrafficDao appTrafficSource;
  protected final FileDao domainSource;
  protected final AccountDao trackedResourceSource;
  protected final ResponseHashStore repeatResponseSource;
  protected final CacheStore blockedSitesSource;
  /**
   * statsStore receives the constructor parameter named preferences, while the preferences field
   * receives preferences2; keep the two apart when editing the constructor.
   */
  protected final PreferencesStore statsStore;
  protected final AccountManager accountSource;
  protected final ReaderFactory scanContext;
  protected final Preferences preferences;
  protected final CacheAllocator fileListSource;

  public String name;
  /**
   * When true, ByTotalComparator ranks rows by totalBytes(); when false, by downloadedBytes.
   */
  private final boolean sortByTotal;
  
  protected final List<String> items = new ArrayList<>();
  /**
   * Overwritten for each account in addAccountStats, so after that call it holds the result for
   * the last account processed, or stays null if no result was found.
   */
  protected RepeatResponseStats repeatResponse = null;
  /**
   * Shared by all instances and used by the static helpers and nested classes as well.
   */
  protected static final Logger logger =
      LoggerFactory2.INSTANCE.getLogger(AbstractStatsCollector.class.getSimpleName());

  /**
   * Stores every dependency as given, with no null checks; accountSource may be null because
   * addAccountStats tests it, but the other stores are dereferenced without a check.
   */
  public AbstractStatsCollector(
      TrafficDao trafficDataSource,
      TrafficDao appTrafficDataSource,
      FileDao domainStatisticDataSource,
      AccountDao trackedResourceDataSource,
      ResponseHashStore repeatResponseDataSource,
      CacheStore blockedSitesDataSource,
      PreferencesStore preferences,
      AccountManager accountSource,
      ReaderFactory scanContext,
      Preferences preferences2,
      CacheAllocator fileListSource,
      boolean sortByTotal) {
    this.trafficSource = trafficDataSource;
    this.appTrafficSource = appTrafficDataSource;
    this.domainSource = domainStatisticDataSource;
    this.trackedResourceSource = trackedResourceDataSource;
    this.repeatResponseSource = repeatResponseDataSource;
    this.blockedSitesSource = blockedSitesDataSource;
    this.statsStore = preferences;
    this.accountSource = accountSource;
    this.scanContext = scanContext;
    this.preferences = preferences2;
    this.fileListSource = fileListSource;
    this.sortByTotal = sortByTotal;
  }

  /**
   * Returns the first row in stats whose appVersion equals the usage's ssid and whose
   * totalRequests equals its create date; with inclusive set, modelName must also equal the lookup
   * key. A null usage yields null, and a row in stats with a null appVersion throws when it is
   * reached. Example: usage (ssid "s", date 100, key "k") with inclusive matches only a row ("s",
   * 100, "k"); without inclusive it also matches ("s", 100, "other").
   */
  private static TrafficStats2 findMatchingStat(CacheUsageView stat, List<TrafficStats2> stats, boolean inclusive) {
    if (stat == null) {
        return null;
    }
    TrafficStats2 usage = null;
    for (TrafficStats2 dailyUsage : stats) {
        if (dailyUsage.appVersion.equals(stat.getSsid()) && dailyUsage.totalRequests == stat.getCreateDate()) {
            // When inclusive is set and the lookup keys differ, the loop keeps going, so a later
            // row with the same ssid and date can still match.
            if (inclusive) {
                if (dailyUsage.modelName.equals(stat.getLookupKey())) {
                    usage = dailyUsage;
                    break;
                }
            } else {
                usage = dailyUsage;
                break;
            }
        }
    }
    return usage;
}

  /**
   * Builds eight boundaries: seven from DomainUtils.offsetDate with the fourth argument running
   * from -6 to 0, then the current time. Each range between neighbouring boundaries goes through
   * addUsageRows with its index as the time slot, so accumulate sees slots 0 to 6 in order. If a
   * query throws, the rows from earlier ranges are returned and the later ranges are skipped.
   */
  public final List<TrafficStats2> getWeeklyStats() {
    List<Long> timestamps = new ArrayList<Long>();

    timestamps.add(DomainUtils.offsetDate(null, null, null, -6, 0, 0, 0, 0));
    timestamps.add(DomainUtils.offsetDate(null, null, null, -5, 0, 0, 0, 0));
    timestamps.add(DomainUtils.offsetDate(null, null, null, -4, 0, 0, 0, 0));
    timestamps.add(DomainUtils.offsetDate(null, null, null, -3, 0, 0, 0, 0));
    timestamps.add(DomainUtils.offsetDate(null, null, null, -2, 0, 0, 0, 0));
    timestamps.add(DomainUtils.offsetDate(null, null, null, -1, 0, 0, 0, 0));
    timestamps.add(DomainUtils.offsetDate(null, null, null, 0, 0, 0, 0, 0));
    // The last boundary is the current instant rather than an offset, so the final slot runs from
    // the last offset boundary up to now.
    timestamps.add(System.currentTimeMillis());

    List<TrafficStats2> stats = new ArrayList<TrafficStats2>();

    try {
      trafficSource.open();
      // Stops at size()-1 because each pass uses boundaries i and i+1, so eight boundaries give
      // seven queries.
      for (int i = 0; i < timestamps.size() - 1; i++) {
        addUsageRows(trafficSource.findBetween(timestamps.get(i), timestamps.get(i + 1)), stats, i, timestamps);
      }
    } catch (SQLException e1) {
      logger.warn("Error getting stats: ", e1);
    }
    return stats;
  }

  /**
   * For each usage row, either appends a new TrafficStats2 copied from the row or adds the row's
   * counters to the matching existing one, then calls accumulate with the same slot and
   * boundaries. Because matching compares the create date, rows with different create dates never
   * merge.
   */
  private void addUsageRows( List<CacheUsageView> usages, List<TrafficStats2> stats, int timeSlot, List<Long> timestamps) {
    // The per-site flag is read once per call, so every row of this batch is matched the same way
    // even if the preference changes during the run.
    boolean inclusive = preferences.getBoolean(PreferenceKey.GUI_PER_SITE_SHOWING);
    for (CacheUsageView usage : usages) {
      TrafficStats2 existing = findMatchingStat(usage, stats, inclusive);
      if (existing == null) {
        TrafficStats2 newUsage = new TrafficStats2();
        newUsage.modelName = usage.getLookupKey();
        newUsage.appVersion = usage.getSsid();
        newUsage.sdkLevel = usage.getOptimizationLevel();
        newUsage.localeName = usage.getServerRegionHost();
        newUsage.screenDensity = usage.getServerRegionPort();
        newUsage.uploadedBytes = usage.getBytesFromCacheTotal();
        newUsage.downloadedBytes = usage.getBytesTotal();
        newUsage.redirectCount = usage.getCachedRequestTime();
        newUsage.timeoutCount = usage.getNonCachedRequestTime();
        newUsage.connectionType = usage.getConnectionType();
        // totalRequests is loaded with the create date, and findMatchingStat compares against this
        // field, so storing anything else here stops later rows from merging; sessionStart gets
        // the same value.
        newUsage.totalRequests = usage.getCreateDate();
        newUsage.sessionStart = usage.getCreateDate();
        newUsage.grossBytes = usage.getOriginalContentLengthFromNetwork();
        newUsage.ackedBytes = usage.getCompressedContentLengthFromNetwork();
        newUsage.smsCount = usage.getBytesInEncrypted();
        newUsage.callTime = usage.getBytesOutEncrypted();
        newUsage.gpsTime = usage.getBytesInNonEncrypted();
        newUsage.sensorTime = usage.getBytesOutNonEncrypted();
        newUsage.eventCount = usage.getRequestsThrottled();
        newUsage.sentBytes = usage.getVideoSavings();
        newUsage.latencySum = usage.getRequestsTotal();
        newUsage.jitterSum = usage.getDoubletapWinners();

        stats.add(newUsage);
      } else {
        existing.addUploadedBytes(usage.getBytesFromCacheTotal());
        existing.addDownloadedBytes(usage.getBytesTotal());
        existing.addGrossBytes(usage.getOriginalContentLengthFromNetwork());
        existing.addNetBytes(usage.getCompressedContentLengthFromNetwork());
        existing.addSmsCount(usage.getBytesInEncrypted());
        existing.addCallTime(usage.getBytesOutEncrypted());
        existing.gpsTime = usage.getBytesInNonEncrypted();
        existing.sensorTime = usage.getBytesOutNonEncrypted();
        existing.addTimeouts(usage.getNonCachedRequestTime());
        existing.addRedirects(usage.getCachedRequestTime());
        existing.addEvents(usage.getRequestsThrottled());
        existing.addSentBytes(usage.getVideoSavings());
        existing.addLatencySum(usage.getRequestsTotal());
        existing.addJitterSum(usage.getDoubletapWinners());
      }
      // By the time accumulate runs, stats already contains the new or merged row; it is called
      // once for every source row, whether the row was new or merged.
      accumulate(stats, timeSlot, usage, timestamps, inclusive);
    }
  }

  /**
   * Fills the caller's list instead of returning one. The first boundary is an offset from the
   * create date of the first row that appTrafficSource.findAllSince(now) returns, or, when that
   * list is empty, an offset computed with no base date; further boundaries come from applying
   * offsetDate repeatedly until the end boundary is passed. For each pair of boundaries, app rows
   * are added before traffic rows, so app rows create the entries and traffic rows with the same
   * key merge into them, both under the same slot index.
   */
  public final void gatherTopSavers(List<TrafficStats2> stats) {
    List<Long> timestamps = new ArrayList<Long>();
    try {
      trafficSource.open();
      try {
        appTrafficSource.open();
        List<CacheUsageView> latestApps = appTrafficSource.findAllSince(System.currentTimeMillis());
        long startMillis;
        long endMillis;
        // Only the first element of latestApps is used, to pick the start; the rest of that list
        // is ignored.
        if (latestApps != null && latestApps.size() > 0) {
          startMillis = DomainUtils.offsetDate(new Date(latestApps.get(0).getCreateDate()), -2, 0, 0, 0, 0, 0, 0);
          endMillis = DomainUtils.offsetDate(null, 1, 0, 0, 23, 59, 59, 999);
        } else {
          startMillis = DomainUtils.offsetDate(null, -2, 0, 0, 0, 0, 0, 0);
          endMillis = DomainUtils.offsetDate(null, 0, 0, 0, 23, 59, 59, 999);
        }

        // Each step uses the current boundary as the base date for offsetDate; the loop stops once
        // a boundary exceeds endMillis, and that boundary is not added.
        for (long millis = startMillis; millis <= endMillis;
            millis = DomainUtils.offsetDate(new Date(millis), 1, 0, 0, 23, 59, 59, 999)) {
          timestamps.add(millis);
        }

        // With fewer than two boundaries no range is queried and stats is left unchanged.
        for (int i = 0; i < timestamps.size() - 1; i++) {
          addUsageRows(appTrafficSource.findBetween(timestamps.get(i), timestamps.get(i + 1)), stats, i, timestamps);
          addUsageRows(trafficSource.findBetween(timestamps.get(i), timestamps.get(i + 1)), stats, i,
              timestamps);
        }
      } finally {
        trafficSource.open();
      }
    } catch (SQLException e1) {
      logger.error("Gather all top savers error", e1);
    }
  }

  

  /**
   * Five boundaries give four ranges and slots 0 to 3 for accumulate: four from offsetDate with
   * the third argument running from -4 to -1, and the current time last. Returns whatever was
   * collected before a query failed.
   */
  public final List<TrafficStats2> getMonthlyTopSavers() {
    List<Long> timestamps = new ArrayList<Long>();
    timestamps.add(DomainUtils.offsetDate(null, null, -4, null, 0, 0, 0, 0));
    timestamps.add(DomainUtils.offsetDate(null, null, -3, null, 0, 0, 0, 0));
    timestamps.add(DomainUtils.offsetDate(null, null, -2, null, 0, 0, 0, 0));
    timestamps.add(DomainUtils.offsetDate(null, null, -1, null, 0, 0, 0, 0));
    timestamps.add(System.currentTimeMillis());

    List<TrafficStats2> stats = new ArrayList<TrafficStats2>();
    try {
      trafficSource.open();
      for (int i = 0; i < timestamps.size() - 1; i++) {
        addUsageRows(
            trafficSource.findBetween(timestamps.get(i), timestamps.get(i + 1)), stats, i,
            timestamps);
      }
    } catch (SQLException e1) {
      logger.error("Gather monthly top savers error", e1);
    }
    return stats;
  }

  /**
   * Immutable pair of byte totals returned by getBoostedBytes, from which a percentage is derived.
   */
  public static final class BoostSnapshot {
    public final long boostedBytes;
    public final long totalBytesLastPeriod;

    public BoostSnapshot(long boostedBytes, long totalBytesLastPeriod) {
      this.boostedBytes = boostedBytes;
      this.totalBytesLastPeriod = totalBytesLastPeriod;
    }

    /**
     * Divides boostedBytes by totalBytesLastPeriod in float and scales by 100; returns 0.0 when
     * either value is zero, which also prevents dividing by zero. Example: 250 and 1000 give 250f
     * / 1000 = 0.25, times 100 = 25.0. Values above 2^24 lose precision in the float conversion.
     * Every call logs the result at warn level.
     */
    public final double getIncreasePercent() {
      if (totalBytesLastPeriod == 0 || boostedBytes == 0) {
        return 0.0;
      }
      double increasePercentage =
          (float) (boostedBytes) / totalBytesLastPeriod * 100.0F;
      logger.warn("DTSTAT: PerformanceIncrease: {}", increasePercentage);
      return increasePercentage;
    }
  }

  /**
   * Subclass hook called by addUsageRows once per source row, after that row has been merged into
   * stats. position is the slot index, so timestamps.get(position) and timestamps.get(position +
   * 1) bound the range that produced usage.
   */
  protected abstract void accumulate( List<TrafficStats2> stats, int position, CacheUsageView usage, List<Long> timestamps, boolean inclusive);

  /**
   * Uses the same create-or-merge logic as addUsageRows but copies fewer fields: region,
   * optimization level and connection type are not set, and accumulate is not called. After
   * merging, the whole stats list, including rows from earlier calls, is sorted largest first with
   * ByTotalComparator. A failed query is logged and the sort still runs on what was collected.
   */
  private void addTrafficRange( TrafficDao dataSource, List<TrafficStats2> stats, long startTime, long endTime) {
    boolean inclusive = preferences.getBoolean(PreferenceKey.GUI_PER_SITE_SHOWING);
    try {
      for (CacheUsageView usage : dataSource.findBetween(startTime, endTime)) {
        TrafficStats2 existing = findMatchingStat(usage, stats, inclusive);
        if (existing == null) {
          TrafficStats2 newUsage = new TrafficStats2();
          newUsage.appVersion = usage.getSsid();
          newUsage.modelName = usage.getLookupKey();
          newUsage.uploadedBytes = usage.getBytesFromCacheTotal();
          newUsage.downloadedBytes = usage.getBytesTotal();
          newUsage.totalRequests = usage.getCreateDate();
          newUsage.redirectCount = usage.getCachedRequestTime();
          newUsage.timeoutCount = usage.getNonCachedRequestTime();
          newUsage.sessionStart = usage.getCreateDate();
          newUsage.grossBytes = usage.getOriginalContentLengthFromNetwork();
          newUsage.ackedBytes = usage.getCompressedContentLengthFromNetwork();
          newUsage.smsCount = usage.getBytesInEncrypted();
          newUsage.callTime = usage.getBytesOutEncrypted();
          newUsage.gpsTime = usage.getBytesInNonEncrypted();
          newUsage.sensorTime = usage.getBytesOutNonEncrypted();
          newUsage.eventCount = usage.getRequestsThrottled();
          newUsage.sentBytes = usage.getVideoSavings();
          newUsage.latencySum = usage.getRequestsTotal();
          newUsage.jitterSum = usage.getDoubletapWinners();

          stats.add(newUsage);
        } else {
          existing.addUploadedBytes(usage.getBytesFromCacheTotal());
          existing.addDownloadedBytes(usage.getBytesTotal());
          existing.addGrossBytes(usage.getOriginalContentLengthFromNetwork());
          existing.addNetBytes(usage.getCompressedContentLengthFromNetwork());
          existing.addSmsCount(usage.getBytesInEncrypted());
          existing.addCallTime(usage.getBytesOutEncrypted());
          existing.gpsTime = usage.getBytesInNonEncrypted();
          existing.sensorTime = usage.getBytesOutNonEncrypted();
          existing.addTimeouts(usage.getNonCachedRequestTime());
          existing.addRedirects(usage.getCachedRequestTime());
          existing.addEvents(usage.getRequestsThrottled());
          existing.addSentBytes(usage.getVideoSavings());
          existing.addLatencySum(usage.getRequestsTotal());
          existing.addJitterSum(usage.getDoubletapWinners());
        }
      }
    } catch (SQLException e1) {
      logger.error("Gather top savers from userStats", e1);
    }

    // Because each call sorts the full list, getAllTimeStats ends up ordered across both of its
    // sources: its second call sorts everything again.
    Collections.sort(stats, new ByTotalComparator());
  }

  /**
   * Adds the encrypted and non-encrypted byte sums from trafficSource over the configured quota
   * range up to now. With includeSystem it also adds the appTrafficSource sums from time 0, which
   * covers that store's whole history. A failure in either block is logged, and the total keeps
   * whatever was added before it, so the result can be partial rather than an error.
   */
  public final long computeWifiBytesProtected(boolean includeSystem) {
    // The range length comes from GlobalConfig.getMaxServerQuotaRange(), negated and passed as the
    // fourth offsetDate argument, the same position the per-offset methods use.
    long value = DomainUtils.offsetDate(null, null, null,
        -MoboConfigInstance.get().getGlobal().getMaxServerQuotaRange(), 0, 0, 0, 0);
    long totalBytes = 0;

    try {
      trafficSource.open();
      totalBytes += trafficSource.sumEncryptedBytes(value, System.currentTimeMillis());
      totalBytes += trafficSource.sumNonEncryptedBytes(value, System.currentTimeMillis());

    } catch (SQLException e) {
      logger.error("computeWifiBytesProtected error:" + e);
    }

    if (includeSystem) {
      try {
        appTrafficSource.open();
        totalBytes += appTrafficSource.sumEncryptedBytes(0, System.currentTimeMillis());
        totalBytes += appTrafficSource.sumNonEncryptedBytes(0, System.currentTimeMillis());
      } catch (SQLException e) {
        logger.error("computeWifiBytesProtected error:" + e);
      }
    }
    return totalBytes;
  }

  /**
   * Counts distinct stat sources: from appTrafficSource across all its data when includeSystem is
   * set, otherwise from trafficSource within the configured quota range. The casts require those
   * fields to hold a MonthlyStatisticsStore and a UserStatisticsDao respectively; any other type
   * throws ClassCastException, which is not caught here. Returns 0 when the query fails.
   */
  public final long getAppsProtected(boolean includeSystem) {
    long appCount = 0;
    if (includeSystem) {
      try {
        MonthlyStatisticsStore source = (MonthlyStatisticsStore) appTrafficSource;
        source.open();
        appCount = source.findDistinctStatSources().size();
      } catch (SQLException e) {
        logger.error("getAppsProtected error:" + e);
      }
    } else {
      try {
        UserStatisticsDao source = (UserStatisticsDao) trafficSource;

        source.open();
        int dateTill = MoboConfigInstance.get().getGlobal().getMaxServerQuotaRange();
        long value = DomainUtils.offsetDate(null, null, null, -dateTill, 0, 0, 0, 0);
        appCount = source.findDistinctStatSources(value, System.currentTimeMillis()).size();
      } catch (SQLException e) {
        logger.error("getAppsProtected error:" + e);
      }
    }
    return appCount;
  }

  /**
   * Counts distinct lookup keys among rows whose ssid GlobalConfig reports as a browser app. Rows
   * come from appTrafficSource when includeSystem is set and from trafficSource within the quota
   * range otherwise, with the same cast requirements as getAppsProtected. Example: rows (browser,
   * "a.com"), (browser, "a.com"), (other app, "b.com") give a count of 1.
   */
  public final long getWebsitesProtected(boolean includeSystem) {
    long siteCount = 0;
    final GlobalConfig globalConfig = MoboConfigInstance.get().getGlobal();
    // The anonymous Transformer is raw, so func takes and returns Object and casts its input back
    // to a list; a null lookup key counts as one entry in the HashSet.
    Transformer<List<CacheUsageView>, Integer> siteCounter = new Transformer() {
        @Override
        public final Object func(Object input) {
            List<CacheUsageView> items = (List<CacheUsageView>) input;
            Set<String> uniqueItems = new HashSet<>();
            for (CacheUsageView item : items) {
                if (globalConfig.isBrowserApp(item.getSsid())) {
                    uniqueItems.add(item.getLookupKey());
                }
            }
            return uniqueItems.size();
        }
    };
    if (includeSystem) {
      try {
        MonthlyStatisticsStore source = (MonthlyStatisticsStore) appTrafficSource;
        source.open();
        siteCount = siteCounter.func(source.findDistinctRefererAndStatSource()).intValue();
      } catch (SQLException e) {
        logger.error("getWebsitesProtected error:" + e);
      }
    } else {
      try {
        UserStatisticsDao source = (UserStatisticsDao) trafficSource;
        source.open();
        int dateTill = MoboConfigInstance.get().getGlobal().getMaxServerQuotaRange();
        long value = DomainUtils.offsetDate(null, null, null, -dateTill, 0, 0, 0, 0);
        siteCount = siteCounter.func(source.findDistinctRefererSources(value, System.currentTimeMillis())).intValue();
      } catch (SQLException e) {
        logger.error("getWebsitesProtected error:" + e);
      }
    }
    return siteCount;
  }

  /**
   * Collects rows from trafficSource, from an offsetDate boundary with -1 in the second argument
   * up to now, merged and sorted by addTrafficRange. An SQLException from open() yields an empty
   * list and nothing is logged.
   */
  public final List<TrafficStats2> getLast24hStats() {
    List<TrafficStats2> stats = new ArrayList<>();
    long startTime = DomainUtils.offsetDate(null, -1, null, null, 0, 0, 0, 0);
    long now = System.currentTimeMillis();
    try {
      trafficSource.open();
      addTrafficRange(trafficSource, stats, startTime, now);
    } catch (SQLException e1) {
      // an unavailable source contributes no rows
    }
    return stats;
  }

  /**
   * Reads both sources from time 0 to now into one list, app rows first, so traffic rows with the
   * same ssid, date and, depending on the flag, lookup key merge into the app rows. A source that
   * fails to open is skipped without logging, and the other still contributes.
   */
  public final List<TrafficStats2> getAllTimeStats() {
    List<TrafficStats2> stats = new ArrayList<>();
    long startTime = 0L;
    long endTime = new Date().getTime();
    try {
      appTrafficSource.open();
      addTrafficRange( appTrafficSource, stats, startTime, endTime);
    } catch (SQLException e1) {
      // an unavailable source contributes no rows
    }
    try {
      trafficSource.open();
      addTrafficRange(trafficSource, stats, startTime, endTime);
    } catch (SQLException e1) {
      // an unavailable source contributes no rows
    }
    return stats;
  }

  /**
   * The end is an offsetDate boundary one step ahead (+1 in the fourth argument) rather than the
   * current time used by getWeeklyStats.
   */
  public final List<TrafficStats2> getLastWeekStats() {
    List<TrafficStats2> stats = new ArrayList<>();
    long startTime = DomainUtils.offsetDate(null, null, null, -6, 0, 0, 0, 0);
    long endTime = DomainUtils.offsetDate(null, null, null, 1, 0, 0, 0, 0);
    try {
      trafficSource.open();
      addTrafficRange(trafficSource, stats, startTime, endTime);
    } catch (SQLException e1) {
      // an unavailable source contributes no rows
    }
    return stats;
  }

  /**
   * Sums requestsTotal over the range from offset -startOffset up to now in both sources. If
   * either open or query fails, the method returns 0 even when the other part succeeded, so a 0
   * can mean either no requests or a failure.
   */
  public final long getRequestsScanned(int startOffset) {
    long scanned;
    try {
      trafficSource.open();
      long value = DomainUtils.offsetDate(null, null, null, -startOffset, 0, 0, 0, 0);
      scanned = trafficSource.sumRequestsTotal(value, System.currentTimeMillis());
    } catch (SQLException e1) {
      logger.error("Error getting requests scanned", e1);
      return 0L;
    }

    try {
      appTrafficSource.open();
      long value = DomainUtils.offsetDate(null, null, null, -startOffset, 0, 0, 0, 0);
      scanned += appTrafficSource.sumRequestsTotal(value, System.currentTimeMillis());
    } catch (SQLException e1) {
      logger.error("Error getting requests scanned", e1);
      return 0L;
    }
    return scanned;
  }

  /**
   * Returns the blocked-site usage between offset -startOffset and now, or 0 after a failure,
   * which is logged at warn level.
   */
  public final long getSitesBlocked(int startOffset) {
    try {
      blockedSitesSource.open();
      long startMillis = DomainUtils.offsetDate(null, null, null, -startOffset, 0, 0, 0, 0);
      return blockedSitesSource.getUsageBetween(startMillis, System.currentTimeMillis());
    } catch (SQLException e1) {
      logger.warn("Error getting sites blocked", e1);
      return 0L;
    }
  }

  /**
   * Queries Wi-Fi bytes and total bytes over the same range in two calls, each computing its own
   * start boundary and current time. Returns null instead of a snapshot when a query fails, so
   * callers must check for null before calling getIncreasePercent.
   */
  public final BoostSnapshot getBoostedBytes(int startOffset) {
    try {
      trafficSource.open();
      long boostedBytes = trafficSource.sumWifiBytes(
          DomainUtils.offsetDate(null, null, null, -startOffset, 0, 0, 0, 0), System.currentTimeMillis());
      long totalBytesLastPeriod = trafficSource.sumTotalBytes(
          DomainUtils.offsetDate(null, null, null, -startOffset, 0, 0, 0, 0), System.currentTimeMillis());
      logger.warn("DTSTAT: Boosted bytes: {} totalBytesLastPeriod: {}", boostedBytes,
          totalBytesLastPeriod);
      return new BoostSnapshot(boostedBytes, totalBytesLastPeriod);
    } catch (SQLException e1) {
      logger.error("Error getting total Boosted bytes", e1);
    }
    return null;
  }

  /**
   * Linear search that returns the index of the first row whose appVersion equals domain, or -1;
   * rows with a null appVersion are skipped. Each call is O(n), so merging m items into n rows
   * costs O(n·m).
   */
  private static int indexOfDomain(String domain, List<TrafficStats2> stats) {
    int position = 0;
    for (TrafficStats2 stat : stats) {
      if (stat.appVersion != null && stat.appVersion.equals(domain)) {
        return position;
      }
      position++;
    }
    return -1;
  }

  private static int indexOfUrlOrDomain(String url, List<TrafficStats2> stats) {
    int position = 0;
    for (TrafficStats2 stat : stats) {
      if (stat.deviceId != null && stat.deviceId.equals(url)) {
        if (AbstractStatsCollector.logger.isDebugEnabled()) {
          AbstractStatsCollector.
              logger.debug("Found Domain match (Domain): " + url);
        }
        return position;
      }
      if (url != null && UrlUtil.matchesUrl(stat.subscriberId,
          AbstractStatsCollector.withHttpScheme(url))) {
        if (AbstractStatsCollector.logger.isDebugEnabled()) {
          AbstractStatsCollector.logger.debug("Found Domain match (URL): " + stat.subscriberId);
        }
        return position;
      }
      position++;
    }
    return -1;
  }
  
  /**
   * Returns true when any entry's domain equals url exactly, with no handling of scheme or case.
   * The assert runs only when assertions are enabled; without it, a null list throws when
   * iterated, and an entry with a null domain throws on equals.
   */
  protected static boolean hasTopSite(String url, List<CacheEntryInfo> topSites) {
    assert topSites != null;
    for (CacheEntryInfo topSite : topSites) {
      if (topSite.domain.equals(url)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the first tally whose domain equals url exactly, or null; the same assert and null
   * rules as hasTopSite apply.
   */
  protected static CacheTally findTrackedResource(String url, List<CacheTally> trackedResources) {
    assert trackedResources != null;
    for (CacheTally trackedResource : trackedResources) {
      if (trackedResource.domain.equals(url)) {
        return trackedResource;
      }
    }
    return null;
  }

  /**
   * Adds one row per account with its cache state, directory size and repeat responses
   */
  protected final List<TrafficStats2> addAccountStats(final List<TrafficStats2> simpleTrafficStats2) {
    // Accounts are keyed by accountId, so a later account with the same id replaces an earlier
    // one. Any failure while reading accounts, even a Throwable, is logged and leaves the map with
    // whatever was put before it; with a null accountSource the map stays empty and the list is
    // returned unchanged.
    Map<Integer, Account2> accounts = new HashMap<Integer, Account2>();
    if (accountSource != null) {
      try {
        Iterator<Account2> accountIterator = java.util.Arrays.asList(accountSource.getAll()).iterator();
        while (accountIterator.hasNext()) {
          Account2 next = accountIterator.next();
          accounts.put(next.accountId, next);
        }
      } catch (StorageException d1) {
        logger.error("Error getting accounts", d1);
      } catch (Throwable e1) {
        logger.error("Error getting accounts", e1);
      }
    }
    // Iteration follows HashMap order, so the account rows are appended in no guaranteed order.
    for (Integer Account2 : accounts.keySet()) {
      Integer count = 0;
      try {
        // A failed file-count query leaves count at 0, and the row is still built and added.
        count = fileListSource.getAccount().getUsage(Account2.intValue());
      } catch (SQLException e) {
        logger.warn("Error getting file list size for acct=" + accounts.get(Account2));
      }
      TrafficStats2 stat = new TrafficStats2();
      stat.carrierName = "(a) "; // prepend "apps"
      stat.retryCount = count;
      Account2 a = accounts.get(Account2);
      // The row is appended only inside this branch, so a key whose value is null adds nothing.
      if (a != null) {
        stat.subscriberId = a.url;
        stat.uploadedBytes = a.getCacheState().bytesFlagged;
        stat.downloadedBytes = a.getCacheState().totalBytes;
        // totalBytes feeds three fields: downloadedBytes directly, and the mobile-bytes and
        // sort-key counters through their add methods.
        stat.addMobileBytes(a.getCacheState().totalBytes);
        stat.addSortKey(a.getCacheState().totalBytes);
        stat.cacheMisses = a.getCacheState().totalCount;
        stat.cellTime = a.getCacheState().countFlagged;
        stat.vpnTime = a.getCacheState().totalTime;
        stat.cacheHits = a.getCacheState().timeUnflagged;

        String directoryPath = CacheDirectory.getAccountDirectoryPath(a.accountId);

        File directory = new File(directoryPath);
        // Only an existing directory is scanned, and DirectorySizeFilter adds the length of every
        // file passed to accept into this row's vpnBytes; a missing directory leaves that field as
        // it was.
        if (directory.exists() && directory.isDirectory()) {

          FileLister dirScan = new FileLister(directory, scanContext);
          DirectorySizeFilter fileFilter = new DirectorySizeFilter(stat);
          dirScan.listFiles(fileFilter);
        }
        try {
          repeatResponseSource.open();
          // The result is kept in the repeatResponse field. A WrappedException is treated as no
          // data and logged at debug level, leaving peakBytes and averageBytes unset.
          repeatResponse = repeatResponseSource.findAccountStats(Account2.intValue());
          stat.peakBytes = repeatResponse.repeatResponseTotalBytes;
          stat.averageBytes = repeatResponse.repeatResponseTotalCount;
        } catch (SQLException e1) {
          logger.error("Selecting repeatResponsesByAccountRow for Account: " + Account2, e1);
        } catch (WrappedException e1) {
          // no repeat responses
          logger.debug("NotFoundException: ", e1);
        }

        simpleTrafficStats2.add(stat);
      }

    }
    return simpleTrafficStats2;
  }

  /**
   * Used only for its side effect: every call to accept adds the file's length to the row's
   * vpnBytes and returns false, so no file is accepted. File.length() returns 0 for a missing file
   * and an unspecified value for a directory.
   */
  protected final class DirectorySizeFilter implements FileFilter {
    /**
     * The caller's row, mutated by accept, so the summed size is visible to the caller after the
     * scan.
     */
    private TrafficStats2 statRow;

    public DirectorySizeFilter(TrafficStats2 statRow) {
      this.statRow = statRow;
    }

    /** Only sums up the file sizes; no file is accepted. */
    @Override
    public final boolean accept(File pathname) {
      statRow.vpnBytes += pathname.length();
      return false;
    }
  }

  /**
   * Adds the stored domain statistics, matched by domain
   */
  protected final List<TrafficStats2> addDomainStats( final List<TrafficStats2> simpleTrafficStats2) {
    // If the store fails, connections stays empty and the list is returned as given. Otherwise
    // each ConnectionStat with a non-null domain is matched to a row by appVersion, and its
    // counters are added to that row or to a new one.
    List<ConnectionStat> connections = new ArrayList<ConnectionStat>();
    try {
      domainSource.open();
      connections = domainSource.getStore();
    } catch (SQLException e1) {
      logger.error("Gathering stats for DomainStatisticDataSource", e1);
    }
    for (ConnectionStat conn : connections) {
      // ConnectionStats with a null domain are dropped and add to no row.
      if (conn.domain != null) {
        int position = AbstractStatsCollector.indexOfDomain(conn.domain, simpleTrafficStats2);
        boolean isNewStat = (position == -1);
        TrafficStats2 stat = null;
        if (isNewStat) {
          stat = new TrafficStats2();
          stat.carrierName = "(d) "; // prepend "domains"
        } else {
          stat = simpleTrafficStats2.get(position);
        }
        
        // connectionType picks one of four counter pairs, each of which receives bytesInTotal and
        // bytesInFromCache; any other type, null included, goes to the ping/error pair. Example: a
        // CELLULAR stat with 500 bytes in and 200 from cache adds 500 to vpnBytes and 200 to
        // vpnTime.
        if (conn.connectionType == ConnectionType.WIFI) {
          stat.addTcpTime(conn.bytesInTotal);
          stat.addIoTime(conn.bytesInFromCache);
        } else if (conn.connectionType == ConnectionType.CELLULAR) {
          stat.addVpnBytes(conn.bytesInTotal);
          stat.addVpnTime(conn.bytesInFromCache);
        } else if (conn.connectionType == ConnectionType.ROAMING) {
          stat.addCacheHits(conn.bytesInTotal);
          stat.addCacheMisses(conn.bytesInFromCache);
        } else {
          stat.addPingCount(conn.bytesInTotal);
          stat.addErrorCount(conn.bytesInFromCache);
        }


        // appVersion and osName are overwritten on every merge, so osName ends up as the stat
        // source of the last ConnectionStat with that domain.
        stat.appVersion = conn.domain;
        stat.osName = conn.statSource;

        stat.addSortKey(conn.bytesInCachable);
        stat.addLastSeen(conn.bytesOutCachable);
        stat.addForegroundTime(conn.bytesOutFromCache);
        stat.addBackgroundTime(conn.bytesInFromCache);
        stat.addRoamingBytes(conn.bytesInTotal);
        stat.addIdleTime(conn.bytesOutTotal);

        // activeNetwork alone, regardless of connectionType, decides whether bytesInTotal counts
        // as Wi-Fi or mobile; any value other than WIFI counts as mobile.
        if (conn.activeNetwork == ConnectionType.WIFI) {
          stat.addWifiBytes(conn.bytesInTotal);
        } else {
          stat.addMobileBytes(conn.bytesInTotal);
        }	 

        stat.addCellBytes(conn.requestsTotal);
        stat.addCellTime(conn.requestsServedFromCache);
        stat.addWifiTime(conn.requestsCachable);
        stat.addJitterTime(conn.bytesInFromNetworkChunkedProcessed);
        stat.addLatencyTime(conn.responsesChunkedProcessed);
        stat.addGrossBytes(conn.originalContentLengthFromNetwork);
        stat.addNetBytes(conn.compressedContentLengthFromNetwork);
        stat.addNetTime(conn.compressedRequestsTotal);
        stat.addUpdateTime(conn.durationMillis);
        stat.addRawBytes(conn.durationMillisFromCache);
        stat.addLatencySum(conn.requestsThrottled);
        stat.addSentBytes(conn.videoSavings);
        // The new row is appended only after its counters are set; a later ConnectionStat with the
        // same domain then finds it through indexOfDomain and adds to it.
        if (isNewStat) {
          simpleTrafficStats2.add(stat);
        }
      }
    }
    return simpleTrafficStats2;
  }
  
  /**
   * Adds the pending request aggregates, matched by domain
   */
  protected static List<TrafficStats2> addStatsFromCache( final List<TrafficStats2> simpleTrafficStats2) {
    // Takes the current aggregates from StatisticStore.INSTANCE, skips keys with a null domain and
    // matches the rest to rows by appVersion, as addDomainStats does. appVersion, osName and
    // modelName are set from the key on every match, so a later key for the same domain replaces
    // the stat source and referer.
    Map<RequestAggregateKey, List<StatisticAggregate>> stats = StatisticStore.INSTANCE
        .peekRequestAggregates();
    for (RequestAggregateKey stat : stats.keySet()) {
      if (stat.domain != null) {
        int position = AbstractStatsCollector.indexOfDomain(stat.domain, simpleTrafficStats2);
        boolean isNewStat = (position == -1);
        TrafficStats2 simpleStat = null;
        if (isNewStat) {
          simpleStat = new TrafficStats2();
          simpleStat.carrierName = "(d) "; // prepend "domains"
        } else {
          simpleStat = simpleTrafficStats2.get(position);
        }

        simpleStat.appVersion = stat.domain;
        simpleStat.osName = stat.statSource;
        simpleStat.modelName = stat.refererDomain;

        // Each aggregate adds request plus response bytes into several counters. Example with 100
        // request bytes and 400 response bytes, WIFI connection and WIFI active network: roaming
        // +500, tcpTime +500, ioTime +400, wifiBytes +500. Foreground time, background time and
        // the sort key stay untouched even for a cacheable key, because only the non-Wi-Fi branch
        // updates them.
        for (StatisticAggregate agg : stats.get(stat)) {
          simpleStat.addRoamingBytes(agg.totalRequestBytes + agg.totalResponseBytes);
          simpleStat.addIdleTime(agg.totalConnectMillis + agg.totalTransferMillis);
          simpleStat.addCellBytes(agg.requestCount);
          simpleStat.addCellTime(agg.nonEmptyCount);
          simpleStat.addGrossBytes(agg.maxLatency);
          simpleStat.addNetBytes(agg.totalLatency);
          simpleStat.addNetTime(agg.compressedCount);
          simpleStat.addUpdateTime(agg.totalBytesIn);
          simpleStat.addRawBytes(agg.totalBytesOut);
          simpleStat.addLatencySum(agg.totalRetries);
          simpleStat.addSentBytes(agg.totalTimeoutMillis);

          if (stat.connectionType == ConnectionType.WIFI) {
            simpleStat.addTcpTime(agg.totalRequestBytes + agg.totalResponseBytes);
            simpleStat.addIoTime(agg.totalResponseBytes);
          } else if (stat.connectionType == ConnectionType.CELLULAR) {
            simpleStat.addVpnBytes(agg.totalRequestBytes + agg.totalResponseBytes);
            simpleStat.addVpnTime(agg.totalResponseBytes);
          } else if (stat.connectionType == ConnectionType.ROAMING) {
            simpleStat.addCacheHits(agg.totalRequestBytes + agg.totalResponseBytes);
            simpleStat.addCacheMisses(agg.totalResponseBytes);
          } else {
            simpleStat.addPingCount(agg.totalRequestBytes + agg.totalResponseBytes);
            simpleStat.addErrorCount(agg.totalResponseBytes);
          }

          if (stat.activeNetwork == ConnectionType.WIFI) {
            simpleStat.addWifiBytes(agg.totalRequestBytes + agg.totalResponseBytes);
          } else {
            simpleStat.addMobileBytes(agg.totalRequestBytes + agg.totalResponseBytes);
            simpleStat.addForegroundTime(agg.totalTransferMillis);
            simpleStat.addBackgroundTime(agg.totalResponseBytes);
            if (stat.cacheable) {
              simpleStat.addSortKey(agg.totalRequestBytes + agg.totalResponseBytes);
              simpleStat.addLastSeen(agg.totalConnectMillis + agg.totalTransferMillis);
              simpleStat.addWifiTime(agg.requestCount);
            }
          }
          // For chunked keys, jitter time receives only the request bytes and latency time the
          // request count.
          if (stat.bytesInChunked) {
            simpleStat.addJitterTime(agg.totalRequestBytes);
            simpleStat.addLatencyTime(agg.requestCount);
          }
        }
        
        if (isNewStat) {
          simpleTrafficStats2.add(simpleStat);
        }
      }
    }
    return simpleTrafficStats2;
  }

  /**
   * Matches ConnectionStats to rows through appsByUrl, keyed by domain, instead of searching the
   * list. A matched row is updated in place and not appended. An unmatched domain gets a new row
   * with subscriberId set to the domain; that row is appended to the list but not put into
   * appsByUrl, so a domain appearing twice without a map entry yields two rows, which
   * mergeByDomain can later combine through deviceId. Null domains are not skipped here.
   */
  protected final List<TrafficStats2> addDomainStatsByUrl( final List<TrafficStats2> simpleTrafficStats2,  HashMap<String, TrafficStats2> appsByUrl) {
    List<ConnectionStat> connections = new ArrayList<ConnectionStat>();
    try {
      domainSource.open();
      connections = domainSource.getStore();
    } catch (SQLException e1) {
      logger.error("Gathering stats for DomainStatisticDataSource", e1);
    }

    for (ConnectionStat conn : connections) {
      TrafficStats2 stat = appsByUrl.get(conn.domain);
      boolean isNewStat = stat == null;
      if (isNewStat) {
        stat = new TrafficStats2();
        stat.carrierName = "(d) "; // prepend "domains"
        stat.subscriberId = conn.domain;
      } 

      if (conn.connectionType == ConnectionType.WIFI) {
        stat.addTcpTime(conn.bytesInTotal);
        stat.addIoTime(conn.bytesInFromCache);
      } else if (conn.connectionType == ConnectionType.CELLULAR) {
        stat.addVpnBytes(conn.bytesInTotal);
        stat.addVpnTime(conn.bytesInFromCache);
      } else if (conn.connectionType == ConnectionType.ROAMING) {
        stat.addCacheHits(conn.bytesInTotal);
        stat.addCacheMisses(conn.bytesInFromCache);
      } else {
        stat.addPingCount(conn.bytesInTotal);
        stat.addErrorCount(conn.bytesInFromCache);
      }

      stat.deviceId = conn.domain;
      stat.addSortKey(conn.bytesInCachable);
      stat.addLastSeen(conn.bytesOutCachable);
      stat.addForegroundTime(conn.bytesOutFromCache);
      stat.addBackgroundTime(conn.bytesInFromCache);
      // Uploaded bytes take the from-cache bytes in both directions; rtt and stall times come from
      // doubletappedConnections and dtSwitches, neither of which addDomainStats records.
      stat.addUploadedBytes(conn.bytesInFromCache + conn.bytesOutFromCache);
      stat.addRoamingBytes(conn.bytesInTotal);
      stat.addIdleTime(conn.bytesOutTotal);
      stat.addLatencySum(conn.requestsThrottled);
      stat.addSentBytes(conn.videoSavings);
      
      if (conn.activeNetwork == ConnectionType.WIFI) {
        stat.addWifiBytes(conn.bytesInTotal);
      } else {
        stat.addMobileBytes(conn.bytesInTotal);
      }	  

      stat.addCellBytes(conn.requestsTotal);
      stat.addCellTime(conn.requestsServedFromCache);
      stat.addWifiTime(conn.requestsCachable);
      stat.addJitterTime(conn.bytesInFromNetworkChunkedProcessed);
      stat.addLatencyTime(conn.responsesChunkedProcessed);
      stat.addRttTime(conn.doubletappedConnections);
      stat.addStallTime(conn.dtSwitches);
      stat.addGrossBytes(conn.originalContentLengthFromNetwork);
      stat.addNetBytes(conn.compressedContentLengthFromNetwork);
      stat.addNetTime(conn.compressedRequestsTotal);
      stat.addUpdateTime(conn.durationMillis);
      stat.addRawBytes(conn.durationMillisFromCache);
      if (isNewStat) {
        simpleTrafficStats2.add(stat);
      }
    }
    return simpleTrafficStats2;
  }

  /**
   * Marks rows for resources that are both queued and among the top sites. For each queued key
   * equal to a top-site domain, the row found by indexOfUrlOrDomain gets active = true and
   * queuedBytes assigned (not added), plus droppedBytes from the tracked total with the same
   * domain, if one exists. Keys without a matching row are ignored and no row is created. A failed
   * query is logged, and rows already marked keep their changes.
   */
  protected final List<TrafficStats2> addTrackedResourceStats(final List<TrafficStats2> simpleTrafficStats2) {
    final GlobalConfig globalConfig = MoboConfigInstance.get().getGlobal();
    try {
      domainSource.open();
      trackedResourceSource.open();
      // Both stores are opened before any query, and the configured tracking limit is passed to
      // findSummaries.
      List<CacheEntryInfo> topSites = domainSource.findSummaries(
          globalConfig.getDataUsageResourceTrackingTopSiteLimit());
      List<CacheKeyStats> queuedResources = trackedResourceSource.getRepeatBytesByDomain();
      List<CacheTally> trackedResources = trackedResourceSource.getDomainTotals();
      for (CacheKeyStats queuedResource : queuedResources) {
        if (hasTopSite(queuedResource.key, topSites)) {
          int position = indexOfUrlOrDomain(queuedResource.key,
              simpleTrafficStats2);
          if (position != -1) {
            TrafficStats2 simpleStat = simpleTrafficStats2.get(position);
            simpleStat.active = true;
            simpleStat.queuedBytes = queuedResource.bytes;
            CacheTally trackedResource = findTrackedResource(
                queuedResource.key, trackedResources);
            if (trackedResource != null) {
              simpleStat.droppedBytes = trackedResource.bytesIn;
            }
          }
        }
      }
    } catch (SQLException e1) {
      logger.error("Gathering stats for TrackedResourceDataSource", e1);
    }
    return simpleTrafficStats2;
  }

  /**
   * Builds a two-level index: an outer TreeMap keyed by stat source in natural String order, with
   * null grouped as "Unknown", and an inner HashMap keyed by domain. New groups and rows are put
   * into the maps after their counters are set, and the same inner map object is mutated
   * throughout. The counters match addDomainStatsByUrl except that uploaded bytes are not added.
   */
  protected final TreeMap<String, HashMap<String, TrafficStats2>> groupDomainStats(TreeMap<String, HashMap<String, TrafficStats2>> statsByType, HashMap<String, TrafficStats2> appsByUrl) {
    List<ConnectionStat> connections = new ArrayList<ConnectionStat>();
    try {
      domainSource.open();
      connections = domainSource.getStore();
    } catch (SQLException e1) {
      logger.error("Gathering stats for DomainStatisticDataSource", e1);
    }
    for (ConnectionStat conn : connections) {
      String groupName = conn.statSource;
      if (groupName == null) {
        groupName = "Unknown";
      }
      boolean isNewGroup = false;
      HashMap<String, TrafficStats2> statsByUrl = statsByType.get(groupName);
      if (statsByUrl == null) {
        isNewGroup = true;
        statsByUrl = new HashMap<String, TrafficStats2>();
      }
      TrafficStats2 stat = statsByUrl.get(conn.domain);
      boolean isNewStat = stat == null;
      if (isNewStat) {
        stat = new TrafficStats2();
      }
      // carrierName is set again for every ConnectionStat: "(a) " when appsByUrl has the domain,
      // "(d) " otherwise, so the label reflects the last ConnectionStat merged into the row.
      if (appsByUrl.get(conn.domain) != null) {
        stat.carrierName = "(a) ";
      } else {
        stat.carrierName = "(d) ";
      }

      if (conn.connectionType == ConnectionType.WIFI) {
        stat.addTcpTime(conn.bytesInTotal);
        stat.addIoTime(conn.bytesInFromCache);
      } else if (conn.connectionType == ConnectionType.CELLULAR) {
        stat.addVpnBytes(conn.bytesInTotal);
        stat.addVpnTime(conn.bytesInFromCache);
      } else if (conn.connectionType == ConnectionType.ROAMING) {
        stat.addCacheHits(conn.bytesInTotal);
        stat.addCacheMisses(conn.bytesInFromCache);
      } else {
        stat.addPingCount(conn.bytesInTotal);
        stat.addErrorCount(conn.bytesInFromCache);
      }

      stat.deviceId = conn.domain;

      stat.addSortKey(conn.bytesInCachable);
      stat.addLastSeen(conn.bytesOutCachable);
      stat.addForegroundTime(conn.bytesOutFromCache);
      stat.addBackgroundTime(conn.bytesInFromCache);
      stat.addRoamingBytes(conn.bytesInTotal);
      stat.addIdleTime(conn.bytesOutTotal);
      stat.addLatencySum(conn.requestsThrottled);
      stat.addSentBytes(conn.videoSavings);
      if (conn.activeNetwork == ConnectionType.WIFI) {
        stat.addWifiBytes(conn.bytesInTotal);
      } else {
        stat.addMobileBytes(conn.bytesInTotal);
      }	  

      stat.addCellBytes(conn.requestsTotal);
      stat.addCellTime(conn.requestsServedFromCache);
      stat.addWifiTime(conn.requestsCachable);
      stat.addJitterTime(conn.bytesInFromNetworkChunkedProcessed);
      stat.addLatencyTime(conn.responsesChunkedProcessed);
      stat.addRttTime(conn.doubletappedConnections);
      stat.addStallTime(conn.dtSwitches);
      stat.addGrossBytes(conn.originalContentLengthFromNetwork);
      stat.addNetBytes(conn.compressedContentLengthFromNetwork);
      stat.addNetTime(conn.compressedRequestsTotal);
      stat.addUpdateTime(conn.durationMillis);
      stat.addRawBytes(conn.durationMillisFromCache);
      if (isNewStat) {
        statsByUrl.put(conn.domain, stat);
      }
      if (isNewGroup) {
        statsByType.put(groupName, statsByUrl);
      }
    }
    return statsByType;
  }

  /**
   * Applies the same grouping to the in-memory aggregates: keys are grouped by stat source, with
   * null as "Unknown", then by domain, and a null domain becomes its own HashMap entry. Unlike
   * groupDomainStats, carrierName is set only on new rows, to "(d) ". Each aggregate also adds
   * resetCount and persistentCount into rtt and stall times.
   */
  protected static TreeMap<String, HashMap<String, TrafficStats2>> groupCachedStats(
      TreeMap<String, HashMap<String, TrafficStats2>> statsByType) {
    Map<RequestAggregateKey, List<StatisticAggregate>> stats = StatisticStore.INSTANCE
        .peekRequestAggregates();
    for (RequestAggregateKey stat : stats.keySet()) {
      String groupName = stat.statSource;
      if (groupName == null) {
        groupName = "Unknown";
      }
      boolean isNewGroup = false;
      HashMap<String, TrafficStats2> statsByUrl = statsByType.get(groupName);
      if (statsByUrl == null) {
        isNewGroup = true;
        statsByUrl = new HashMap<String, TrafficStats2>();
      }
      TrafficStats2 simpleStat = statsByUrl.get(stat.domain);
      boolean isNewStat = simpleStat == null;
      if (isNewStat) {
        simpleStat = new TrafficStats2();
        simpleStat.carrierName = "(d) ";
      }

      for (StatisticAggregate agg : stats.get(stat)) {
        simpleStat.addRoamingBytes(agg.totalRequestBytes + agg.totalResponseBytes);
        simpleStat.addIdleTime(agg.totalConnectMillis + agg.totalTransferMillis);
        simpleStat.addCellBytes(agg.requestCount);
        simpleStat.addCellTime(agg.nonEmptyCount);
        simpleStat.addGrossBytes(agg.maxLatency);
        simpleStat.addNetBytes(agg.totalLatency);
        simpleStat.addNetTime(agg.compressedCount);
        simpleStat.addUpdateTime(agg.totalBytesIn);
        simpleStat.addRawBytes(agg.totalBytesOut);
        simpleStat.addLatencySum(agg.totalRetries);
        simpleStat.addSentBytes(agg.totalTimeoutMillis);
        if (stat.connectionType == ConnectionType.WIFI) {
          simpleStat.addTcpTime(agg.totalRequestBytes + agg.totalResponseBytes);
          simpleStat.addIoTime(agg.totalResponseBytes);
        } else if (stat.connectionType == ConnectionType.CELLULAR) {
          simpleStat.addVpnBytes(agg.totalRequestBytes + agg.totalResponseBytes);
          simpleStat.addVpnTime(agg.totalResponseBytes);
        } else if (stat.connectionType == ConnectionType.ROAMING) {
          simpleStat.addCacheHits(agg.totalRequestBytes + agg.totalResponseBytes);
          simpleStat.addCacheMisses(agg.totalResponseBytes);
        } else {
          simpleStat.addPingCount(agg.totalRequestBytes + agg.totalResponseBytes);
          simpleStat.addErrorCount(agg.totalResponseBytes);
        }
        if (stat.activeNetwork == ConnectionType.WIFI) {
          simpleStat.addWifiBytes(agg.totalRequestBytes + agg.totalResponseBytes);
        } else {
          simpleStat.addMobileBytes(agg.totalRequestBytes + agg.totalResponseBytes);
          simpleStat.addForegroundTime(agg.totalTransferMillis);
          simpleStat.addBackgroundTime(agg.totalResponseBytes);
          if (stat.cacheable) {
            simpleStat.addSortKey(agg.totalRequestBytes + agg.totalResponseBytes);
            simpleStat.addLastSeen(agg.totalConnectMillis + agg.totalTransferMillis);
            simpleStat.addWifiTime(agg.requestCount);
          }
        }
        if (stat.bytesInChunked) {
          simpleStat.addJitterTime(agg.totalRequestBytes);
          simpleStat.addLatencyTime(agg.requestCount);
        }
        simpleStat.addRttTime(agg.resetCount);
        simpleStat.addStallTime(agg.persistentCount);
      }
      if (isNewStat) {
        statsByUrl.put(stat.domain, simpleStat);
      }
      if (isNewGroup) {
        statsByType.put(groupName, statsByUrl);
      }
    }
    return statsByType;
  }

  /**
   * Matches aggregate keys to rows through indexOfUrlOrDomain, so a key matches a row with an
   * equal deviceId or a subscriberId that passes the URL match; a null domain always gets a new
   * row. New rows get subscriberId set to the domain and are appended after their aggregates are
   * added. deviceId is set from the key on every match, so a row first found by URL takes the
   * key's domain as its deviceId, which is the field mergeByDomain groups on.
   */
  protected static List<TrafficStats2> addCachedDomainStats(final List<TrafficStats2> simpleTrafficStats2) {
    Map<RequestAggregateKey, List<StatisticAggregate>> stats = StatisticStore.INSTANCE
        .peekRequestAggregates();
    for (RequestAggregateKey stat : stats.keySet()) {
      int position = AbstractStatsCollector.indexOfUrlOrDomain(stat.domain, simpleTrafficStats2);
      boolean isNewStat = (position == -1);
      TrafficStats2 simpleStat = null;
      if (isNewStat) {
        simpleStat = new TrafficStats2();
        simpleStat.carrierName = "(d) "; // prepend "domains"
        simpleStat.subscriberId = stat.domain;
      } else {
        simpleStat = simpleTrafficStats2.get(position);
      }
      simpleStat.deviceId = stat.domain;
      for (StatisticAggregate agg : stats.get(stat)) {
        simpleStat.addRoamingBytes(agg.totalRequestBytes + agg.totalResponseBytes);
        simpleStat.addIdleTime(agg.totalConnectMillis + agg.totalTransferMillis);
        simpleStat.addCellBytes(agg.requestCount);
        simpleStat.addCellTime(agg.nonEmptyCount);
        simpleStat.addGrossBytes(agg.maxLatency);
        simpleStat.addNetBytes(agg.totalLatency);
        simpleStat.addNetTime(agg.compressedCount);
        simpleStat.addUpdateTime(agg.totalBytesIn);
        simpleStat.addRawBytes(agg.totalBytesOut);
        simpleStat.addLatencySum(agg.totalRetries);
        simpleStat.addSentBytes(agg.totalTimeoutMillis);

        if (stat.connectionType == ConnectionType.WIFI) {
          simpleStat.addTcpTime(agg.totalRequestBytes + agg.totalResponseBytes);
          simpleStat.addIoTime(agg.totalResponseBytes);
        } else if (stat.connectionType == ConnectionType.CELLULAR) {
          simpleStat.addVpnBytes(agg.totalRequestBytes + agg.totalResponseBytes);
          simpleStat.addVpnTime(agg.totalResponseBytes);
        } else if (stat.connectionType == ConnectionType.ROAMING) {
          simpleStat.addCacheHits(agg.totalRequestBytes + agg.totalResponseBytes);
          simpleStat.addCacheMisses(agg.totalResponseBytes);
        } else {
          simpleStat.addPingCount(agg.totalRequestBytes + agg.totalResponseBytes);
          simpleStat.addErrorCount(agg.totalResponseBytes);
        }

        if (stat.activeNetwork == ConnectionType.WIFI) {
          simpleStat.addWifiBytes(agg.totalRequestBytes + agg.totalResponseBytes);
        } else {
          simpleStat.addMobileBytes(agg.totalRequestBytes + agg.totalResponseBytes);
          // Only in the non-Wi-Fi branch, uploaded bytes receive response bytes plus transfer
          // millis.
          simpleStat.addUploadedBytes(agg.totalResponseBytes + agg.totalTransferMillis);
          simpleStat.addForegroundTime(agg.totalTransferMillis);
          simpleStat.addBackgroundTime(agg.totalResponseBytes);
          if (stat.cacheable) {
            simpleStat.addSortKey(agg.totalRequestBytes + agg.totalResponseBytes);
            simpleStat.addLastSeen(agg.totalConnectMillis + agg.totalTransferMillis);
            simpleStat.addWifiTime(agg.requestCount);
          }
        }
        if (stat.bytesInChunked) {
          simpleStat.addJitterTime(agg.totalRequestBytes);
          simpleStat.addLatencyTime(agg.requestCount);
        }
        simpleStat.addRttTime(agg.resetCount);
        simpleStat.addStallTime(agg.persistentCount);
      }
      if (isNewStat) {
        simpleTrafficStats2.add(simpleStat);
      }
    }
    return simpleTrafficStats2;
  }

  /**
   * Merges rows that share a domain and sorts the result in reverse natural order
   */
  protected static List<TrafficStats2> mergeByDomain(List<TrafficStats2> domainStats) {
    // The first row seen for each deviceId becomes the aggregate and is mutated in place, so input
    // rows change. Later rows with the same deviceId add only the listed counters, and every other
    // field keeps the first row's value. Rows with a null deviceId merge together under the null
    // key. Example: two rows for "x" with droppedBytes 10 and 5 become one row with 15.
    Map<String, TrafficStats2> domainAggregations = new HashMap<>(); 
    for (TrafficStats2 currStat : domainStats) {
      TrafficStats2 tmpStat = domainAggregations.get(currStat.deviceId);
      if (tmpStat == null) {
        // The input object itself is stored, so the returned list shares row objects with
        // domainStats.
        domainAggregations.put(currStat.deviceId, currStat);
      } else { 
        tmpStat.addRoamingBytes(currStat.roamingBytes);
        tmpStat.addWifiBytes(currStat.wifiBytes);
        tmpStat.addMobileBytes(currStat.mobileBytes);
        tmpStat.addBackgroundTime(currStat.backgroundTime);
        tmpStat.addForegroundTime(currStat.foregroundTime);
        tmpStat.addUploadedBytes(currStat.uploadedBytes);
        tmpStat.addSortKey(currStat.sortKey);
        tmpStat.droppedBytes += currStat.droppedBytes;
        tmpStat.queuedBytes += currStat.queuedBytes;
        tmpStat.addRttTime(currStat.rttTime);
        tmpStat.addStallTime(currStat.stallTime);
        tmpStat.addCellBytes(currStat.cellBytes);
        tmpStat.addCellTime(currStat.cellTime);
        tmpStat.addLatencySum(currStat.latencySum);
        tmpStat.addSentBytes(currStat.sentBytes);
      }
    }
    Set<String> domains = domainAggregations.keySet();
    List<TrafficStats2> domainStatsList = new ArrayList<>();
    for (String currDomain : domains) {
        domainStatsList.add(domainAggregations.get(currDomain));
    }
    // reverseOrder() requires TrafficStats2 to be Comparable and yields descending natural order.
    // Because the sort is stable, ties keep the HashMap iteration order.
    Collections.sort(domainStatsList, Collections.reverseOrder());
    
    return domainStatsList;
  }
  
  private static String withHttpScheme(String url) {
    if (url.contains("://") ) return url;
    return "http://" + url;
  }

  /**
   * Raw Comparator that orders rows largest first, by totalBytes() or downloadedBytes depending on
   * sortByTotal. Example with downloadedBytes: a = 10, b = 30 gives 30.compareTo(10) > 0, so b
   * sorts before a. It is an inner class because it reads sortByTotal from the enclosing instance,
   * and objects other than TrafficStats2 throw ClassCastException.
   */
  protected final class ByTotalComparator implements Comparator {
    @Override
    public final int compare(Object o, Object o2) {
      TrafficStats2 a = (TrafficStats2)o;
      TrafficStats2 b = (TrafficStats2)o2;
      // Comparing boxed Longs with compareTo handles the full long range, with none of the
      // overflow that subtracting the values could cause.
      Long first = sortByTotal ? a.totalBytes() : a.downloadedBytes;
      return Long.valueOf(sortByTotal ? b.totalBytes() : b.downloadedBytes).compareTo(first);
    }
  }

  /**
   * Uses decimal units (powers of 1000): the exponent is floor(log(bytes) / log(1000)) and picks a
   * prefix from "kMGTPE". Example: 1500 gives a ratio of about 1.06, so exp 1, prefix k and "1.5
   * kB"; 999 gives "999 B", and negative input also takes the first branch. Long.MAX_VALUE gives
   * exp 6, the last prefix. String.format uses the default locale, so the decimal separator can
   * vary.
   */
  public static String formatBytes(long bytes) {
    if (bytes < 1000) {
      return bytes + " B";
    }
    int exp = (int) (Math.log(bytes) / Math.log(1000));
    String pre = ("kMGTPE").charAt(exp - 1) + "";
    return String.format("%.1f %sB", bytes / Math.pow(1000, exp), pre);
  }

  /**
   * Creates or overwrites dir/fileName and writes each line followed by "\n" with the platform
   * default charset. An IOException is logged through the given logger and not rethrown, and an
   * empty list produces an empty file.
   */
  public static void writeLines(File dir, String fileName,
      List<String> lines, Logger logger) {
    try {
      File sFile = new File(dir, fileName);
      FileWriter file = new FileWriter(sFile);
      BufferedWriter buffFile = new BufferedWriter(file);
      for (String line : lines) {
        buffFile.write(line + "\n");
      }
      // close() flushes the BufferedWriter; without it, buffered text would not reach the file.
      buffFile.close();
    } catch (IOException e) {
      logger.error("Exporting stat Report", e);
    }
  }
}
