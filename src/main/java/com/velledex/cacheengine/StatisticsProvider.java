/*
 * Read-only ContentProvider that returns traffic statistics as a MatrixCursor with the nine
 * columns in columnNames. Each query injects its dependencies from the component loaded through
 * CacheHolder, builds a CacheStatsReporter over the DAOs and stores, and picks the data by the
 * URI's last path segment. Two segments return a single summary row; the others turn a list of
 * TrafficStats2 into rows. Insert, update, delete and getType change nothing and return 0 or null.
 */
package com.velledex.cacheengine;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.velledex.common.cache3.AccountDao;
import com.velledex.common.cache3.CacheStore;
import com.velledex.common.cache3.CacheStoreProvider2;
import com.velledex.common.cache3.ResponseHashStore;
import com.velledex.common.cache3.FileDao;
import com.velledex.common.cache3.StoreFactory;
import com.velledex.common.cache3.TrafficDao;
import com.velledex.common.storage.base.StorageManager;
import com.velledex.cache4.CacheAllocator;
import com.velledex.accountstore.AccountManager;
import com.velledex.accountstore.PreferencesStore;
import com.velledex.core.AbstractStatsCollector;
import com.velledex.core.Preferences;
import com.velledex.core.TrafficStats2;
import com.velledex.core.TrafficTotals;
import com.velledex.core.logging.LoggerFactory2;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;

public class StatisticsProvider extends ContentProvider {
    private final static Logger log = LoggerFactory2.INSTANCE.getLogger(StatisticsProvider.class.getSimpleName());

    /**
     * query fills cells by index into this array, so reordering or adding names changes what each
     * position holds.
     */
    public final static String[] columnNames = {
            "source", "domain", "timestamp", "saving", "optimization_level",
            "server_region_host", "server_region_port", "total_traffic",
            "protected_wifis"};

    @Inject
    protected CacheStoreProvider2 statisticsSource;
    @Inject
    protected StoreFactory trafficStats;
    @Inject
    protected StorageManager accountProvider;
    @Inject
    protected Preferences timeSource;
    @Inject
    protected CacheAllocator connectionStats;


    /**
     * Parses a selection string as an int: "3" gives 3, while null or "abc" gives null instead of
     * an exception.
     */
    private static Integer parseIntOrNull(String selection) {
        if (selection == null) {
            return null;
        }
        try {
            return Integer.parseInt(selection);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes are not supported; 0 rows are always reported.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Injection happens on every query rather than in onCreate, so the injected fields are
        // filled from the application's component before each use.
        InjectionComponent component = (InjectionComponent) CacheHolder.INSTANCE.getCache(getContext().getApplicationContext()).load();
        component.injectStatisticsProvider(this);

        PreferencesStore preferencesStore = null;
        AccountManager accountManager = null;

        // If either lookup throws a RuntimeException, that value stays null and is passed as null
        // into CacheStatsReporter.
        try {
            preferencesStore = accountProvider.getPreferencesManager();
            accountManager = accountProvider.getAccountManager();
        } catch (RuntimeException e) {
            // do nothing
        }

        List<TrafficStats2> stats = new ArrayList<>();

        // The injected fields are copied to locals and checked once; if either is null no stats
        // are gathered and an empty cursor is returned.
        final StoreFactory tmpTrafficStats = trafficStats;
        final CacheStoreProvider2 tmpStatisticsSource = statisticsSource;
        if (tmpTrafficStats != null && tmpStatisticsSource != null) {
            TrafficDao trafficDao = tmpTrafficStats.getTrafficDao();
            TrafficDao auxiliaryTrafficDao = tmpTrafficStats.getMonthlyTrafficDao();
            FileDao fileDao = tmpTrafficStats.getFileDao();
            AccountDao accountDao = tmpTrafficStats.getAccountDao();
            ResponseHashStore trafficSchema = tmpTrafficStats.getResponseHashStore();
            CacheStore statisticsCursor = tmpStatisticsSource.getStore();
            DirectoryReaderFactory readerFactory = new DirectoryReaderFactory();
            AbstractStatsCollector collector = new CacheStatsReporter(
                    trafficDao, auxiliaryTrafficDao, fileDao, accountDao, trafficSchema,
                    statisticsCursor, preferencesStore, accountManager, readerFactory,
                    timeSource, getContext(), connectionStats);

            // The segment is compared ignoring case, so "DAILY" and "daily" are treated alike; a
            // null segment or one not listed here leaves stats empty and yields an empty cursor.
            String path = uri.getLastPathSegment();
            if ("daily".equalsIgnoreCase(path)) {
                // "daily" maps to getWeeklyStats, "weekly" to getMonthlyTopSavers, and "monthly"
                // fills the existing list through gatherTopSavers.
                stats = collector.getWeeklyStats();
            } else if ("weekly".equalsIgnoreCase(path)) {
                stats = collector.getMonthlyTopSavers();
            } else if ("monthly".equalsIgnoreCase(path)) {
                collector.gatherTopSavers(stats);
            } else if ("total_bytes_in_out_forwarded".equalsIgnoreCase(path)) {
                long totalTraffic = trafficDao.sumBytesInOutServer();
                // Summary rows put "" in text cells and -1 in numeric ones, so only total_traffic
                // carries a real value.
                MatrixCursor result = new MatrixCursor(columnNames);
                Object[] columns = new Object[columnNames.length];
                columns[0] = "";
                columns[1] = "";
                columns[2] = -1;
                columns[3] = -1;
                columns[4] = -1;
                columns[5] = "";
                columns[6] = "";
                columns[7] = totalTraffic;
                columns[8] = -1;
                result.addRow(columns);
                return result;
            } else if ("total_wifis_protected".equalsIgnoreCase(path)) {
                // The selection string is parsed into the type argument; a null or non-numeric
                // selection passes null to sumSecuredWifiSessions.
                Integer type = parseIntOrNull(selection);
                TrafficTotals totals = WifiSessionTotals.sumSecuredWifiSessions(trafficStats, type, log);
                long totalWifis = totals.protectedSessions;
                MatrixCursor result = new MatrixCursor(columnNames);
                Object[] columns = new Object[columnNames.length];
                columns[0] = "";
                columns[1] = "";
                columns[2] = -1;
                columns[3] = -1;
                columns[4] = -1;
                columns[5] = "";
                columns[6] = "";
                columns[7] = -1;
                // Only protected_wifis is filled, from the protectedSessions count of the totals.
                columns[8] = totalWifis;
                result.addRow(columns);
                return result;
            }
        }

        MatrixCursor result = new MatrixCursor(columnNames);
        // One array is refilled for each item before addRow; every cell is taken from the item by
        // position, and protected_wifis is always -1 here.
        Object[] columns = new Object[columnNames.length];
        TrafficStats2 item;

        for (int i = 0; i < stats.size(); i++) {
            item = stats.get(i);
            columns[0] = item.appVersion;
            columns[1] = item.deviceId;
            columns[2] = item.totalRequests;
            columns[3] = item.totalBytes();
            columns[4] = item.sdkLevel;
            columns[5] = item.localeName;
            columns[6] = item.screenDensity;
            columns[7] = item.downloadedBytes;
            columns[8] = -1;
            result.addRow(columns);
        }

        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates are not supported; 0 rows are always reported.
        return 0;
    }
}
