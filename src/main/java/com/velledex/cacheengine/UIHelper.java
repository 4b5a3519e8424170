/*
 * Keeps usage and protection statistics in static fields, computes them from the stores behind a
 * StoreFactory, and builds the app's informational dialogs. WifiStatsLoadTask runs the computation
 * in the background. It builds a collector with createWifiReport, then writes data savings, Wi-Fi
 * session counts, protected bytes, apps, websites, blocked sites, scanned requests and boost
 * figures into the fields. The getters and expandPlaceholders only read those fields, so they
 * return the initial defaults until a task has written them. formatBytes and parseSizeToBytes
 * convert between byte counts and decimal-unit text such as "1.50 KB".
 */
package com.velledex.cacheengine;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.provider.Settings;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.velledex.cache4.CacheAllocator;
import com.velledex.accountstore.AccountManager;
import com.velledex.accountstore.PreferencesStore;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.storage.base.StorageManager;
import com.velledex.common.cache3.AccountDao;
import com.velledex.common.cache3.CacheStore;
import com.velledex.common.cache3.CacheStoreProvider2;
import com.velledex.common.cache3.ResponseHashStore;
import com.velledex.common.cache3.FileDao;
import com.velledex.common.cache3.StoreFactory;
import com.velledex.common.cache3.TrafficDao;
import com.velledex.common.util.LicenseFeatures;
import org.apache.commons.lang3.StringUtils;
import com.velledex.core.AbstractStatsCollector;
import com.velledex.core.Feature;
import com.velledex.core.Preferences;
import com.velledex.core.TrafficStats2;
import com.velledex.core.TrafficTotals;
import com.velledex.resources.AppResources;
import com.velledex.util.NotificationOverlayManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;

public class UIHelper {

    /**
     * Session counts and byte totals are held as display text; each pair holds an all-time value
     * and a value over the configured reporting period, and each starts as "0" until
     * updateWifiSessionStats or the load task overwrites it.
     */
    protected static String protectedWifiSessionsAllTime = "0";
    protected static String protectedWifiSessionsLastPeriod = "0";

    protected static String unProtectedWifiSessionsAllTime = "0";
    protected static String unProtectedWifiSessionsLastPeriod = "0";

    protected static String totalWifiSessionsAllTime = "0";
    protected static String totalWifiSessionsLastPeriod = "0";

    protected static String totalWifiSessionsBoostedAllTime = "0";
    protected static String totalWifiSessionsBoostedLastPeriod = "0";

    protected static String wifiBytesProtectedAllTime = "0";
    protected static String wifiBytesProtectedLastPeriod = "0";

    /**
     * Numeric counts; the load task refreshes the period values on every run, but the all-time
     * values only when includeAllTime is set.
     */
    protected static long appsProtectedAllTime = 0;
    protected static long appsProtectedLastPeriod = 0;

    protected static long websitesProtectedAllTime = 0;
    protected static long websitesProtectedLastPeriod = 0;

    /**
     * These start empty or "0". maliciousSitesBlocked changes only when a load task ran with a
     * non-null cache store provider, and safeWebRequestsScanned only when scanWebRequests was set.
     */
    protected static String monthlyDataSavings = "";
    protected static String safeWebRequestsScanned = "0";
    protected static String maliciousSitesBlocked = "";
    /**
     * Set by updateBoostedBytesInfo, which replaces it only when the period's total byte count is
     * non-zero, so a zero total keeps the previous percentage.
     */
    protected static double boostedPerformanceIncrease = 0.0D;
    /**
     * Raw byte counts; because these long fields contain "Bytes" in their names,
     * expandPlaceholders renders them through formatBytes rather than as plain numbers.
     */
    protected static long boostedBytesLastPeriod = 0;
    protected static long totalBytesLastPeriod = 0;

    public static String getMonthlyDataSavings() { return monthlyDataSavings; }
    public static String getMaliciousSitesBlocked() { return maliciousSitesBlocked; }
    public static String getSafeWebRequestsScanned() { return safeWebRequestsScanned; }

    /**
     * Formats the collector's protected Wi-Fi byte count, so a count of zero or less reads "0 MB".
     */
    public static String getWifiBytesProtectedText(AbstractStatsCollector collector, boolean allTime) {
        return formatBytes(collector.computeWifiBytesProtected(allTime));
    }

