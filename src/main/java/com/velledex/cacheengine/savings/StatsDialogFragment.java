/*
 * Shows a dialog with detailed traffic and cache figures for one TrafficStats2 entry, with buttons
 * to purge that entry's account cache or to reset its stats. The fragment lifecycle calls
 * onCreateView before onActivityCreated, so the injected stores are still null while the view is
 * built. They are read only inside the click handlers, which run later. The entry's deviceId picks
 * the mode: when it is null the text shows account-level bytes, requests and speeds keyed by
 * subscriberId; otherwise it shows per-domain byte and request counts and hides the clear-cache
 * button.
 */
package com.velledex.cacheengine.savings;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.apache.commons.lang3.StringUtils;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheHolder;
import com.velledex.cacheengine.DirectoryReaderFactory;
import com.velledex.cache4.CacheAllocator;
import com.velledex.common.account.Account2;
import com.velledex.common.cache3.AccountDao;
import com.velledex.common.cache3.ResponseHashStore;
import com.velledex.common.cache3.FileDao;
import com.velledex.common.cache3.MessageStore;
import com.velledex.common.cache3.StoreFactory;
import com.velledex.common.storage.base.StorageException;
import com.velledex.common.storage.base.StorageManager;
import com.velledex.core.AbstractStatsCollector;
import com.velledex.core.TextUtils2;
import com.velledex.core.TrafficStats2;
import com.velledex.resources.AppResources;
import com.velledex.q.error.WrappedException;
import com.velledex.core.logging.LoggerFactory2;

import java.sql.SQLException;
import java.text.DecimalFormat;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * The lint check is suppressed because of the two-argument constructor. When Android recreates the
 * fragment it uses the empty constructor, so domainStats and listener come back null; onCreateView
 * handles that by dismissing.
 */
@SuppressLint("ValidFragment")
public class StatsDialogFragment extends DialogFragment {
    /**
     * Notified after the stats or the cache of the shown entry were cleared.
     */
    public interface OnStatsClearedListener {
        /**
         * Called after an account cache purge and after a stats reset, so the host can reload its
         * figures.
         */
        public void onStatsChanged();
    }

    private static final Logger log = LoggerFactory2.INSTANCE.getLogger(StatsDialogFragment.class.getName());

    /**
     * The entry being shown; it is null only after recreation through the empty constructor.
     */
    private TrafficStats2 domainStats;
    /**
     * May be null; every call site checks it first.
     */
    private OnStatsClearedListener listener;

    public StatsDialogFragment() {
    }

    public StatsDialogFragment(TrafficStats2 domainStats, OnStatsClearedListener listener) {
        this.domainStats = domainStats;
        this.listener = listener;
    }

    /**
     * These fields are filled by StatsDialogFragment_MembersInjector through the component in
     * onActivityCreated.
     */
    @Inject
    protected StoreFactory dataSourceManager;

    @Inject
    protected StorageManager accountProvider;

    @Inject
    protected CacheAllocator cacheStore;

