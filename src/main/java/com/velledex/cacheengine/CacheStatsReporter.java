/*
 * Turns per-account, per-domain and per-app traffic rows into formatted text blocks for a
 * statistics screen, and keeps chart series for usage history. buildReport gathers rows through
 * the inherited collectors. It writes one block per row in two sorted passes while adding up
 * running totals, then puts a totals block, memory figures and a device and configuration header
 * in front of them. createSeries makes a zeroed series for each entry, and accumulate overwrites
 * that series' points from a given slot onward, so a series must exist, or be created lazily,
 * before it is filled.
 */
package com.velledex.cacheengine;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;

import com.velledex.androidproxylib.ApnProxy;
import com.velledex.androidproxylib.EnumWifiProxyMethod;
import com.velledex.androidproxylib.LegacyWifiProxyMethod;
import com.velledex.cache4.CacheAllocator;
import com.velledex.accountstore.AccountManager;
import com.velledex.accountstore.PreferencesStore;
import com.velledex.core.AbstractStatsCollector;
import com.velledex.common.cachestats.CacheUsageView;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.account.Account2;
import com.velledex.common.cache3.AccountDao;
import com.velledex.common.cache3.CacheStore;
import com.velledex.common.cache3.ResponseHashStore;
import com.velledex.common.cache3.FileDao;
import com.velledex.common.cache3.TrafficDao;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.core.TextUtils2;
import com.velledex.core.TrafficStats2;
import com.velledex.q.transfer.ReaderFactory;
import com.velledex.proxyserver.ProxyRequestListener;
import com.velledex.resources.AppResources;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Builds a plain-text statistics report from the inherited DAOs, cache allocator and preferences;
 * every stored line lives in the inherited items list, which is cleared and refilled on each
 * call.
 */
public final class CacheStatsReporter extends AbstractStatsCollector {

    public CacheStatsReporter(TrafficDao trafficDao,
                              TrafficDao repeatTrafficDao,
                              FileDao fileDao,
                              AccountDao accountDao,
                              ResponseHashStore schema,
                              CacheStore cacheStore,
                              PreferencesStore preferencesStore,
                              AccountManager accountManager,
                              ReaderFactory pagedQueueFactory,
                              Preferences preferences,
                              Context context,
                              CacheAllocator cacheAllocator) {
        // Delegates with isShowAmountSaved false, so entries keep the order the superclass gives
        // them when it is not sorting by total.
        this(trafficDao, repeatTrafficDao, fileDao, accountDao, schema, cacheStore, preferencesStore, accountManager,
                pagedQueueFactory, preferences, context, cacheAllocator, false);
    }

    /**
     * isShowAmountSaved sorts the entries by their total, as the savings screens show them.
     */
    public CacheStatsReporter(TrafficDao trafficDao, TrafficDao repeatTrafficDao, FileDao fileDao,
                              AccountDao accountDao, ResponseHashStore schema, CacheStore cacheStore,
                              PreferencesStore preferencesStore, AccountManager accountManager,
                              ReaderFactory pagedQueueFactory, Preferences preferences, Context context,
                              CacheAllocator cacheAllocator, boolean isShowAmountSaved) {
        // Every collaborator except the Context goes to the superclass. The fields used below
        // (items, preferences, accountSource, fileListSource, statsStore) come from there.
        super(trafficDao, repeatTrafficDao, fileDao, accountDao, schema, cacheStore, preferencesStore, accountManager,
                pagedQueueFactory, preferences, cacheAllocator, isShowAmountSaved);
    }