    /**
     * Assembles a CacheStatsReporter from the five DAOs of storeFactory, the optional cache store,
     * and the account and preferences stores of storageManager; a null cacheStoreProvider yields a
     * null CacheStore in the report.
     */
    public static AbstractStatsCollector createWifiReport(Context context, Preferences account, StoreFactory storeFactory, CacheStoreProvider2 cacheStoreProvider, StorageManager storageManager, CacheAllocator cacheAllocator) {
        TrafficDao deviceTrafficStore = storeFactory.getTrafficDao();
        TrafficDao appTrafficStore = storeFactory.getMonthlyTrafficDao();
        FileDao wifiSessionsStore = storeFactory.getFileDao();
        AccountDao secureWifiActivityStore = storeFactory.getAccountDao();
        ResponseHashStore jobLog = storeFactory.getResponseHashStore();
        CacheStore cacheStore = cacheStoreProvider != null ? cacheStoreProvider.getStore() : null;
        DirectoryReaderFactory connectionTypeService = new DirectoryReaderFactory();

        AccountManager preferences = null;
        PreferencesStore preferencesManager = null;
        // If either getter throws IllegalStateException the report is still built: a failure in
        // getAccountManager leaves both stores null, while a failure in getPreferencesManager
        // leaves only preferencesManager null.
        try {
            preferences = storageManager.getAccountManager();
            preferencesManager = storageManager.getPreferencesManager();
        } catch (IllegalStateException unused) {
        }

        return new CacheStatsReporter(deviceTrafficStore, appTrafficStore, wifiSessionsStore, secureWifiActivityStore, jobLog, cacheStore, preferencesManager, preferences, connectionTypeService, account, context, cacheAllocator);
    }

    public static long getAppsProtected(AbstractStatsCollector collector, boolean allTime) {
        return collector.getAppsProtected(allTime);
    }

    public static long getWebsitesProtected(AbstractStatsCollector collector, boolean allTime) {
        return collector.getWebsitesProtected(allTime);
    }

    public static String getWifiSessionsProtected(boolean allTime) {
        return allTime ? protectedWifiSessionsAllTime : protectedWifiSessionsLastPeriod;
    }

    public static String getTotalWifiSessionsBoostedLastPeriod() { return totalWifiSessionsBoostedLastPeriod; }

    public static String getWifiBytesProtected(boolean allTime) { return allTime ? wifiBytesProtectedAllTime : wifiBytesProtectedLastPeriod; }

    public static long getWebsitesProtectedValue(boolean allTime) { return allTime ? websitesProtectedAllTime : websitesProtectedLastPeriod; }

    public static long getAppsProtectedValue(boolean allTime) { return allTime ? appsProtectedAllTime : appsProtectedLastPeriod; }

    /**
     * Sums totalBytes over the collector's last-24-hour stats, skipping entries whose total is
     * zero or less and those whose modelName is empty, then formats the sum. Each modelName must
     * be non-null or equalsIgnoreCase throws. Example: entries of 500 and 700 bytes plus one with
     * an empty model name give 1200, shown as "1.20 KB".
     */
    public static String computeDataSavings(AbstractStatsCollector collector) {
        List<TrafficStats2> last24hTrafficStats = collector.getLast24hStats();
        long totalBytes = 0;
        List nonEmptyStats = new ArrayList();
        for (TrafficStats2 trafficStats : last24hTrafficStats) {
            if (trafficStats.totalBytes() > 0 && !trafficStats.modelName.equalsIgnoreCase("")) {
                nonEmptyStats.add(trafficStats);
            }
        }
        // With no qualifying entries the sum stays 0, which formatBytes renders as "0 MB".
        if (nonEmptyStats.size() > 0) {
            Iterator it = nonEmptyStats.iterator();
            while (it.hasNext()) {
                totalBytes += ((TrafficStats2) it.next()).totalBytes();
            }
        } else {
            totalBytes = 0;
        }
        return formatBytes(totalBytes);
    }

    /**
     * Reverses formatBytes. It reads text as "<number> <unit>" split on single spaces, accepts a
     * comma as the decimal point, scales by powers of 1000 and truncates toward zero: "1,50 KB"
     * gives 1500, "2.5 MB" gives 2500000 and "1.2345 KB" gives 1234.
     */
    public static long parseSizeToBytes(String sizeText) {
        String[] split = sizeText.split(" ");
        // A single token such as "12", with no unit, yields 0.
        if (split.length < 2) { return 0L; }
        try {
            double value = Double.parseDouble(split[0].replace(',', '.'));
            long bytes = 0;
            String unit = split[1];
            int unitIndex = -1;
            // 2267, 2391, 2453 and 64671819 are the hash codes of "GB", "KB", "MB" and "Bytes"
            int unitHash = unit.hashCode();
            // The hash narrows the unit and equals confirms it. Matching is case-sensitive, so
            // "kb" or "TB" leave unitIndex at -1, none of the branches below runs, and the result
            // is 0.
            if (unitHash != 2267) {
                if (unitHash != 2391) {
                    if (unitHash != 2453) {
                        if (unitHash == 64671819 && unit.equals("Bytes")) {
                            unitIndex = 0;
                        }
                    } else if (unit.equals("MB")) {
                        unitIndex = 2;
                    }
                } else if (unit.equals("KB")) {
                    unitIndex = 1;
                }
            } else if (unit.equals("GB")) {
                unitIndex = 3;
            }

            if (unitIndex == 0) {
                bytes = (long) value;
            } else if (unitIndex == 1) {
                bytes = (long) (value * 1000.0D);
            } else if (unitIndex == 2) {
                bytes = (long) (value * 1000000.0D);
            } else if (unitIndex == 3) {
                bytes = (long) (value * 1.0E9D);
            }

            return bytes;
        } catch (NumberFormatException unused) {
            return 0L;
        }
    }