    /**
     * Formats a whole percent with no grouping, for example 42 gives "42".
     */
    private static DecimalFormat shortFormat = new DecimalFormat("###.##");
    /**
     * Groups counts by thousands, for example 1234567 gives "1,234,567".
     */
    private static DecimalFormat countFormat = new DecimalFormat("###,###,###,###");
    /**
     * Always prints two decimals, for example 0.5 gives "0.50".
     */
    private static DecimalFormat twoDecimalFormat = new DecimalFormat("0.00");
    /**
     * Prints one decimal with grouping, for example 4882.8125 gives "4,882.8".
     */
    private static DecimalFormat oneDecimalFormat = new DecimalFormat("#,##0.0");

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The component is loaded from the application-level cache and cast to
        // CacheEngineComponent; inject then assigns all three @Inject fields.
        CacheEngineComponent modulecomponent = (CacheEngineComponent) CacheHolder.INSTANCE.getCache(getActivity().getApplicationContext()).load();
        modulecomponent.inject(StatsDialogFragment.this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().setTitle("Detailed Stats");
        // Returning null after dismiss avoids inflating a view that would read the null entry.
        if (domainStats == null) {
            // Recreated through the empty constructor: the shown entry is unknown.
            dismiss();
            return null;
        }
        // attachToRoot is false because the dialog attaches the returned view itself.
        View view = inflater.inflate(AppResources.Layout.debug_details_dialog, container, false);

        // A null deviceId marks an account-level entry identified by subscriberId. This flag picks
        // the text layout; the stats handler makes the same deviceId test to decide on an account
        // reset.
        boolean showRequests =  domainStats.deviceId == null;

        final Button clearStatsButton = (Button)view.findViewById(AppResources.Id.clear_stats_button);
        // Hidden when the view is built; its listener below runs only if the button is made
        // visible.
        clearStatsButton.setVisibility(View.GONE);

        final Button clearCacheButton = (Button)view.findViewById(AppResources.Id.clear_cache_button);
        clearCacheButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The prompt names the deviceId, or the subscriberId when the deviceId is null or
                // empty.
                new AlertDialog.Builder(getActivity())
                        .setMessage("Are you sure you want to delete the cache for "+ (StringUtils.isEmpty(domainStats.deviceId) ? domainStats.subscriberId:domainStats.deviceId)+"?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            // The account whose url equals subscriberId is purged only if its
                            // caching is enabled. If reading accounts fails, the error is logged
                            // and account stays null, so nothing is purged but the dialog is still
                            // dismissed.
                            public void onClick(DialogInterface dialog, int which) {
                                // determine which of these want to cache but cannot
                                StringBuilder warning = new StringBuilder("You do not have permission to purge these sites:");
                                // gather account matching selection
                                Account2 account = null;
                                try {
                                    for (Account2 one : accountProvider.getAccountManager().getAll()) {
                                        // The loop does not break, so when several accounts share
                                        // the url the last one wins. A null subscriberId matches
                                        // no account.
                                        if (domainStats.subscriberId != null && domainStats.subscriberId != null && domainStats.subscriberId.equals(one.url)) {
                                            account = one;
                                        }
                                    }
                                } catch (StorageException e) {
                                    log.error("Getting all accounts", e);
                                } catch (Throwable e) {
                                    log.error("Getting all accounts", e);
                                }
                                if (account != null) {
                                    if (account.cacheEnabled) {
                                        if (log.isDebugEnabled()) log.debug("Clearing account: " + account);
                                        new DirectoryReaderFactory();
                                        cacheStore.purgeAccountCache(account, true);
                                        if (listener != null) listener.onStatsChanged();
                                    } else {
                                        // An account with caching off is added to the warning text
                                        // instead of being purged, and the listener is not
                                        // notified.
                                        warning.append("\n  " + account.toString());
                                    }
                                    // Runs for the matched account whether or not it was purged.
                                    cacheStore.hasAny(new Account2[]{account}, true);
                                }
                                // Logging after dismiss still works because domainStats stays
                                // referenced by this fragment.
                                StatsDialogFragment.this.dismiss();
                                log.debug("User cleared cache for domain: " + (StringUtils.isEmpty(domainStats.deviceId) ? domainStats.subscriberId : domainStats.deviceId));
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Choosing No only logs; the confirmation closes and the stats
                                // dialog stays open.
                                log.debug("User declined to clear cache for domain: " + (StringUtils.isEmpty(domainStats.deviceId) ? domainStats.subscriberId : domainStats.deviceId));
                            }
                        })
                        .show();
            }
        });

        // For an account-level entry (deviceId null), both cache states of the matching account
        // are reset and saved first. Then domain rows keyed by deviceId are deleted from four
        // stores.
        clearStatsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (domainStats.deviceId == null) {
                    // gather account matching selection
                    Account2 account = null;
                    try {
                        for (Account2 one : accountProvider.getAccountManager().getAll()) {
                            if (domainStats.subscriberId != null && domainStats.subscriberId != null && domainStats.subscriberId.equals(one.url)) {
                                account = one;
                            }
                        }
                    } catch (StorageException e) {
                        log.error("Getting all accounts", e);
                    } catch (Throwable e) {
                        log.error("Getting all accounts", e);
                    }
                    // remove cache stats from account
                    if (account != null) {
                        // Both the current and the legacy cache state are reset so neither keeps
                        // old totals.
                        account.getCacheState().reset();
                        account.getCacheStateLegacy().reset();
                        try {
                            // persist account with new cache stats
                            accountProvider.getAccountManager().updateObject(account);
                        } catch (WrappedException e) {
                            // A WrappedException while saving dismisses and returns early, so the
                            // store deletions and the listener call are skipped. A
                            // StorageException is only printed and the method continues.
                            log.error("Reseting stats for Account: " + account.getDisplayName(), e);
                            StatsDialogFragment.this.dismiss();
                            return;
                        } catch (StorageException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // remove cache stats from datasources
                // daily stats
                MessageStore domaincache = dataSourceManager.getMessageStore();
                // Each store has its own try block, so an SQLException in one store does not stop
                // deletion in the next. For account entries the deviceId passed here is null.
                try {
                    domaincache.open();
                    domaincache.deleteDomainStatistic(domainStats.deviceId);
                } catch (SQLException e) {
                    log.error("Reseting stats for DailyDomainCachedBytesDataSource", e);
                }
                // cache records
                FileDao cacherecords = dataSourceManager.getFileDao();
                try {
                    cacherecords.open();
                    cacherecords.deleteByDomain(domainStats.deviceId);
                } catch (SQLException e) {
                    log.error("Reseting stats for DomainStatisticDataSource", e);
                }
                // domains
                AccountDao domains = dataSourceManager.getAccountDao();
                try {
                    domains.open();
                    domains.deleteByDomain(domainStats.deviceId);
                } catch (SQLException e) {
                    log.error("Reseting stats for TrackedResourceDataSource", e);
                }
                // lookup
                ResponseHashStore lookup = dataSourceManager.getResponseHashStore();
                try {
                    lookup.open();
                    lookup.deleteByDomain(domainStats.deviceId);
                } catch (SQLException e) {
                    log.error("Reseting stats for ResponseHashDataSource", e);
                }

                // reload stats to UI
                if (listener != null) listener.onStatsChanged();
                // The listener is notified before dismiss, so it runs while this fragment still
                // holds the entry.
                StatsDialogFragment.this.dismiss();
            }
        });

        // The header line is the subscriberId for account entries and the deviceId for domain
        // entries.
        StringBuilder sb = new StringBuilder();
        if (showRequests) {
            sb.append(domainStats.subscriberId);
        } else {
            sb.append(domainStats.deviceId);
            // Clear-cache is hidden for domain entries because the purge only matches accounts by
            // subscriberId.
            clearCacheButton.setVisibility(View.GONE);
        }
        TextView textView = (TextView)view.findViewById(AppResources.Id.textView);
        // how many parts out of 100 were from cache rather than server?
        long cachedPct = 0;
        // The percentage is uploadedBytes (printed as from-cache) over downloadedBytes (printed as
        // total), rounded by adding 0.5 and then truncating. For example, 2 of 3 gives 66.67 + 0.5
        // = 67. It stays 0 when either value is 0, which avoids dividing by zero.
        if (domainStats.uploadedBytes > 0 && domainStats.downloadedBytes > 0) {
            cachedPct = (long)((domainStats.uploadedBytes * 100d) / domainStats.downloadedBytes + 0.5d);
        }
        if (showRequests) {
            sb.append("\n\nbytes: ");
            sb.append(AbstractStatsCollector.formatBytes(domainStats.downloadedBytes)).append(" total ");
            sb.append(AbstractStatsCollector.formatBytes(domainStats.uploadedBytes)).append(" from-cache (");
            sb.append(shortFormat.format(cachedPct)).append("%)\n");
            sb.append("requests: ").append(countFormat.format(domainStats.cacheMisses)).append(" total ");
            sb.append(countFormat.format(domainStats.cellTime)).append(" from-cache\n");
            sb.append("cache: ").append(countFormat.format(domainStats.retryCount)).append(" files  ");
            sb.append(AbstractStatsCollector.formatBytes(domainStats.vpnBytes)).append("\n");
            sb.append("repeat responses: ").append(countFormat.format(domainStats.averageBytes)).append(" count  ");
            sb.append(AbstractStatsCollector.formatBytes(domainStats.peakBytes)).append("\n\n");
            // average seconds per object
            double deviceSpeed = domainStats.cacheMisses > 0 ? ((domainStats.vpnTime / (double)domainStats.cacheMisses) / 1000d) : 0;
            sb.append(getString(AppResources.Strings.stats_speed_avg_objects)).append(" ");
            sb.append(twoDecimalFormat.format(deviceSpeed)).append(" secs\n");
            // cache speed
            double cacheSpeed = domainStats.cacheHits > 0 ? ((domainStats.downloadedBytes-domainStats.uploadedBytes) / (domainStats.cacheHits / 1000d)) : 0;
            sb.append(getString(AppResources.Strings.stats_speed_net_thruput)).append(" ");
            // Above 1,048,576 the value is scaled into Mbits, otherwise into Kbits. For example,
            // 500,000 × 10 / 1024 prints "4,882.8 Kbits/sec".
            if (cacheSpeed > 1f*1024f*1024f) {
                sb.append(oneDecimalFormat.format((cacheSpeed*10) / 1024d / 1024d)+" Mbits/sec\n");
            } else {
                sb.append(oneDecimalFormat.format(cacheSpeed*10 / 1024d)+" Kbits/sec\n");
            }
            // vpn speed
            double vpnSpeed = domainStats.vpnTime > 0 ? (domainStats.downloadedBytes / (domainStats.vpnTime / 1000d)) : 0;
            sb.append(getString(AppResources.Strings.stats_speed_total_thruput)).append(" ");
            if (vpnSpeed > 1f*1024f*1024f) {
                sb.append(oneDecimalFormat.format((vpnSpeed*10) / 1024d / 1024d)+" Mbits/sec \n");
            } else {
                sb.append(oneDecimalFormat.format((vpnSpeed*10) / 1024d)+" Kbits/sec \n");
            }
            // throughput increase factor
            sb.append(getString(AppResources.Strings.stats_speed_thruput_increase)).append(" ");
            // The ratio is printed only when cacheSpeed is positive, which avoids dividing by
            // zero. For example, 500,000 / 500,000 gives "1.0X"; otherwise the value is left
            // blank.
            if (cacheSpeed > 0) {
                sb.append(oneDecimalFormat.format(vpnSpeed / cacheSpeed)+"X \n");
            } else {
                sb.append(" \n");
            }
        } else {
            sb.append("\n\ntotal bytes: ");
            sb.append(AbstractStatsCollector.formatBytes(domainStats.idleTime)).append(" out ");
            sb.append(AbstractStatsCollector.formatBytes(domainStats.roamingBytes)).append(" in\n");
            sb.append("ssl bytes: ").append(AbstractStatsCollector.formatBytes(domainStats.mobileBytes)).append(" http ");
            sb.append(AbstractStatsCollector.formatBytes(domainStats.wifiBytes)).append(" https\n");
            sb.append("bytes from cache: ").append(AbstractStatsCollector.formatBytes(domainStats.foregroundTime)).append(" out ");
            sb.append(AbstractStatsCollector.formatBytes(domainStats.backgroundTime)).append(" in\n");
            // These counts are appended raw, without countFormat grouping.
            sb.append("requests: ").append(domainStats.cellBytes).append(" total ");
            sb.append(domainStats.cellTime).append(" from-cache\n");
            sb.append("cacheable: ").append(domainStats.wifiTime).append(" requests ");
            sb.append(AbstractStatsCollector.formatBytes(domainStats.sortKey)).append("\n");
            // The repeat line appears only for active entries. Its tracked part appears only when
            // droppedBytes is positive.
            if (domainStats.active) {
                sb.append("repeat cacheable bytes: ").append(AbstractStatsCollector.formatBytes(domainStats.queuedBytes)).append(" repeat ");
                if (domainStats.droppedBytes > 0) {
                    sb.append(AbstractStatsCollector.formatBytes(domainStats.droppedBytes)).append(" tracked");
                }
                sb.append("\n");
            }
            // objects processed by client
            if (domainStats.jitterTime > 0) {
                sb.append("processed chunks: ").append(domainStats.latencyTime).append(" responses ");
                sb.append(AbstractStatsCollector.formatBytes(domainStats.jitterTime)).append("\n");
            }
            // connections
            sb.append("Connections: ").append(domainStats.rttTime).append(" count ");
            // stallTime goes through TextUtils2.formatDuration instead of a byte format.
            sb.append(TextUtils2.formatDuration(domainStats.stallTime)).append("\n");
        }
        textView.setText(sb.toString());
        return view;
    }
}