    /**
     * Keeps the chart series of the entry the usage was merged into (its tag, one point per
     * timestamp): from the usage's slot on, each point holds the entry's running amount, saved
     * bytes when the screens show savings, else used bytes. Slots arrive in ascending order.
     */
    @Override
    protected void accumulate(List<TrafficStats2> stats, int position, CacheUsageView usage, List<Long> timestamps,
            boolean inclusive) {
        // Only the first entry matching the usage is updated, because the method returns right
        // after it. If no entry matches, nothing changes.
        for (TrafficStats2 entry : stats) {
            // An entry matches on SSID and create date. When inclusive is true it must also match
            // on lookup key; when it is false, any model name is accepted.
            if (entry.appVersion.equals(usage.getSsid()) && entry.totalRequests == usage.getCreateDate()
                    && (!inclusive || entry.modelName.equals(usage.getLookupKey()))) {
                // The series is created lazily, with one zero point per timestamp. Later calls for
                // the same entry reuse it and do not rebuild it.
                if (entry.tag == null) {
                    entry.tag = createSeries(entry.modelName, timestamps.size());
                }
                // The tag must already hold an XYSeries. Any other object stored there makes this
                // cast throw ClassCastException.
                final org.achartengine.model.XYSeries series = (org.achartengine.model.XYSeries) entry.tag;
                // The preference is read again on every call, so changing it affects only the
                // points written after the change.
                final long amount = preferences.getBoolean(PreferenceKey.UI_SHOW_SAVERS)
                        ? entry.totalBytes() : entry.downloadedBytes;
                // This overwrites every point from position to the end. Example: a 5-point series
                // with position 2 gets points 2, 3 and 4 set to amount, while points 0 and 1 keep
                // their earlier values.
                for (int i = position; i < series.getItemCount(); i++) {
                    // Inserting at index i pushes the old point to i+1, and the remove drops it.
                    // The series keeps its length, and point i becomes (i, amount).
                    series.add(i, i, amount);
                    series.remove(i + 1);
                }
                return;
            }
        }
    }

    /**
     * A chart series of count points (x = 0..count-1, y = 0) that the caller fills per bucket.
     */
    public static org.achartengine.model.XYSeries createSeries(String title, int count) {
        // Example: count 3 gives the points (0,0), (1,0) and (2,0). A count of 0 gives an empty
        // series, so accumulate then has no points to write.
        final org.achartengine.model.XYSeries series = new org.achartengine.model.XYSeries(title);
        for (int i = 0; i < count; i++) {
            series.add(i, 0);
        }
        return series;
    }