    /**
     * Uses decimal units with two decimals: 999 gives "999 Bytes", 1500 gives "1.50 KB", 2500000
     * gives "2.50 MB" and 3000000000 gives "3.00 GB"; zero or negative counts give "0 MB".
     */
    private static String formatBytes(long bytes) {
        String str;
        double d;
        if (bytes > 0) {
            if (bytes < 1000) {
                str = bytes + " Bytes";
            } else if (bytes < 1000000) {
                d = (double) bytes;
                // String.format uses the default locale, so the decimal separator may be a comma;
                // parseSizeToBytes reads a comma as the decimal point.
                str = String.format("%.2f", new Object[]{Double.valueOf(d / 1000.0d)}) + " KB";
            } else if (bytes < 1000000000) {
                d = (double) bytes;
                str = String.format("%.2f", new Object[]{Double.valueOf(d / 1000000.0d)}) + " MB";
            } else {
                d = (double) bytes;
                str = String.format("%.2f", new Object[]{Double.valueOf(d / 1.0E9d)}) + " GB";
            }
        } else {
            str = "0 MB";
        }
        return str;
    }

    /**
     * Passes days to WifiSessionTotals.sumSecuredWifiSessions. A non-null days writes only the
     * LastPeriod fields, and null writes only the AllTime fields. Totals add protected and
     * unprotected sessions, and the boosted total adds the boosted counts of both: 3 protected and
     * 2 unprotected give "5".
     */
    public static void updateWifiSessionStats(StoreFactory storeFactory, Integer days, Logger LOGGER) {
        TrafficTotals totalWifiSessions = WifiSessionTotals.sumSecuredWifiSessions(storeFactory, days, LOGGER);

        if (days != null) {
            protectedWifiSessionsLastPeriod = String.valueOf(totalWifiSessions.protectedSessions);
            unProtectedWifiSessionsLastPeriod = String.valueOf(totalWifiSessions.unprotectedSessions);
            totalWifiSessionsLastPeriod = String.valueOf(totalWifiSessions.protectedSessions + totalWifiSessions.unprotectedSessions);
            totalWifiSessionsBoostedLastPeriod = String.valueOf(totalWifiSessions.boostedProtectedSessions + totalWifiSessions.boostedUnprotectedSessions);
            return;
        }
        protectedWifiSessionsAllTime = String.valueOf(totalWifiSessions.protectedSessions);
        unProtectedWifiSessionsAllTime = String.valueOf(totalWifiSessions.unprotectedSessions);
        totalWifiSessionsAllTime = String.valueOf(totalWifiSessions.protectedSessions + totalWifiSessions.unprotectedSessions);
        totalWifiSessionsBoostedAllTime = String.valueOf(totalWifiSessions.boostedProtectedSessions + totalWifiSessions.boostedUnprotectedSessions);
    }

    public static boolean isBlank(String str) { return NotificationOverlayManager.isNotWifiSsid(str); }

    public static double getBoostedPerformanceIncrease() { return boostedPerformanceIncrease; }

    /**
     * Reads the boost byte count last stored by updateBoostedBytesInfo; before any update it is 0
     * and reads "0 MB".
     */
    public static String getBoostedBytesFormatted() { return formatBytes(boostedBytesLastPeriod); }

    /**
     * Shows a dialog titled with the application name whose next button opens the system
     * battery-optimization settings; the caller gets the already shown dialog so it can dismiss it
     * later.
     */
    public static AlertDialog showBatteryOptimizationDialog(Context context) {
        AlertDialog dialog = buildDialog(context, AppResources.Style.myDialog, AppResources.Layout.add_security_dialog_title,
                                              AppResources.Id.add_security_dialog_title_text, CacheUtilities.getApplicationName(context),
                                              AppResources.Layout.battery_saver_disabled_dialog, AppResources.Id.dialog_description,
                                              AppResources.Strings.battery_saver_reenable_detailed, AppResources.Id.dialog_next_button,
                                              new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
                                              AppResources.Id.dialog_cancel_button);
        dialog.show();
        return dialog;
    }

