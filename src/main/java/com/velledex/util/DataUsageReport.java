/*
 * Builds a problem-report zip. When configured, it first writes CSV files of network traffic with
 * TrafficStats and NetworkStatsManager: device totals since boot, per-day device usage, and
 * per-app usage in 30-day windows. It then optionally writes a system info file, scans fixed
 * directories for files whose names match regexes, and zips them into ERROR_ZIP_FILE. The per-day
 * and per-app writers share getStatsStartTime, which starts the history 60 days before the install
 * day, and getSubscriberId, which only allows mobile rows when READ_PHONE_STATE is granted.
 */
package com.velledex.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.os.Build;
import android.os.RemoteException;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.velledex.cache4.ReportFileSource;
import com.velledex.accountstore.AccountManager;
import com.velledex.accountstore.PreferencesStore;
import com.velledex.mmcclient.ManagementConsoleManager;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.account.Account2;
import com.velledex.common.cache2.CacheDirectory;
import com.velledex.common.storage.base.StorageException;
import com.velledex.common.storage.base.StorageManager;
import com.velledex.common.domain.DomainUtils;
import com.velledex.common.util.ZipUtil;
import com.velledex.core.Preferences;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.q.paths.AppDirectory;

import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;

public class DataUsageReport implements ReportFileSource {
    private static final Logger log =
            LoggerFactory2.INSTANCE.getLogger(DataUsageReport.class.getSimpleName());
    /**
     * The three stats CSVs are overwritten on each report run, because FileWriter opens them
     * without append.
     */
    private static final String SUMMARY_STATS_PATH = AppDirectory.USER_DIR.getDir() + "/logs/summary-stats.csv";
    private static final String DAILY_STATS_PATH = AppDirectory.USER_DIR.getDir() + "/logs/daily-stats.csv";
    private static final String APP_STATS_PATH = AppDirectory.USER_DIR.getDir() + "/logs/app-stats.csv";

    /**
     * Each row is a directory followed by one or more regexes. A file directly in that directory,
     * not in its subdirectories, is collected when its whole name matches a regex, since
     * String.matches needs a full match: .*\.log takes a.log but not a.log.1.
     */
    private static final String[][] PROBLEM_FILE_PATTERNS = new String[][] {
            new String[] {
                    AppDirectory.BIN_DIR.toString(),
                    ".*\\.yml",
                    ".*\\.dmp",
                    ".*\\.log",
            },
            new String[] {
                    AppDirectory.USER_DIR.toString(),
                    "mobolize.odb.bkup"
            },
            new String[] {
                    AppDirectory.USER_DIR.toString() + "/logs",
                    ".*"
            },
            new String[] {
                    AppDirectory.DATABASE_DIR.toString(),
                    ".*"
            },
            new String[] {
                    AppDirectory.SHARED_PREFS_DIR.toString(),
                    ".*"
            }
    };

    private static final String[][] ACCOUNT_CACHE_DIRS = new String[][] {
    };

    /**
     * Each entry is added to the report only if it exists as a regular file. The paths are built
     * once, at class load, from the WINDIR environment variable.
     */
    private static final String[] WINDOWS_TEMP_LOG_PATHS = {
            System.getenv("WINDIR")+"\\Temp\\nsi.log",
            System.getenv("WINDIR")+"\\Temp\\msi.log",
            System.getenv("WINDIR")+"\\Temp\\gpresult.html",
            System.getenv("WINDIR")+"\\Temp\\filecleaner.log",
            System.getenv("WINDIR")+"\\Temp\\jre32.log",
            System.getenv("WINDIR")+"\\Temp\\jre64.log"
    };