    /**
     * Builds the lines of the cache statistics report.
     */
    public final List<String> buildReport(Context context, ProxyRequestListener proxyRequestListener, Logger log) {
        // These three lists start empty and are handed to the inherited collectors below. Only
        // trafficStatsList is filled before those calls.
        List<com.velledex.core.TrafficStats2> trafficStatsList = new ArrayList<com.velledex.core.TrafficStats2>();
        List<TrafficStats2> trafficStatsForSubscriberIds = new ArrayList<TrafficStats2>();
        List<TrafficStats2> domainTrafficStatsForSubscriberIds = new ArrayList<TrafficStats2>();

        // The account row is added only when an account source exists. Its cache state supplies
        // the flagged bytes as uploadedBytes and the total bytes as downloadedBytes. The "(a) "
        // prefix is printed before the name.
        if (accountSource != null) {
            try {
                Account2 account2 = accountSource.getNonMobolizedAccount();
                TrafficStats2 trafficStats = new TrafficStats2();
                trafficStats.carrierName = "(a) ";
                trafficStats.subscriberId = "NON_MOBOLIZED";
                trafficStats.uploadedBytes = account2.getCacheState().bytesFlagged;
                trafficStats.downloadedBytes = account2.getCacheState().totalBytes;
                trafficStatsList.add(trafficStats);
            } catch (Throwable t) {
                log.warn("Error getting non-mobolized account", t);
            }
        }
        this.addAccountStats(trafficStatsList);
        //  index the account stats by device id
        Iterator<com.velledex.core.TrafficStats2> iterator = trafficStatsList.iterator();
        // Rows are keyed by deviceId. If two rows share an id, the later one replaces the earlier
        // in the map, though both stay in trafficStatsList.
        HashMap<String, com.velledex.core.TrafficStats2> trafficStatsMap = new HashMap<String, com.velledex.core.TrafficStats2>();
        while (iterator.hasNext()) {
            com.velledex.core.TrafficStats2 stats2 = iterator.next();
            trafficStatsMap.put(stats2.deviceId, stats2);
        }
        // The results chain forward: t6 feeds pass 2 and t4 feeds the per-app section.
        // trafficStatsMap gives addDomainStatsByUrl the account rows indexed above.
        List<com.velledex.core.TrafficStats2> t2 = this.addDomainStatsByUrl(trafficStatsForSubscriberIds, trafficStatsMap);
        List<TrafficStats2> t3 = this.addDomainStats(domainTrafficStatsForSubscriberIds);
        List<TrafficStats2> t4 = this.addStatsFromCache(t3);

        List<com.velledex.core.TrafficStats2> t5 = this.addCachedDomainStats(t2);
        List<com.velledex.core.TrafficStats2> t6 = this.addTrackedResourceStats(t5);
        // f1 groups digits (1234567 prints as 1,234,567). f2 shows up to two decimals (12.5 prints
        // as 12.5). f3 always shows two (0.25). f4 groups digits and keeps one decimal (1234.56
        // prints as 1,234.6).
        DecimalFormat f1 = new DecimalFormat("###,###,###,###");
        DecimalFormat f2 = new DecimalFormat("###.##");
        DecimalFormat f3 = new DecimalFormat("0.00");
        DecimalFormat f4 = new DecimalFormat("#,##0.0");
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // The file count is read before items is cleared. It later fills the "Caches: … total"
        // figure.
        int initialEntries = fileListSource.count();

        // allocate a stringbuilder to compose the message
        StringBuilder sb = new StringBuilder();

        //  clear out any previous lines
        items.clear();

        //  pass 1. sort and add all active caches to the report
        Collections.sort(trafficStatsList, Collections.reverseOrder());
        // The section header goes in before any rows. The totals and the header blocks are
        // inserted in front of it later.
        items.add("\n---Cached Domains---");
        int i = 1;
        int numActive = 0;
        long cfBytesDown = 0;
        long cfBytesUp = 0;
        long cfRequests = 0;
        long cfFromCache = 0;
        long cfWifiTime = 0;
        long cfGrossBytes = 0;
        long cfRawBytes = 0;
        long cfHttpRequestGzip = 0;
        long cfHttpRequestOversized = 0;
        long cfNumFiles = 0;
        // Rows are in descending order by TrafficStats2's natural ordering. That ordering must
        // exist, or the sort above throws ClassCastException.
        for (com.velledex.core.TrafficStats2 subscriberTrafficStats : trafficStatsList) {
            // A row counts as active, and is listed, only if at least one of these three values is
            // non-zero. The running number i advances only for listed rows, so numbering has no
            // gaps.
            if (subscriberTrafficStats.cellBytes != 0 ||
                    subscriberTrafficStats.uploadedBytes != 0 ||
                    subscriberTrafficStats.downloadedBytes != 0) {
                numActive++;
                cfBytesDown += subscriberTrafficStats.downloadedBytes;
                cfBytesUp += subscriberTrafficStats.uploadedBytes;
                cfNumFiles += subscriberTrafficStats.retryCount;
                cfRequests += subscriberTrafficStats.cacheMisses;
                cfFromCache += subscriberTrafficStats.cellTime;
                cfWifiTime += subscriberTrafficStats.wifiTime;
                cfGrossBytes += subscriberTrafficStats.grossBytes;
                cfRawBytes += subscriberTrafficStats.compressedBytes;
                cfHttpRequestGzip += subscriberTrafficStats.eventCount;
                cfHttpRequestOversized += subscriberTrafficStats.sentBytes;
                long percentMiss = 0;
                // Both values must be positive, so a zero denominator never reaches the division.
                // Example: 250 uploaded of 1000 downloaded gives 100*0.25+0.5 = 25.5, and the long
                // cast truncates it to 25.
                if (subscriberTrafficStats.uploadedBytes > 0 && subscriberTrafficStats.downloadedBytes > 0) {
                    percentMiss = (long) (100.0 * (double) subscriberTrafficStats.uploadedBytes / (double) subscriberTrafficStats.downloadedBytes + 0.5);
                }
                // The builder is emptied before each row, so no text from an earlier row carries
                // over.
                sb.setLength(0);
                sb.append(f1.format(i++));
                sb.append(".");
                sb.append(subscriberTrafficStats.carrierName);
                sb.append(subscriberTrafficStats.subscriberId);
                sb.append("\n\n");
                sb.append("bytes: ");
                sb.append(f1.format(subscriberTrafficStats.downloadedBytes));
                sb.append(" total ");
                sb.append(f1.format(subscriberTrafficStats.uploadedBytes));
                sb.append(" from-cache (");
                sb.append(f2.format(percentMiss));
                sb.append("%)\n");
                sb.append("requests: ");
                sb.append(f1.format(subscriberTrafficStats.cacheMisses));
                sb.append(" total ");
                sb.append(f1.format(subscriberTrafficStats.cellTime));
                sb.append(" from-cache\n");
                sb.append("cache: ");
                sb.append(f1.format(subscriberTrafficStats.retryCount));
                sb.append(" files  ");
                sb.append(f1.format(subscriberTrafficStats.vpnBytes));
                sb.append(" bytes \n");
                sb.append("repeat responses: ");
                sb.append(f1.format(subscriberTrafficStats.averageBytes));
                sb.append(" count  ");
                sb.append(f1.format(subscriberTrafficStats.peakBytes));
                sb.append(" bytes \n");
                sb.append("Video: ");
                sb.append(subscriberTrafficStats.eventCount);
                sb.append(" requests ");
                sb.append(f1.format(subscriberTrafficStats.sentBytes));
                sb.append(" bytes saved\n");
                sb.append("\n");
                // Example: vpnTime 5000 over 4 cacheMisses gives 1250, and the division by 1000
                // gives 1.25, printed as "1.25 secs". When there are no misses it prints 0.00.
                double avgTime = subscriberTrafficStats.cacheMisses > 0 ? (double) subscriberTrafficStats.vpnTime / (double) subscriberTrafficStats.cacheMisses / 1000.0 : 0.0;
                sb.append(context.getString(AppResources.string.stats_speed_avg_objects));
                sb.append(" ");
                sb.append(f3.format(avgTime));
                sb.append(" secs \n");

                // Example: 3,000,000 downloaded minus 1,000,000 uploaded is 2,000,000, and
                // cacheHits 2000 divided by 1000 is 2, which gives 1,000,000. When cacheHits is 0
                // the value is 0.0.
                double netThroughput = subscriberTrafficStats.cacheHits > 0 ? (double) (subscriberTrafficStats.downloadedBytes - subscriberTrafficStats.uploadedBytes) / ((double) subscriberTrafficStats.cacheHits / 1000.0) : 0.0;
                sb.append(context.getString(AppResources.string.stats_speed_net_thruput));
                sb.append(" ");
                // 1,000,000 is not above 1,048,576, so it takes the Kbits branch:
                // 10*1,000,000/1024 prints as "9,765.6 Kbits/sec".
                if (netThroughput > 1024 * 1024) {
                    sb.append(f4.format(10.0 * netThroughput / 1024 / 1024));
                    sb.append(" Mbits/sec \n");
                } else {
                    sb.append(f4.format(10.0 * netThroughput / 1024));
                    sb.append(" Kbits/sec \n");
                }

                // This uses the full downloaded bytes over vpnTime divided by 1000. Example:
                // 2,000,000 bytes over vpnTime 1000 gives 2,000,000, which is above 1,048,576 and
                // prints as 10*2,000,000/1024/1024 = "19.1 Mbits/sec".
                double vpnThroughput = subscriberTrafficStats.vpnTime > 0 ? (double) subscriberTrafficStats.downloadedBytes / ((double) subscriberTrafficStats.vpnTime / 1000.0) : 0.0;
                sb.append(context.getString(AppResources.string.stats_speed_total_thruput));
                sb.append(" ");
                if (vpnThroughput > 1024 * 1024) {
                    sb.append(f4.format(10.0 * vpnThroughput / 1024 / 1024));
                    sb.append(" Mbits/sec \n");
                } else {
                    sb.append(f4.format(10.0 * vpnThroughput / 1024));
                    sb.append(" Kbits/sec \n");
                }

                sb.append(context.getString(AppResources.string.stats_speed_thruput_increase));
                sb.append(" ");
                // The ratio is printed only when the net figure is positive. A zero or negative
                // figure, which happens when uploaded exceeds downloaded, leaves the line blank.
                // Example: 2,000,000 against 1,000,000 prints as "2.0X".
                if (netThroughput > 0.0) {
                    double thruputRatio = vpnThroughput / netThroughput;
                    sb.append(f4.format(thruputRatio));
                    sb.append("X \n");
                } else {
                    sb.append(" \n");
                }

                items.add(sb.toString());
            }
        }

        //  pass 2. sort and add all domains to the report
        Collections.sort(t6, Collections.reverseOrder());
        // Pass 2 restarts numbering at 1. It lists every row of t6 with no activity filter.
        items.add("\n---All Domains---");
        i = 1;
        long activeBytes = 0;
        long allBytesDown = 0;
        long allBytesUp = 0;
        long allBytesCached = 0;
        long allBytesFromCache = 0;
        long allRequests = 0;
        long allRequestsFromCache = 0;
        long allRequestsCached = 0;
        long allDiskBytes = 0;
        long allDiskFiles = 0;
        long allDroppedBytes = 0;
        long allDroppedRequests = 0;
        long allTrackedRequests = 0;
        long allTrackedBytes = 0;
        long allMemoryBytes = 0;
        long allHttpBytes = 0;
        long network = 0;
        for (com.velledex.core.TrafficStats2 subscriberTrafficStats : t6) {
            // activeBytes adds both byte counters of each row. Totals later subtract the
            // from-cache figure from it to print "Bytes from Network".
            activeBytes += subscriberTrafficStats.mobileBytes + subscriberTrafficStats.wifiBytes;

            allBytesCached += subscriberTrafficStats.wifiBytes;
            allBytesFromCache += subscriberTrafficStats.mobileBytes;
            allBytesDown += subscriberTrafficStats.cellBytes;
            allBytesUp += subscriberTrafficStats.cellTime;
            allRequests += subscriberTrafficStats.wifiTime;
            allRequestsCached += subscriberTrafficStats.backgroundTime;
            allRequestsFromCache += subscriberTrafficStats.sslBytes;

            allTrackedRequests += subscriberTrafficStats.httpBytes;
            allTrackedBytes += subscriberTrafficStats.dnsTime;
            allDroppedRequests += subscriberTrafficStats.tcpTime;
            allDroppedBytes += subscriberTrafficStats.udpBytes;

            allDiskBytes += subscriberTrafficStats.ioTime;
            allDiskFiles += subscriberTrafficStats.latencyTime;
            allMemoryBytes += subscriberTrafficStats.jitterTime;
            allHttpBytes += subscriberTrafficStats.rttTime;

            network += subscriberTrafficStats.stallTime;

            //  compression and video totals continue from pass 1
            cfGrossBytes += subscriberTrafficStats.grossBytes;
            cfRawBytes += subscriberTrafficStats.compressedBytes;
            cfHttpRequestGzip += subscriberTrafficStats.eventCount;
            cfHttpRequestOversized += subscriberTrafficStats.sentBytes;

            sb.setLength(0);
            sb.append(f1.format(i++));
            sb.append(".");
            sb.append(subscriberTrafficStats.carrierName);
            sb.append(subscriberTrafficStats.subscriberId);
            sb.append("\n\n");
            sb.append("total bytes: ");
            sb.append(f1.format(subscriberTrafficStats.queuedBytes));
            sb.append(" out ");
            sb.append(f1.format(subscriberTrafficStats.roamingBytes));
            sb.append(" in\n");
            sb.append("ssl bytes: ");
            sb.append(f1.format(subscriberTrafficStats.mobileBytes));
            sb.append(" http ");
            sb.append(f1.format(subscriberTrafficStats.wifiBytes));
            sb.append(" https\n");
            sb.append("requests: ");
            sb.append(f1.format(subscriberTrafficStats.cellBytes));
            sb.append(" total ");
            sb.append(f1.format(subscriberTrafficStats.cellTime));
            sb.append(" from-cache\n");
            sb.append("cacheable: ");
            sb.append(f1.format(subscriberTrafficStats.wifiTime));
            sb.append(" requests ");
            sb.append(f1.format(subscriberTrafficStats.sortKey));
            sb.append(" bytes\n");
            // The repeat line appears only for rows flagged active. Its tracked-bytes part appears
            // only when droppedBytes is positive.
            if (subscriberTrafficStats.active) {
                sb.append("repeat cacheable bytes: ");
                sb.append(f1.format(subscriberTrafficStats.repeatBytes));
                sb.append(" repeat bytes ");
                if (subscriberTrafficStats.droppedBytes > 0) {
                    sb.append(f1.format(subscriberTrafficStats.droppedBytes));
                    sb.append(" tracked bytes");
                }
                sb.append("\n");
            }

            // The processed-chunks line is skipped when jitterTime is zero or negative.
            if (subscriberTrafficStats.jitterTime > 0) {
                sb.append("processed chunks: ");
                sb.append(subscriberTrafficStats.latencyTime);
                sb.append(" responses ");
                sb.append(f1.format(subscriberTrafficStats.jitterTime));
                sb.append(" bytes\n");
            }
            sb.append("Connections: ");
            sb.append(subscriberTrafficStats.rttTime);
            sb.append(" count ");
            // The duration text comes from TextUtils2.formatDuration, not from the DecimalFormats
            // used elsewhere.
            sb.append(TextUtils2.formatDuration(subscriberTrafficStats.stallTime));
            sb.append("\n");
            sb.append("Compression: ");
            sb.append(f1.format(subscriberTrafficStats.grossBytes));
            sb.append(" original ");
            sb.append(f1.format(subscriberTrafficStats.compressedBytes));
            sb.append(" compressed ");
            sb.append(subscriberTrafficStats.gzipBytes);
            sb.append(" requests ");
            sb.append(subscriberTrafficStats.rawBytes);
            sb.append(" requests larger than original\n");
            sb.append("Video: ");
            sb.append(subscriberTrafficStats.eventCount);
            sb.append(" requests ");
            sb.append(f1.format(subscriberTrafficStats.sentBytes));
            sb.append(" bytes saved\n");

            items.add(sb.toString());
        }

        //  report totals
        String totals =
                "---Totals---\n" +
                        "Caches: " + f1.format(initialEntries) + " total " + f1.format(numActive) + " active " + f1.format(cfNumFiles) + " files\n" +
                        "Bytes: " + f1.format(allBytesCached) + " SSL " + f1.format(allBytesFromCache) + " NonSSL \n" +
                        "Cellular: " + f1.format(allRequestsFromCache) + " total " + f1.format(allTrackedRequests) + " from-cache \n" +
                        "Roaming: " + f1.format(allTrackedBytes) + " total " + f1.format(allDroppedRequests) + " from-cache \n" +
                        "WiFi: " + f1.format(allDroppedBytes) + " total " + f1.format(allDiskBytes) + " from-cache \n" +
                        "Bytes from cache: " + f1.format(allRequestsCached) + "\n" +
                        "Bytes from Network: " + f1.format(activeBytes - allRequestsCached) + "\n\n" +
                        "Domain requests: " + f1.format(allBytesDown) + " total " + f1.format(allRequests) + " cacheable (" + f2.format((float) allRequests / allBytesDown * 100.0F) + "%) " + f1.format(allBytesUp) + " from-cache \n" +
                        "Cache requests: " + f1.format(cfRequests) + " total " + f1.format(cfFromCache) + " from-cache (" + f2.format((float) cfFromCache / cfRequests * 100.0F) + "%) " + f1.format(cfWifiTime) + " cacheable \n" +
                        "Cache bytes: " + f1.format(cfBytesDown) + " total " + f1.format(cfBytesUp) + " from-cache (" + f2.format((float) cfBytesUp / cfBytesDown * 100.0F) + "%)\n" +
                        "Processed chunks: " + f1.format(allDiskFiles) + " responses " + f1.format(allMemoryBytes) + " bytes\n" +
                        "Connections: " + f1.format(allHttpBytes) + " count " + TextUtils2.formatDuration(network) + "\n\n" +
                        "Original content length from network: " + f1.format(cfGrossBytes) + "\n" +
                        "Compressed content length from network: " + f1.format(cfRawBytes) + "\n" +
                        "Video: " + cfHttpRequestGzip + " requests " + f1.format(cfHttpRequestOversized) + " bytes saved";
        // Each add at index 0 goes in front of everything already there. The final order is:
        // version header, memory, native heap, a blank line, totals, Cached Domains, All Domains,
        // and then, when present, the per-app section.
        items.add(0, totals);
        // The percentage divisions in the totals are done in float. A zero denominator therefore
        // gives Infinity or NaN instead of throwing, and f2 prints that symbol. Example: 30
        // cacheable of 120 domain requests prints "25%".
        sb.setLength(0);

        items.add(0, "\n");

        // The Debug and Runtime figures are byte counts. Dividing by 1,048,576 gives MB: 3,145,728
        // bytes becomes 3.00.
        double MB = 1024.0 * 1024.0;
        // retrieves data from debug class
        Double native_heap = Debug.getNativeHeapAllocatedSize() / MB;
        Double heap_size = Debug.getNativeHeapSize() / MB;
        Double heap_free = Debug.getNativeHeapFreeSize() / MB;

        Double heap_used = Runtime.getRuntime().totalMemory() / MB;
        Double heap_max = Runtime.getRuntime().maxMemory() / MB;
        Double heap_remain = Runtime.getRuntime().freeMemory() / MB;
        DecimalFormat precision = new DecimalFormat();

        // Setting both limits to 2 fixes the output at exactly two decimals, so 3 prints as 3.00.
        precision.setMaximumFractionDigits(2);
        precision.setMinimumFractionDigits(2);

        sb.append("heap native: \n").append("  allocated: ").append(precision.format(native_heap)).append("MB of ").append(precision.format(heap_size)).append("MB (").append(precision.format(heap_free)).append("MB free)");
        items.add(0, sb.toString());
        sb.setLength(0);

        sb.append("memory: \n").append("  allocated: ").append(precision.format(heap_used)).append("MB of ").append(precision.format(heap_max)).append("MB (").append(precision.format(heap_remain)).append("MB free)");
        items.add(0, sb.toString());
        sb.setLength(0);

        String appVersion;
        try {
            // A missing package is logged and shown as "unknown", and the report goes on.
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            appVersion = "unknown";
            log.error("Getting the CacheFront version", ex);
        }
        // The header starts with the version and the current local time in yyyy-MM-dd HH:mm:ss
        // form.
        sb.append("v").append(appVersion).append("   ").append(df.format(new Date(System.currentTimeMillis()))).append("\n");
        sb.append("Android version: ").append(Build.VERSION.RELEASE).append("\n");

        String deviceModel;
        // The configured override is used only when it is non-null and non-empty. Otherwise the
        // model_name system property is used, and if that property is unset the line shows "null".
        if (MoboConfigInstance.get().getGlobal().getModelNameOverride() != null &&
                !MoboConfigInstance.get().getGlobal().getModelNameOverride().isEmpty()) {
            deviceModel = MoboConfigInstance.get().getGlobal().getModelNameOverride();
        } else {
            deviceModel = System.getProperty("model_name");
        }
        sb.append("Model name: ").append(deviceModel).append("\n");

        // Without a stats store, both GUID lines show a placeholder text instead of failing.
        String agentGuid = statsStore != null ? statsStore.getActualPreferences().agentGuid : "PreferencesManager not initialized";
        sb.append("Agent GUID: ").append(agentGuid).append("\n");

        String ownerGuid = statsStore != null ? statsStore.getActualPreferences().ownerGuid : "PreferencesManager not initialized";
        sb.append("Owner GUID: ").append(ownerGuid).append("\n");

        sb.append("Cache Directory: ").append(System.getProperty("mobo_cache_dir")).append("\n");

        GlobalConfig globalConfig = MoboConfigInstance.get().getGlobal();
        // When SSL is on, the SSL port replaces the plain console port.
        int mmcPort = globalConfig.getManagementConsolePort();
        if (globalConfig.getUseSSL()) {
            mmcPort = globalConfig.getManagementConsoleSSLPort();
        }
        sb.append("\nMMC url: ").append(preferences.getString(PreferenceKey.MMC_ADDRESS)).append(":").append(mmcPort)
                .append("\nLast Post to MMC: ");
        if (statsStore != null) {
            com.velledex.common.identity.Preferences actualPreferences = statsStore.getActualPreferences();
            // The stored post time is read as epoch milliseconds by Date, then formatted with the
            // same pattern as the header time.
            sb.append(df.format(new Date(actualPreferences.lastMmcPostTime)));
        } else {
            sb.append("Preference not available");
            log.warn("Preferences not available");
        }
        // The WiFi interval is divided by 1000 before being labelled as seconds (300000 prints as
        // 300). The cellular value is printed exactly as configured.
        sb.append("\nMMC Post Interval Wifi: ").append(globalConfig.getManagementConsoleRequestInterval() / 1000L).append(" seconds")
                .append("\nPost MMC over Wifi only? ").append(globalConfig.isPostStatsToMmcOverWifiOnly())
                .append("\nMMC Post Interval Cellular: ").append(globalConfig.getMmcMinIntervalCellular()).append(" seconds\n\n");

        // Devices below the Honeycomb API level get the legacy WiFi proxy method, and all later
        // ones get the enum-based method.
        sb.append(CacheUtilities.getPhoneStatus(context,
                new ApnProxy(),
                Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? new LegacyWifiProxyMethod() : new EnumWifiProxyMethod()));
        sb.append("\n");
        // The finished header goes in last at index 0, so it ends up at the very top of the
        // report.
        items.add(0, sb.toString());
        sb.setLength(0);

        // The per-app section is added only when the listener is enabled. It is appended, so it
        // comes after All Domains.
        if (proxyRequestListener.isEnabled()) {
            items.add("\n---Cached Domains by App---");
            // This names the same list as t4, not a copy, so the sort reorders t4 itself.
            List<TrafficStats2> sortedUACarrierList = t4;
            Collections.sort(sortedUACarrierList, Collections.reverseOrder());
            int uaCounter = 1;
            for (TrafficStats2 uaTrafficStats : sortedUACarrierList) {
                sb.setLength(0);
                sb.append(f1.format(uaCounter++));
                sb.append(".");
                sb.append(uaTrafficStats.osName);
                sb.append("\n\n");
                sb.append("total bytes: ");
                sb.append(f1.format(uaTrafficStats.queuedBytes));
                sb.append(" out ");
                sb.append(f1.format(uaTrafficStats.roamingBytes));
                sb.append(" in\n");
                sb.append("ssl bytes: ");
                sb.append(f1.format(uaTrafficStats.mobileBytes));
                sb.append(" http ");
                sb.append(f1.format(uaTrafficStats.wifiBytes));
                sb.append(" https\n");
                sb.append("requests: ");
                sb.append(f1.format(uaTrafficStats.cellBytes));
                sb.append(" total ");
                sb.append(f1.format(uaTrafficStats.cellTime));
                sb.append(" from-cache\n");
                sb.append("cacheable: ");
                sb.append(f1.format(uaTrafficStats.wifiTime));
                sb.append(" requests ");
                sb.append(f1.format(uaTrafficStats.sortKey));
                sb.append(" bytes\n");
                sb.append("video: ");
                sb.append(uaTrafficStats.eventCount);
                sb.append(" requests ");
                sb.append(f1.format(uaTrafficStats.sentBytes));
                sb.append(" bytes saved\n");
                if (uaTrafficStats.active) {
                    sb.append("repeat cacheable bytes: ");
                    sb.append(f1.format(uaTrafficStats.repeatBytes));
                    sb.append(" repeat bytes ");
                    if (uaTrafficStats.droppedBytes > 0) {
                        sb.append(f1.format(uaTrafficStats.droppedBytes));
                        sb.append(" tracked bytes");
                    }
                    sb.append("\n");

                }
                if (uaTrafficStats.jitterTime > 0) {
                    sb.append("processed chunks: ");
                    sb.append(uaTrafficStats.latencyTime);
                    sb.append(" responses ");
                    sb.append(f1.format(uaTrafficStats.jitterTime));
                    sb.append(" bytes\n");
                }
                items.add(sb.toString());
            }
        }
        // The caller receives the inherited list itself. The next call clears and refills it.
        return items;
    }

}