    public static AlertDialog showDataUsageDialog(Context context) {
        Intent intent = new Intent();
        // The Settings app's data-usage summary activity is targeted by explicit component name
        // rather than by an action.
        intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity"));
        // Reuses the battery-saver content layout with a different title and description string.
        AlertDialog dialog = buildDialog(context, AppResources.Style.myDialog, AppResources.Layout.add_security_dialog_title,
                                              AppResources.Id.add_security_dialog_title_text,
                                              context.getResources().getString(AppResources.Strings.data_blocked_title),
                                              AppResources.Layout.battery_saver_disabled_dialog, AppResources.Id.dialog_description,
                                              AppResources.Strings.data_blocked_detailed, AppResources.Id.dialog_next_button,
                                              intent,
                                              AppResources.Id.dialog_cancel_button);
        dialog.show();
        return dialog;
    }

    /**
     * Inflates separate title and content layouts and fills the title text. The description is
     * HTML from a string resource with every %%APPNAME%% replaced by the application name. The
     * content's next and cancel buttons are then wired up. The dialog is created but not shown,
     * and because it is cancelable the back button can also close it.
     */
    private static AlertDialog buildDialog(final Context context, int themeResId, int titleLayoutId, int titleTextId, String title, int contentLayoutId, int descriptionId, int descriptionStringId, int nextButtonId, final Intent intent, int cancelButtonId) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View titleView = inflater.inflate(titleLayoutId, null);
        ((TextView) titleView.findViewById(titleTextId)).setText(title);
        View contentView = inflater.inflate(contentLayoutId, null);
        ((TextView) contentView.findViewById(descriptionId)).setText(
                Html.fromHtml(context.getResources().getString(descriptionStringId).replace("%%APPNAME%%", CacheUtilities.getApplicationName(context))));
        final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(context, themeResId)).setCustomTitle(titleView).setView(contentView).setCancelable(true).create();
        // The dialog is created before the listeners are attached because both capture it; next
        // starts the intent from the given context and then dismisses, while cancel only
        // dismisses.
        contentView.findViewById(nextButtonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                context.startActivity(intent);
                dialog.dismiss();
            }
        });

        contentView.findViewById(cancelButtonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) { dialog.dismiss(); }
        });
        return dialog;
    }

    /**
     * The loading dialog cannot be cancelled by the user and is not shown here, so the caller must
     * both show and dismiss it.
     */
    public static Dialog createLoadingDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, AppResources.Style.myDialog));
        builder.setMessage(AppResources.Strings.loading);
        builder.setCancelable(false);
        return builder.create();
    }

    // Replaces every %%fieldName%% with the value of the static field of that name; byte counts are formatted
    public static String expandPlaceholders(String str) {
        // Blank or null input returns an empty string.
        if (StringUtils.isBlank(str)) { return ""; }

        // Scans every declared field, so any field name written as %%name%% is replaced, and a
        // placeholder naming no field stays as written. String fields are inserted as they are;
        // with boostedBytesLastPeriod at 1500, "%%boostedBytesLastPeriod%%" becomes "1.50 KB",
        // while %%appsProtectedAllTime%% becomes the plain number.
        for (Field field : UIHelper.class.getDeclaredFields()) {
            if (str.contains("%%" + field.getName() + "%%")) {
                String value;
                try {
                    field.setAccessible(true);
                    Object obj = field.get(null);
                    if ((obj instanceof Long) && (field.getName().contains("Bytes") || field.getName().contains("bytes"))) {
                        obj = formatBytes(field.getLong(null));
                    }
                    value = String.valueOf(obj);
                } catch (IllegalAccessException e) {
                    // The checked exception is rethrown unchecked, keeping only its message.
                    throw new IllegalStateException(e.getMessage());
                }
                str = str.replace("%%" + field.getName() + "%%", value);
            }
        }

        return str;
    }

    public static String getWifiSessionsSummary(Preferences account) {
        // With SECUREWIFI enabled for the account it reports the period's protected session count,
        // e.g. "4 Wi-Fi sessions protected"; otherwise it reports the period's unprotected count.
        return (LicenseFeatures.isFeatureEnabled(account, Feature.SECUREWIFI) ? getWifiSessionsProtected(false) + " Wi-Fi sessions protected" : unProtectedWifiSessionsLastPeriod + " unprotected Wi-Fi sessions");
    }

    /**
     * Copies the collector's boost snapshot for the period into the static fields. A null snapshot
     * leaves all three unchanged, and a zero total still updates both byte counts but keeps the
     * previous percentage.
     */
    private static void updateBoostedBytesInfo(AbstractStatsCollector report, int days, Logger logger) {
        AbstractStatsCollector.BoostSnapshot wifiBoostedBytesInfo = report.getBoostedBytes(days);
        if (wifiBoostedBytesInfo != null) {
            boostedBytesLastPeriod = wifiBoostedBytesInfo.boostedBytes;
            totalBytesLastPeriod = wifiBoostedBytesInfo.totalBytesLastPeriod;
            logger.warn("DTSTAT: Boosted bytes: {} totalBytesLastPeriod: {}", boostedBytesLastPeriod, totalBytesLastPeriod);
            if (totalBytesLastPeriod != 0) {
                boostedPerformanceIncrease = wifiBoostedBytesInfo.getIncreasePercent();
                logger.warn("DTSTAT: PerformanceIncrease: {}", boostedPerformanceIncrease);
            }
            else { logger.warn("Total bytes not available"); }
        }
        else { logger.warn("wifiBoostedBytesInfo is null, not updating wi-fi boosted bytes info"); }
    }

    /**
     * Background refresh of the static statistics: parameters are ignored, and the result is the
     * monthly data savings text. Period values are recomputed on each run; all-time values only
     * when includeAllTime is set.
     */
    public static class WifiStatsLoadTask extends AsyncTask {
        private final Logger logger;

        private final Context context;
        private final StoreFactory networkSource;
        private final Preferences accountState;

        private final StorageManager serviceLocator;
        private final CacheStoreProvider2 dataSource;
        private final CacheAllocator appServices;
        /**
         * When false, safeWebRequestsScanned keeps its previous value.
         */
        private boolean scanWebRequests;
        private boolean includeAllTime;

        protected WifiStatsLoadTask(Context context, Logger logger, Preferences deviceInfoSupplier, StoreFactory wifiSessionsProvider, StorageManager serviceLocator, CacheStoreProvider2 cacheStoreProvider, boolean scanWebRequests, boolean includeAllTime, CacheAllocator appServices) {
            this.context = context;
            this.logger = logger;
            accountState = deviceInfoSupplier;
            networkSource = wifiSessionsProvider;
            this.serviceLocator = serviceLocator;
            dataSource = cacheStoreProvider;
            this.scanWebRequests = scanWebRequests;
            this.includeAllTime = includeAllTime;
            this.appServices = appServices;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // A new report is built on every run from the stores passed to the constructor.
            AbstractStatsCollector report = createWifiReport(context, accountState, networkSource, dataSource, serviceLocator, appServices);
            monthlyDataSavings = computeDataSavings(report);
            // The reporting period comes from the global config and drives the session counts,
            // blocked sites, scanned requests and boost figures; the bytes, apps and websites
            // calls below take only the all-time flag.
            int wifiSessionsReportingPeriodDays = MoboConfigInstance.get().getGlobal().getWifiSessionsReportingPeriodDays();
            updateWifiSessionStats(networkSource, wifiSessionsReportingPeriodDays, logger);
            if (includeAllTime) {
                // Passing null selects the all-time branch of updateWifiSessionStats.
                updateWifiSessionStats(networkSource, null, logger);
            }
            wifiBytesProtectedLastPeriod = getWifiBytesProtectedText(report, false);
            appsProtectedLastPeriod = getAppsProtected(report, false);
            websitesProtectedLastPeriod = getWebsitesProtected(report, false);
            if (includeAllTime) {
                wifiBytesProtectedAllTime = getWifiBytesProtectedText(report, true);
                appsProtectedAllTime = getAppsProtected(report, true);
                websitesProtectedAllTime = getWebsitesProtected(report, true);
            }
            // Blocked sites are recomputed only when a cache store provider was given, the same
            // condition under which the report receives a CacheStore.
            if (dataSource != null) {
                maliciousSitesBlocked = String.valueOf(report.getSitesBlocked(wifiSessionsReportingPeriodDays));
            }
            if (scanWebRequests) {
                safeWebRequestsScanned = String.valueOf(report.getRequestsScanned(wifiSessionsReportingPeriodDays));
            }
            // Boost figures are updated last, after all the other statistics for this run.
            updateBoostedBytesInfo(report, wifiSessionsReportingPeriodDays, logger);

            // The same text just stored in monthlyDataSavings becomes the task's result.
            return monthlyDataSavings;
        }
    }
}