    /**
     * One output path shared by every report run. generateReport returns it only when zipping
     * finished without throwing.
     */
    public final static File ERROR_ZIP_FILE =
            new File(AppDirectory.USER_DIR + "error.zip");
    private final Context context;
    /**
     * Formats row dates as month/day/year in the default time zone. Both row writers use this
     * per-object instance.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");

    public DataUsageReport(final Context context) {
        super();
        this.context = context;
    }

    @Override // ReportFileSource
    public final boolean isAvailable() {
        // True only on API 23+ when usage-access prompting is enabled in config and the
        // usage-stats app op is not yet allowed, which is when daily and app stats would currently
        // be skipped.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && MoboConfigInstance.get().getGlobal().isPromptUsageAccess()
                && !hasUsageStatsPermission();
    }

    @Override // ReportFileSource
    public final List<String> listReportFiles() {
        // Returns permission names, not paths. READ_PHONE_STATE is listed only on API 23+ with
        // prompting enabled and the permission not granted; otherwise the list is empty.
        List<String> permissionsList = new ArrayList<>();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(MoboConfigInstance.get().getGlobal().isPromptUsageAccess()
                    && !hasReadPhoneStatePermission()) {
                permissionsList.add(Manifest.permission.READ_PHONE_STATE);
            }
        }
        return permissionsList;
    }

    private void writeDailyStats(final String path) throws IOException {
        // Without API 23 and the usage-stats app op, no file is opened at all, so an earlier
        // daily-stats.csv stays as it was.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && hasUsageStatsPermission()) {
            Writer writer = new FileWriter(path);
            try {
                writer.append("date,conn_type,rx,tx\n");

                // Null when READ_PHONE_STATE is missing, which drops every MOBILE row below.
                final String mobileSubId = getSubscriberId();

                final NetworkStatsManager networkStatsManager =
                        context.getSystemService(NetworkStatsManager.class);

                final long statsStart = getStatsStartTime();

                // day always sits on a local midnight, because the start is a start of day and
                // each step moves to endOfDay + 1. The do-while writes at least one day even if
                // the start is in the future, and its last pass covers today up to its end.
                // Example: an install 5 days ago puts the start 65 days back, giving 66 WIFI rows.
                long day = statsStart;
                long now = System.currentTimeMillis();

                do {
                    final long startOfDay = DomainUtils.startOfDay(day);
                    final Calendar calendar = Calendar.getInstance();
                    calendar.setTime(new Date(DomainUtils.startOfDay(startOfDay)));
                    calendar.add(Calendar.DATE, 1);
                    // Adding one calendar day rather than 24 hours keeps the boundary on midnight
                    // across daylight-saving changes. Subtracting 1 ms ends the query at this
                    // day's last millisecond.
                    final long endOfDay = calendar.getTimeInMillis() - 1;

                    // Device-wide totals for the day across all apps; Wi-Fi is queried without a
                    // subscriber ID.
                    final NetworkStats.Bucket wifiBucket = networkStatsManager.querySummaryForDevice(
                            ConnectivityManager.TYPE_WIFI, "",
                            day, endOfDay);
                    writeBucketRow(writer, wifiBucket, "WIFI", startOfDay);

                    if(mobileSubId != null) {
                        final NetworkStats.Bucket mobileBucket = networkStatsManager.querySummaryForDevice(
                                ConnectivityManager.TYPE_MOBILE, mobileSubId,
                                day, endOfDay);
                        writeBucketRow(writer, mobileBucket, "MOBILE", startOfDay);
                    }

                    day = endOfDay + 1;
                } while(day < now);
            } catch (PackageManager.NameNotFoundException e) {
                log.error("Unable to get installation date", e);
            } catch (RemoteException e) {
                log.error("Unable to get NetworkStatsManager summary", e);
            } finally {
                writer.close();
            }
        } else {
            log.warn("Unable to generate daily stats, lacking data usage permission");
        }
    }

    private void writeAppStats(final String path) throws IOException {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && hasUsageStatsPermission()) {
            Writer writer = new FileWriter(path);
            try {
                writer.append("date,conn_type,rx,tx,app\n");

                final String mobileSubId = getSubscriberId();

                final NetworkStatsManager networkStatsManager =
                        context.getSystemService(NetworkStatsManager.class);

                // Every installed package is queried over the full range from getStatsStartTime to
                // now. The file gets one row per package, window and connection type, and a
                // failure in any package ends the whole scan.
                for (final PackageInfo packageInfo :
                        context.getPackageManager().getInstalledPackages(0)) {
                    writeAppStatsFor(packageInfo, networkStatsManager, mobileSubId, writer);
                }
            } catch (PackageManager.NameNotFoundException e) {
                log.error("Unable to get installation date", e);
            } catch (RemoteException e) {
                log.error("Unable to get NetworkStatsManager summary", e);
            } finally {
                writer.close();
            }
        } else {
            log.warn("Unable to generate daily stats, lacking data usage permission");
        }
    }

    /**
     * Splits the history into 30-day windows from getStatsStartTime and writes one row per window
     * and connection type for the package's UID. Packages that share a UID get identical numbers.
     * A package with no ApplicationInfo is logged and skipped.
     */
    private void writeAppStatsFor(final PackageInfo packageInfo,
                                  final NetworkStatsManager networkStatsManager,
                                  final String mobileSubId, final Writer writer)
            throws PackageManager.NameNotFoundException, IOException, RemoteException {
        final ApplicationInfo appInfo = packageInfo.applicationInfo;
        if(appInfo != null) {
            final long statsStart = getStatsStartTime();

            long day = statsStart;
            long now = System.currentTimeMillis();
            do {
                final int packageUid = appInfo.uid;
                final String app = packageInfo.packageName;

                final long startOfDay = DomainUtils.startOfDay(day);
                final Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date(DomainUtils.startOfDay(startOfDay)));
                // Here endOfDay is the last millisecond of a 30-day window: from start of day S it
                // is S + 30 days - 1 ms, and the next window starts at S + 30 days. Example: 65
                // days of history give windows starting at days 0, 30 and 60.
                calendar.add(Calendar.DATE, 30);
                final long endOfDay = calendar.getTimeInMillis() - 1;

                final NetworkStats wifiStats = networkStatsManager.queryDetailsForUid(
                        ConnectivityManager.TYPE_WIFI, "",
                        day, endOfDay, packageUid);
                writeStatsRow(writer, wifiStats, "WIFI", startOfDay, app);

                if(mobileSubId != null) {
                    final NetworkStats mobileStats = networkStatsManager.queryDetailsForUid(
                            ConnectivityManager.TYPE_MOBILE, mobileSubId,
                            day, endOfDay, packageUid);
                    writeStatsRow(writer, mobileStats, "MOBILE", startOfDay, app);
                }

                day = endOfDay + 1;
            } while(day < now);
        } else {
            log.error("No ApplicationInfo for {}", packageInfo.packageName);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void writeStatsRow(final Writer writer, final NetworkStats stats, final String connectivityType,
                               final long startOfDay, final String app) throws IOException {
        // Adds up every bucket the query returned, so each window yields one row whatever bucket
        // size the system uses. stats is closed even if reading fails, and the row is written only
        // after a clean read.
        long rx = 0;
        long tx = 0;

        // One Bucket is reused, as getNextBucket overwrites its fields on each call.
        final NetworkStats.Bucket bucket = new NetworkStats.Bucket();
        try {
            while (stats.hasNextBucket()) {
                stats.getNextBucket(bucket);
                rx += bucket.getRxBytes();
                tx += bucket.getTxBytes();
            }
        } finally {
            stats.close();
        }

        // The date column is the window's start day; rx and tx are byte counts.
        writer.append(dateFormat.format(startOfDay)).append(',').
                append(connectivityType).append(',').
                append(String.valueOf(rx)).append(',').
                append(String.valueOf(tx)).append(',').
                append(app).append('\n');
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void writeBucketRow(final Writer writer, final NetworkStats.Bucket bucket, final String connectivityType,
                                final long startOfDay)
            throws IOException {
        // Writes the bucket's totals as they are, since querySummaryForDevice returns one
        // aggregated bucket.
        writer.append(dateFormat.format(startOfDay)).append(',').
                    append(connectivityType).append(',').
                    append(String.valueOf(bucket.getRxBytes())).append(',').
                    append(String.valueOf(bucket.getTxBytes())).append('\n');
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private boolean hasUsageStatsPermission() {
        final AppOpsManager appOpsMgr = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // Reads the app op for this app's own UID and package. Only MODE_ALLOWED counts, so a
        // default or denied mode gives false.
        final int mode = appOpsMgr.checkOpNoThrow("android:get_usage_stats",
                android.os.Process.myUid(), context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    private boolean hasReadPhoneStatePermission() {
        return androidx.core.app.ActivityCompat.checkSelfPermission(context,
                Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns null, with a warning, when READ_PHONE_STATE is not granted; callers treat null as no
     * mobile stats.
     */
    @SuppressLint("MissingPermission")
    private String getSubscriberId() {
        final String mobileSubId;
        if(hasReadPhoneStatePermission()) {
            final TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            mobileSubId = tm.getSubscriberId();
        } else {
            mobileSubId = null;
            log.warn("Missing READ_PHONE_STATE, unable to get subscriber ID, " +
                    "missing mobile stats");
        }
        return mobileSubId;
    }

    /**
     * Gathers absolute paths in this order: the PROBLEM_FILE_PATTERNS directories, per-account
     * cache directories from ACCOUNT_CACHE_DIRS, then the Windows temp logs. A null account
     * manager skips only the account step.
     */
    private static List<String> collectProblemReportFiles(final AccountManager accountManager) {
        List<String> problemFiles = new ArrayList<>();

        for (String[] fileXref : PROBLEM_FILE_PATTERNS) {
            final File dir = new File(fileXref[0]);
            // listFiles gives null for a missing or unreadable directory, which is then skipped
            // without failing the report.
            final File[] allFiles = dir.listFiles();
            if (allFiles != null) {
                for (File file : allFiles) {
                    // The size must be strictly below the configured maximum, so a file exactly at
                    // the limit is left out; directories are skipped.
                    if (file.isFile() && file.length() < MoboConfigInstance.get().getGlobal().getProblemReportMaxFileSize()) {
                        // Index 0 holds the directory, so the regexes start at 1. A bad regex is
                        // logged and the others still run.
                        for (int f = 1; f < fileXref.length; f++) {
                            try {
                                if (file.getName().matches(fileXref[f])) {
                                    problemFiles.add(file.getAbsolutePath());
                                }
                            } catch (PatternSyntaxException e) {
                                log.warn("Pattern syntax error: " + e.getMessage());
                            }
                        }
                    }
                }
            }
        }

        if (accountManager != null) {
            final Account2[] accounts;
            Account2[] tmp_accounts = null;
            // A storage failure leaves accounts null, which skips all account cache directories
            // without aborting.
            try {
                tmp_accounts = accountManager.getAll();
            } catch (StorageException e) {
                log.warn("Error retrieving accounts.", e);
            }
            accounts = tmp_accounts;

            if (accounts != null) {
                for (final String[] cacheDirSpec : ACCOUNT_CACHE_DIRS) {
                    for (Account2 account : accounts) {
                        String tmp_cacheDir = CacheDirectory.getAccountDirectory(account);
                        // A null first element means the account directory itself is scanned;
                        // otherwise it is appended as a suffix.
                        if (cacheDirSpec[0] != null) {
                            tmp_cacheDir += cacheDirSpec[0];
                        }
                        final String cacheDir = tmp_cacheDir;

                        final File cacheDirFile = new File(cacheDir);
                        if (cacheDirFile.exists()) {
                            try {
                                // The filter always returns false and collects matches as a side
                                // effect, so listFiles' result is discarded. Subdirectories whose
                                // names match are collected as well.
                                cacheDirFile.listFiles(new FileFilter() {
                                    @Override
                                    public boolean accept(File file) {
                                        if (file.getName().matches(cacheDirSpec[1])) {
                                            problemFiles.add(file.getAbsolutePath());
                                        }
                                        return false;
                                    }
                                });
                            } catch (SecurityException e) {
                                log.warn("Unable to list cache dir for account. error={}, account={}, dir={}",
                                        e, account.url, cacheDirFile);
                            }
                        }
                    }
                }
            }
        }

        for (String path : WINDOWS_TEMP_LOG_PATHS) {
            try {
                final File wfile = new File(path);
                if(wfile.isFile()) {
                    problemFiles.add(wfile.getAbsolutePath());
                }
            } catch (Exception e) {
                log.warn("Couldn't add " + path + " to problem report: " + e.getMessage());
            }
        }

        return problemFiles;
    }

    /**
     * Runs in a fixed order: trace dump, optional stats CSVs, optional system info, then
     * collection and zipping, so the written files exist before the directories are scanned. Each
     * CSV and system info step catches its own errors, so zipping is still attempted. Returns
     * ERROR_ZIP_FILE, or null when nothing matched or zipping threw.
     */
    @Override
    public final File generateReport(final StorageManager storageManager,
                                     final AccountManager accountManager,
                                     final PreferencesStore preferencesStore, final Preferences preferences,
                                     boolean updating) {
        File zipFile = null;

        ManagementConsoleManager.writeTraceDump();

        if(MoboConfigInstance.get().getGlobal().isPrDumpSysStats()) {
            try {
                // report summary device and app stats
                final String path = SUMMARY_STATS_PATH;
                // Wall-clock instant of boot. With now at 1,000,000 ms and 250,000 ms since boot
                // it gives 750,000. It is only logged.
                final long bootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
                log.warn("Millis since boot: " + SystemClock.elapsedRealtime() + " bootTime: "
                        + bootTime);
                final Writer writer = new FileWriter(path);
                try {
                    writer.append("conn_type,rx,tx\n");

                    // TrafficStats counters run since boot. Where unsupported they return
                    // TrafficStats.UNSUPPORTED (-1), which is written unchanged.
                    writer.append("ALL").append(',')
                            .append(String.valueOf(TrafficStats.getTotalRxBytes()))
                            .append(',')
                            .append(String.valueOf(TrafficStats.getTotalTxBytes()))
                            .append('\n');
                    writer.append("MOBILE").append(',')
                            .append(String.valueOf(TrafficStats.getMobileRxBytes()))
                            .append(',')
                            .append(String.valueOf(TrafficStats.getMobileTxBytes()))
                            .append('\n');
                } finally {
                    writer.close();
                }
            } catch (IOException e) {
                log.warn("Error dumping summary stats", e);
            }
            try {
                writeDailyStats(DAILY_STATS_PATH);
            } catch (IOException e) {
                log.warn("Error dumping periodic stats", e);
            }

            // App stats need both flags, since this check sits inside the system-stats check.
            if(MoboConfigInstance.get().getGlobal().isPrDumpAppStats()) {
                try {
                    writeAppStats(APP_STATS_PATH);
                } catch (IOException e) {
                    log.warn("Error dumping app stats", e);
                }
            }
        }

        // System info goes into the logs directory only when updating is true and posting is
        // configured.
        if (updating && MoboConfigInstance.get().getGlobal().isPostSystemInfoToMmc()) {
            try {
                ManagementConsoleManager.writeSystemInfoFile(storageManager, preferencesStore,
                        preferences, AppDirectory.USER_DIR.getDir() + "/logs");
            } catch (Exception e) {
                log.error("Unable to create system info", e);
            }
        }

        boolean zipCreated = false;
        try {
            List<String> files = collectProblemReportFiles(accountManager);
            // An empty list means no zip is built, and the method returns null.
            if (files.size() > 0) {
                ZipUtil.zipFiles(ERROR_ZIP_FILE, files);
                zipCreated = true;
            } else {
                log.error("There are no files to attach");
            }
        } catch (Throwable e) {
            log.error("Error creating zip", e);
        }
        if (zipCreated) {
            zipFile = ERROR_ZIP_FILE;
        }

        return zipFile;
    }

    /**
     * The start of the install day moved back 60 calendar days: an install on day 100 of a year
     * gives midnight of day 40. The declared NameNotFoundException reaches the callers, which log
     * it and stop.
     */
    private long getStatsStartTime() throws PackageManager.NameNotFoundException {
        final long installDay = DomainUtils.startOfDay(CacheUtilities.getInstallationDate(context));
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(installDay));
        calendar.add(Calendar.DATE, -60);
        return calendar.getTimeInMillis();
    }
}
