/*
 * Turns preference-store change events into actions on the proxy, cache, statistics and
 * management-console parts of the cache engine. Each StoreHandle event goes first to the parent
 * listener, then to the service manager delegate, and is then rebroadcast inside the package with
 * the changed key's name. The individual on...Changed callbacks each apply one setting: they read
 * Preferences or the PreferenceStore, fall back to MoboConfigInstance's global defaults, and push
 * the value into a collaborator. Many callbacks share refreshConfig, which rebuilds the data
 * compression proxy forwarding config and, when asked, refetches console values. The account
 * manager, preferences store, object store manager and dynamic cache allocator arrive through
 * setters after construction, so every path that uses them checks for null first.
 */
package com.velledex.cacheengine;

import android.content.Context;
import android.content.Intent;

import com.google.common.eventbus.Subscribe;
import com.velledex.cache4.AgentSettings;
import com.velledex.cache4.CacheAllocator;
import com.velledex.cache4.CacheUsageStore;
import com.velledex.cache4.DynamicCacheAllocator;
import com.velledex.cache4.SoftwareUpdater;
import org.apache.commons.lang3.StringUtils;
import com.velledex.accountstore.AccountManager;
import com.velledex.accountstore.PreferencesStore;
import com.velledex.cacheengine.manager.CacheManager;
import com.velledex.cacheengine.manager.MmcReporter;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.cacheengine.manager.ServiceManagerDelegate;
import com.velledex.cacheengine.manager.ServiceStateChecker;
import com.velledex.cacheengine.manager.StorePreferenceListener;
import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.WifiBondingConfig;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.common.account.Account2;
import com.velledex.common.storage.base.StorageException;
import com.velledex.common.storage.base.StorageManager;
import com.velledex.common.cache2.CacheDirectory;
import com.velledex.common.cache3.AccountDao;
import com.velledex.common.cache3.ResponseHashStore;
import com.velledex.common.cache3.FileDao;
import com.velledex.common.cache3.MessageStore;
import com.velledex.common.cache3.StoreFactory;
import com.velledex.common.cache3.TrafficDao;
import com.velledex.common.util.LicenseFeatures;
import com.velledex.core.CacheMode2;
import com.velledex.core.Diagnostics;
import com.velledex.core.NetworkCallbacks;
import com.velledex.core.PreferenceKey;
import com.velledex.core.PreferenceKeys;
import com.velledex.core.PreferenceStore;
import com.velledex.core.Preferences;
import com.velledex.core.Region;
import com.velledex.core.ServiceState2;
import com.velledex.core.StoreHandle;
import com.velledex.q.error.WrappedException;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.q.paths.AppDirectory;
import com.velledex.q.transfer.EntryReader;
import com.velledex.logging.LogLevel;
import com.velledex.cache2.ConnectionContext;
import com.velledex.platform.BroadcastHelper;
import com.velledex.proxyserver.ProxyConnectionManager;
import com.velledex.proxyserver.ProxyRequestRouter;
import com.velledex.proxyserver.ProxyTestCallback;
import com.velledex.util.ServiceStarter;
import com.velledex.vpn.swf.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Listener for store changes and mmc changes.
 */
public class CacheEngineService extends StorePreferenceListener {
    private final Preferences preferences;
    private final PreferenceStore preferenceStore;
    private final ConnectionContext connectionContext;
    private final DataCompressionProxyManager dataCompressionProxyManager;
    private final StoreFactory storeFactory;
    private final CacheUsageStore cacheUsageStore;
    private final ProxyTestCallback proxyTestCallback;
    private final NetworkCallbacks networkCallbacks;
    private final ServiceManagerDelegate serviceManagerDelegate;
    private final ProxyConnectionManager proxyConnectionManager;
    private final MmcReporter mmcReporter;
    private final EntryReader entryReader;
    private final CacheAllocator cacheAllocator;
    private final NetworkSettingsManager networkSettingsManager;
    private final CacheManager cacheManager;
    private final NetworkProbe networkProbe;
    private final AgentSettings agentSettings;
    private final Context context;
    /**
     * Null until setDynamicCacheAllocator is called; onCachePercentChanged does nothing while it
     * is unset.
     */
    private DynamicCacheAllocator dynamicCacheAllocator;
    private final ServiceStateChecker serviceStateChecker;
    /**
     * Set through setPreferencesStore; resetStats skips the preference and account reset unless
     * both this and accountManager are set.
     */
    private PreferencesStore preferencesStore;
    /**
     * Set through setObjectStoreManager; while it is null, clearObjectStore returns a message
     * instead of clearing anything.
     */
    private StorageManager objectStoreManager;
    /**
     * Set through setAccountManager; when it is null, clearCache falls back to deleting the Cache
     * folder under the user directory.
     */
    private AccountManager accountManager;
    private static final Logger log =
            LoggerFactory2.INSTANCE.getLogger(CacheEngineService.class.getSimpleName());
    /**
     * Holds the ENABLED preference as last applied by updateEnabledState and is what isRunning
     * reports; it stays false until that method runs.
     */
    private boolean enabled = false;

    /**
     * Only stores the injected collaborators; nothing is started here, and the four
     * setter-provided dependencies remain null.
     */
    @Inject
    public CacheEngineService(final Context context,
                              final Preferences preferences,
                              final PreferenceStore preferenceStore,
                              final ConnectionContext connectionContext,
                              final DataCompressionProxyManager dataCompressionProxyManager,
                              final StoreFactory storeFactory,
                              final CacheUsageStore cacheUsageStore,
                              final ProxyTestCallback proxyTestCallback,
                              final NetworkCallbacks networkCallbacks,
                              final ServiceManagerDelegate serviceManagerDelegate,
                              final ProxyConnectionManager proxyConnectionManager,
                              final MmcReporter mmcReporter,
                              final EntryReader entryReader,
                              final CacheAllocator cacheAllocator,
                              final NetworkSettingsManager networkSettingsManager,
                              final CacheManager cacheManager,
                              final NetworkProbe networkProbe,
                              final AgentSettings agentSettings,
                              final ServiceStateChecker serviceStateChecker){
        this.context = context;
        this.preferences = preferences;
        this.preferenceStore = preferenceStore;
        this.connectionContext = connectionContext;
        this.dataCompressionProxyManager = dataCompressionProxyManager;
        this.storeFactory = storeFactory;
        this.cacheUsageStore = cacheUsageStore;
        this.proxyTestCallback = proxyTestCallback;
        this.networkCallbacks = networkCallbacks;
        this.serviceManagerDelegate = serviceManagerDelegate;
        this.proxyConnectionManager = proxyConnectionManager;
        this.mmcReporter = mmcReporter;
        this.entryReader = entryReader;
        this.cacheAllocator = cacheAllocator;
        this.networkSettingsManager = networkSettingsManager;
        this.cacheManager = cacheManager;
        this.networkProbe = networkProbe;
        this.agentSettings = agentSettings;
        this.serviceStateChecker = serviceStateChecker;
    }

    /**
     * The parent listener sees the event first, then the service manager delegate. Only after both
     * does the package-wide SETTINGS_CHANGE broadcast go out, with handle.name as the
     * preference_key extra.
     */
    @Override
    @Subscribe
    public void onEvent(final StoreHandle handle){
        super.onEvent(handle);
        serviceManagerDelegate.onPreferenceChanged(handle);
        sendBroadcast(
                new Intent("com.velledex.cacheengine.SETTINGS_CHANGE").putExtra(
                        "preference_key", handle.name));
    }

    /**
     * Interrupts the active proxy configuration if there is one; when proxyConfig is null the call
     * does nothing. Shared by the MMC address, blacklist and onPreferenceChanged callbacks.
     */
    private void interruptConnection(){
        if(connectionContext.proxyConfig != null){
            connectionContext.proxyConfig.interrupt();
        }
    }

    /**
     * Rebuilds the DCP config with a console fetch, then broadcasts command 127 within the
     * package.
     */
    @Override
    public final void onMmcRequestIntervalChanged(){
        refreshConfig(true);
        BroadcastHelper.broadcastToPackage(context,
                new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", 127));
    }

    @Override
    public final void onOptimizationLevelChanged(){
        refreshConfig(true);
    }

    /**
     * Looks up the stored policy name in the global WiFi bonding config and copies its values into
     * the two load-balancing preferences.
     */
    @Override
    public final void onWifiBondingPolicyChanged(){
        final String policy =
                networkSettingsManager.settingsStore.getString(PreferenceKey.WIFI_BONDING_POLICY);
        final WifiBondingConfig wifiBonding = MoboConfigInstance.get().getGlobal().getWifiBonding();
        try{
            // The values are read by position: index 0 is parsed as the integer WiFi threshold and
            // index 1 is stored as the percent string. For example, values {"20", "50"} set the
            // threshold to 20 and the percent to "50".
            final String[] policyValues = wifiBonding.getPolicyValues(policy);
            networkSettingsManager.settingsStore.setString(PreferenceKey.WIFI_LOADBAL_PERCENT,
                    policyValues[1]);
            networkSettingsManager.settingsStore.setInt(PreferenceKey.WIFI_LOADBAL_WIFITHRESHOLD,
                    Integer.parseInt(policyValues[0]));
        }catch(final WrappedException e){
            // An unknown policy raises WrappedException, which logs a warning and resets the
            // bonding policy instead of writing either value.
            NetworkSettingsManager.statusMonitor.warn("Current bonding policy does not exist: {}", policy);
            networkSettingsManager.resetBondingPolicy();
        }
    }

    /**
     * Acts only while PROXY_STATE is nonzero. It re-points the app paths using the SAVE_TO_SDCARD
     * flag, whose default comes from the global config, and then makes sure the cache directory
     * exists.
     */
    @Override
    public final void onSaveToSdCardChanged(){
        if(preferences.getInt(PreferenceKey.PROXY_STATE) != 0){
            CacheUtilities.setMoboPaths(context,
                    preferenceStore.getBoolean(PreferenceKey.SAVE_TO_SDCARD.key,
                            MoboConfigInstance.get().getGlobal().isSaveToSdCard()));

            try{
                CacheDirectory.ensureCacheDirectory();
            }catch(final FileNotFoundException e){
                log.error("Can't create cache directory", e);
            }
            log.warn("CacheDir = " + CacheDirectory.getCacheDirPath());
            if(log.isDebugEnabled()){
                log.debug("mobo_cache_dir: " + System.getProperty("mobo_cache_dir"));
            }
        }
    }

    /**
     * Sends two commands for the new state: 500 and 517 when enabled, 501 and 518 when disabled.
     * After that, updateEnabledState syncs the running flag and clears the restart bookkeeping.
     */
    @Override
    public final void onEnabledChanged(){
        if(preferences.getBoolean(PreferenceKey.ENABLED)){
            sendBroadcast(new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", 500));
            sendBroadcast(new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", 517));
        }else{
            sendBroadcast(new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", 501));
            sendBroadcast(new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", 518));
        }
        updateEnabledState();
    }

    /**
     * The caller supplies the key, so one callback serves whichever compression preference
     * changed. Its boolean only decides whether refreshConfig also refetches console values; the
     * DCP config is rebuilt either way.
     */
    @Override
    public final void onAllowWifiCompressionChanged(final PreferenceKey compressionKey){
        refreshConfig(preferenceStore.getBoolean(compressionKey.key,
                MoboConfigInstance.get().getGlobal().getAllowWifiCompression()));
    }

    /**
     * A new console address invalidates the agent GUID, so the GUID is cleared first, and
     * isConnected reports false until a new one is stored.
     */
    @Override
    public final void onMmcAddressChanged(){
        preferences.setString(PreferenceKey.MMC_AGENT_GUID, "");
        final String[] mmcValues = context.getResources().getStringArray(R.array.mmc_values);
        final String[] adminUrls = context.getResources().getStringArray(R.array.admin_urls);
        final String[] downloadUrls = context.getResources().getStringArray(R.array.download_urls);
        // The three resource arrays are parallel: the position of the stored address in mmc_values
        // picks the admin and download URL at the same position. For example, an address at index
        // 2 takes adminUrls[2] and downloadUrls[2], so the stored address has to be one of
        // mmc_values.
        final int mmcIndex =
                (Arrays.asList(mmcValues)).indexOf(preferences.getString(PreferenceKey.MMC_ADDRESS));
        log.warn("mmcValue: {}, mmcIndex: {}", preferences.getString(PreferenceKey.MMC_ADDRESS), mmcIndex);
        preferences.setString(PreferenceKey.ADMIN_URL, adminUrls[mmcIndex]);
        preferences.setString(PreferenceKey.DOWNLOAD_URL, downloadUrls[mmcIndex]);
        // The current proxy connection is interrupted last, after the new URLs are in place.
        interruptConnection();
    }

    @Override
    public final void onBlacklistEnabledChanged(){
        interruptConnection();
    }

    /**
     * Rebuilds the DCP config, fetching console values only when the deprecated WiFi privacy key
     * is on, then reports the current connection to the proxy test callback.
     */
    @Override
    public final void onWifiPrivacyChanged(){
        refreshConfig(preferenceStore.getBoolean(PreferenceKeys.deprecatedWifiPrivacyKey,
                MoboConfigInstance.get().getGlobal().isWifiPrivacy()));
        proxyTestCallback.onConnectionChanged(connectionContext.getCurrentConnectionInfo());
    }

    /**
     * The license flag drives three things. The network probe starts only for an active license,
     * refreshConfig fetches console values only then, and double-tap and WiFi load balancing are
     * re-applied because both go through LicenseFeatures. Deactivation does not stop the probe
     * here.
     */
    @Override
    public final void onLicenseActiveChanged(){
        final boolean validLicense = preferenceStore.getBoolean(PreferenceKey.LICENSE_ACTIVE.key, false);
        if(validLicense){
            networkProbe.start();
        }
        refreshConfig(validLicense);
        onDoubleTapChanged();
        onWifiLoadBalEnabledChanged();
    }

    /**
     * An empty override string is removed from the store outright; a non-empty one is handled by
     * resetThrottlingOverride. In both cases the usage store begins an update afterwards.
     */
    @Override
    public final void onThrottlingMaxKbpsChanged(){
        if(preferenceStore.getString(PreferenceKey.THROTTLING_MAX_KBPS_OVERRIDE.key, "").length() == 0){
            preferenceStore.remove2(PreferenceKey.THROTTLING_MAX_KBPS_OVERRIDE.key);
        }else{
            preferences.resetThrottlingOverride();
        }
        cacheUsageStore.beginUpdate();
    }

    /**
     * Calls setOptimizationEnabled(true) again only when optimization is already on; when it is
     * off, a level change in the UI does nothing here.
     */
    @Override
    public final void onDataSavingsLevelUiChanged(){
        if(networkSettingsManager.isOptimizationEnabled()){
            networkSettingsManager.setOptimizationEnabled(true);
        }
    }

    @Override
    public final void onDcpServerRegionChanged(){
        refreshConfig(true);
    }

    /**
     * Sends the new global-proxy flag, defaulting to false, as a state command.
     */
    @Override
    public final void onProxyUseGlobalProxyChanged(){
        ServiceManager.sendStateCommand(context,
                preferenceStore.getBoolean(PreferenceKey.PROXY_USE_GLOBALPROXY.key, false));
    }

    /**
     * Does nothing until setDynamicCacheAllocator has run. The new percent, defaulting to the
     * global config, is written into the allocator, which then reallocates using the last-modified
     * value of the cache directory entry. A read failure is logged and the allocation is skipped.
     */
    @Override
    public final void onCachePercentChanged(){
        if(dynamicCacheAllocator != null){
            dynamicCacheAllocator.cachePercent = preferenceStore.getInt(PreferenceKey.CACHE_PERCENT.key,
                    MoboConfigInstance.get().getGlobal().getDynamicCacheTotalSizePercentDefault());
            try{
                dynamicCacheAllocator.allocate(
                        entryReader.readEntry(new File(AppDirectory.CACHE_DIR.getDir())).lastModified);
            }catch(final WrappedException e){
                log.warn("Error reading cache dir", e);
            }
        }
    }

    /**
     * Works as a one-shot trigger. When the flag is true it clears the cache, statistics, object
     * store backups and logs, in that order, and discards the error text each returns. The flag is
     * always written back to false, so another true write is needed to run it again.
     */
    @Override
    public final void onCacheClearFlagChanged(){
        if(preferenceStore.getBoolean(PreferenceKey.CACHE_CLEAR_FLAG.key, false)){
            clearCache();
            resetStats();
            clearObjectStore();
            clearLogs();
        }
        preferenceStore.putBoolean2(PreferenceKey.CACHE_CLEAR_FLAG.key, false);
    }

    /**
     * Clears the console-approved detailed stats value by setting it to null.
     */
    @Override
    public final void onStatsPostUsageChanged(){
        preferences.setMmcApprovedDetailedStats(null);
    }

    /**
     * Both safe DNS settings send the same command, 120.
     */
    @Override
    public final void onDnsUseSafeDnsChanged(){
        ServiceManager.sendCommand(context, 120);
    }

    @Override
    public final void onDnsSafeDnsLevelChanged(){
        ServiceManager.sendCommand(context, 120);
    }

    /**
     * DOUBLE_TAP_MINRSSI is stored as a string and must parse as an integer; the parsed value is
     * passed to setWaitTime.
     */
    @Override
    public final void onDoubleTapMinRssiChanged(){
        proxyConnectionManager.setWaitTime(
                Integer.parseInt(preferences.getString(PreferenceKey.DOUBLE_TAP_MINRSSI)));
    }

    /**
     * Double-tap is on only when LicenseFeatures allows it for the current preferences, so the
     * license state is part of the result.
     */
    @Override
    public final void onDoubleTapChanged(){
        proxyConnectionManager.setDoubleTapping(LicenseFeatures.isDoubleTapEnabled(preferences));
    }

    @Override
    public final void onWifiLoadBalEnabledChanged(){
        proxyConnectionManager.setBondingEnabled(
                LicenseFeatures.isWifiLoadBalancingEnabled(preferences));
    }

    @Override
    public final void onWifiLoadBalThresholdChanged(){
        proxyConnectionManager.setWifiRequestLimit(
                preferences.getInt(PreferenceKey.WIFI_LOADBAL_WIFITHRESHOLD));
    }

    @Override
    public final void onWifiLoadBalPercentChanged(){
        final String percent = preferences.getString(PreferenceKey.WIFI_LOADBAL_PERCENT);
        proxyConnectionManager.setWifiBondingPercent(percent);
    }

    @Override
    public final void onWifiRssiAutoSwitchChanged(){
        proxyConnectionManager.setSingleNetworkMode(
                preferences.getBoolean(PreferenceKey.WIFI_RSSI_AUTOSWITCH));
    }

    /**
     * Deletes the contents of dir depth first and returns the accumulated error text, which is
     * empty when every delete worked; dir itself is never deleted. Any entry whose path ends in
     * mobo.log is kept at any depth, so a subdirectory holding one keeps it, and that
     * subdirectory's own delete then fails and is reported. For example, logs/a.txt and
     * logs/mobo.log leave only mobo.log and return an empty string.
     */
    private String clearDirectory(final File dir){
        String errorMessage = "";
        // listFiles gives null when dir is not a readable directory; that case returns only the
        // read error.
        final File[] files = dir.listFiles();
        if(files != null){
            for(final File fileChild : files){
                if(!fileChild.toString().endsWith("mobo.log")){
                    // Subdirectories are emptied first because File.delete fails on a non-empty
                    // directory.
                    if(fileChild.isDirectory()){
                        errorMessage += clearDirectory(fileChild);
                    }
                    if(!fileChild.delete()){
                        final String error = "Error deleting: " + fileChild.toString();
                        log.error(error);
                        errorMessage += error + "\n";
                    }
                }
            }
        }else{
            errorMessage = "Error reading folder " + dir.toString() + "\n";
            log.error(errorMessage);
        }
        return errorMessage;
    }

    /**
     * The path is built by appending "logs" to USER_DIR's string form, and clearDirectory's rule
     * of keeping mobo.log applies.
     */
    @Override
    public final String clearLogs(){
        return clearDirectory(new File(AppDirectory.USER_DIR.toString() + "logs"));
    }

    /**
     * Delegates to the object store manager's clearBackups and returns its text. Before
     * setObjectStoreManager runs, it returns a fixed message and clears nothing.
     */
    @Override
    public final String clearObjectStore(){
        if(objectStoreManager != null){
            return objectStoreManager.clearBackups();
        }else{
            return "ObjectStoreManager not set.";
        }
    }

    /**
     * Returns newline-separated error lines, empty when every step succeeded. The preference and
     * account part runs only when both preferencesStore and accountManager are set; the database
     * part runs only when storeFactory is non-null. Command 11 is broadcast at the end whatever
     * failed.
     */
    @Override
    public final String resetStats(){
        String errorReset = "";

        if(preferencesStore != null && accountManager != null){
            final com.velledex.common.identity.Preferences preferences = preferencesStore.getActualPreferences();
            // The record's monitor is held across the preference write and every account update.
            synchronized (preferences) {
            // Any throwable from the preference write or the account listing ends the account loop
            // and adds one generic line. A failed update of a single account instead adds a line
            // naming that account, and the loop continues.
            try{
                preferencesStore.updateObject(preferences);
                for(final Account2 account : accountManager.findAllIncludingReserved()){
                    // Each account's cache state, reserved accounts included, is reset in memory
                    // and then persisted through updateObject.
                    account.getCacheState().reset();
                    try{
                        accountManager.updateObject(account);
                    }catch(final WrappedException e){
                        errorReset += "Error reseting stats for account: " + account.getDisplayName()
                                + "\n";
                        log.error("Reseting stats for account", e);
                    }
                }
            }catch(final Throwable e){
                errorReset += "Error resetting ODB stats\n";
                log.error("Error resetting ODB stats", e);
            }
            }
        }

        if(storeFactory != null){
            final MessageStore dailyDomainCachedBytes = storeFactory.getMessageStore();
            // Each statistics store follows the same two steps: open, then delete all rows.
            // A failure in either step is recorded, and the next store is still reset. The same
            // message is used for both steps, so the returned text does not say which step failed.
            try{
                dailyDomainCachedBytes.open();
                try{
                    dailyDomainCachedBytes.deleteAllDomainStatistics();
                }catch(final SQLException e){
                    errorReset += "Error reseting stats for DailyDomainCachedBytesDataSource\n";
                    log.error("Reseting stats for DailyDomainCachedBytesDataSource", e);
                }
            }catch(final SQLException e){
                errorReset += "Error reseting stats for DailyDomainCachedBytesDataSource\n";
                log.error("Reseting stats for DailyDomainCachedBytesDataSource", e);
            }
            final FileDao domainStatistic = storeFactory.getFileDao();
            try{
                domainStatistic.open();
                try{
                    domainStatistic.deleteAll();
                }catch(final SQLException e){
                    errorReset += "Error reseting stats for DomainStatisticDataSource\n";
                    log.error("Reseting stats for DomainStatisticDataSource", e);
                }
            }catch(final SQLException e){
                errorReset += "Error reseting stats for DomainStatisticDataSource\n";
                log.error("Reseting stats for DomainStatisticDataSource", e);
            }
            final TrafficDao userStatistic = storeFactory.getTrafficDao();
            try{
                userStatistic.open();
                try{
                    userStatistic.deleteAll();
                }catch(final SQLException e){
                    errorReset += "Error reseting stats for UserStatisticDataSource\n";
                    log.error("Reseting stats for UserStatisticDataSource", e);
                }
            }catch(final SQLException e){
                errorReset += "Error reseting stats for UserStatisticDataSource\n";
                log.error("Reseting stats for UserStatisticDataSource", e);
            }
            final TrafficDao monthlyStatistic = storeFactory.getMonthlyTrafficDao();
            try{
                monthlyStatistic.open();
                try{
                    monthlyStatistic.deleteAll();
                }catch(final SQLException e){
                    errorReset += "Error reseting stats for MonthlyStatisticDataSource\n";
                    log.error("Reseting stats for MonthlyStatisticDataSource", e);
                }
            }catch(final SQLException e){
                errorReset += "Error reseting stats for MonthlyStatisticDataSource\n";
                log.error("Reseting stats for MonthlyStatisticDataSource", e);
            }
            final AccountDao trackedResource = storeFactory.getAccountDao();
            try{
                trackedResource.open();
                try{
                    trackedResource.deleteAll();
                }catch(final SQLException e){
                    errorReset += "Error reseting stats for TrackedResourceDataSource\n";
                    log.error("Reseting stats for TrackedResourceDataSource", e);
                }
            }catch(final SQLException e){
                errorReset += "Error reseting stats for TrackedResourceDataSource\n";
                log.error("Reseting stats for TrackedResourceDataSource", e);
            }
            // Response hash failures are only logged, so they add nothing to the returned text.
            final ResponseHashStore responseHash = storeFactory.getResponseHashStore();
            try{
                responseHash.open();
                try{
                    responseHash.deleteAll();
                }catch(final SQLException e){
                    log.error("Reseting stats for ResponseHashDataSource", e);
                }
            }catch(final SQLException e){
                log.error("Reseting stats for ResponseHashDataSource", e);
            }
        }
        sendBroadcast(new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", 11));
        return errorReset;
    }

    /**
     * Returns newline-separated errors. If the account manager is unset, has shut down or getAll
     * fails, accounts stays null and the Cache folder under USER_DIR is emptied instead. Otherwise
     * each cache-enabled account is purged and every other account adds a permission line, so two
     * such accounts add the line twice.
     */
    @Override
    public final String clearCache(){
        String error = "";
        Account2[] accounts = null;
        if(accountManager != null){
            try{
                accounts = accountManager.getAll();
                if(log.isDebugEnabled()){
                    log.debug("Deleting cache for accounts: " + accounts.length);
                }
            }catch(final StorageException e){
                log.error("Getting all accounts", e);
                error += "Error getting all accounts\n";
            }catch(final IllegalThreadStateException e){
                log.warn("AccountManager has shut down.", e);
            }
        }

        if(accounts != null){
            for(final Account2 account : accounts){
                if(account.cacheEnabled){
                    if(log.isDebugEnabled()){
                        log.debug("Clearing account: " + account);
                    }
                    new DirectoryReaderFactory();
                    cacheAllocator.purgeAccountCache(account, true);
                }else{
                    error += "User does not have permission to purge the cache\n";
                }
            }
            // After the per-account purges, hasAny is called once with the whole array.
            cacheAllocator.hasAny(accounts, true);
        }else{
            error += clearDirectory(new File(AppDirectory.USER_DIR.toString() + "Cache"));
        }

        // Command 10 is broadcast whether or not anything was cleared.
        sendBroadcast(new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", 10));
        return error;
    }

    /**
     * Reports the flag set by updateEnabledState, not a live check of the service.
     */
    @Override
    public final boolean isRunning(){
        return enabled;
    }

    /**
     * Logs the boolean value of a preference.
     *
     * @param key the preference to log
     */
    @Override
    public final void onPurchaseToMmcStateKnown(final PreferenceKey key){
        log.info(key.key + "value: " + preferences.getBoolean(key));
    }

    /**
     * Same one-shot pattern as the cache clear flag: a true value removes the throttling override,
     * and the flag is always reset to false.
     */
    @Override
    public final void onClearMaxKbpsChanged(){
        if(preferenceStore.getBoolean(PreferenceKey.CLEAR_MAX_KBPS.key, false)){
            preferenceStore.remove2(PreferenceKey.THROTTLING_MAX_KBPS_OVERRIDE.key);
        }
        preferenceStore.putBoolean2(PreferenceKey.CLEAR_MAX_KBPS.key, false);

    }

    /**
     * Enabling also clears the excessive-restart flag and the set of unexpected initialization
     * times, so the restart history starts empty. Disabling only drops the running flag.
     */
    @Override
    public final void updateEnabledState(){
        if(preferences.getBoolean(PreferenceKey.ENABLED)){
            preferences.setBoolean(PreferenceKey.DISABLED_EXCESSIVE_RESTARTS, false);
            preferences.setStringSet(PreferenceKey.UNEXPECTED_INITIALIZATION_TIMES, new HashSet<String>());
            enabled = true;
        }else{
            enabled = false;
        }
    }

    /**
     * Bandwidth config changes only start a usage store update; the new values are not read here.
     */
    @Override
    public final void onBandwidthManagementConfigsChanged(){
        cacheUsageStore.beginUpdate();
    }

    /**
     * Duplicate-response detection maps onto the connection context's forceRefresh flag, with the
     * global config as the default.
     */
    @Override
    public final void onDuplicateResponseChanged(){
        connectionContext.forceRefresh = preferenceStore.getBoolean(
                PreferenceKey.DUPLICATE_RESPONSE.key,
                MoboConfigInstance.get().getGlobal().isDuplicateResponseDetection());
    }

    @Override
    public final void onChromeDcpCachingChanged(){
        connectionContext.setChromeCachingEnabled(
                preferenceStore.getBoolean(PreferenceKeys.deprecatedChromeDcpCachingEnableKey,
                        MoboConfigInstance.get().getGlobal().isEnableChromeDataCompressionProxyCaching()));
    }

    /**
     * An unrecognised name falls back to LogLevel's default through fromNameOrDefault; the level
     * is set first and then applied.
     */
    @Override
    public final void onLogLevelChanged(){
        // log level. look at value and set in logging framework:
        final LogLevel level = LogLevel.fromNameOrDefault(preferences.getString(PreferenceKey.LOG_LEVEL));
        LoggerFactory2.INSTANCE.setLevel(level);
        LoggerFactory2.INSTANCE.applyLevels();

    }

    /**
     * The stored string must parse as an integer. Values 0 to 3 select NORMAL, PASSTHROUGH_ONLY,
     * WRITE_TO_CACHE and READ_FROM_CACHE, and any other number falls back to NORMAL. The mode is a
     * static field on ProxyRequestRouter, so it is shared by every router.
     */
    @Override
    public final void onDebugModeChanged(){
        // DEBUG_MODE. look at value and set in config:
        switch(Integer.parseInt(preferences.getString(PreferenceKey.DEBUG_MODE))){
            case 0:
                ProxyRequestRouter.debugMode = CacheMode2.NORMAL;
                break;
            case 1:
                ProxyRequestRouter.debugMode = CacheMode2.PASSTHROUGH_ONLY;
                break;
            case 2:
                ProxyRequestRouter.debugMode = CacheMode2.WRITE_TO_CACHE;
                break;
            case 3:
                ProxyRequestRouter.debugMode = CacheMode2.READ_FROM_CACHE;
                break;
            default:
                ProxyRequestRouter.debugMode = CacheMode2.NORMAL;
        }
    }

    /**
     * Like the three setters below, supplies a dependency after construction. Passing null returns
     * the related callbacks to their unset behaviour.
     */
    @Override
    public final void setDynamicCacheAllocator(final DynamicCacheAllocator dynamicCacheAllocator){
        this.dynamicCacheAllocator = dynamicCacheAllocator;
    }

    @Override
    public final void setAccountManager(final AccountManager accountManager){
        this.accountManager = accountManager;
    }

    @Override
    public final void setPreferencesStore(final PreferencesStore preferencesStore){
        this.preferencesStore = preferencesStore;
    }

    @Override
    public final void setObjectStoreManager(final StorageManager objectStoreManager){
        this.objectStoreManager = objectStoreManager;
    }

    /**
     * Always rebuilds the DCP forwarding config from the current connection. The parameter shadows
     * the enabled field and only decides whether console values are refetched with the agent's
     * filters.
     */
    private void refreshConfig(final boolean enabled){
        final DataCompressionProxyForwardingConfig dcpForwardingConfig =
                dataCompressionProxyManager.updateDcpConfig(
                        connectionContext.getCurrentConnectionInfo(), preferences,
                        networkCallbacks);
        // In developer mode, a toast with the DCP host and port appears when debug logging is on
        // or the region is set to something other than AUTO.
        if(preferences.isDeveloperMode() && (log.isDebugEnabled() || !preferences
                .getString(PreferenceKey.DCP_SERVER_REGION).equals(Region.AUTO.toString()))){
            cacheManager.showToast("DCP: " + dcpForwardingConfig.getProxyHostname() + ":"
                    + dcpForwardingConfig.getProxyPort(), 1);
        }
        if(enabled){
            mmcReporter.fetchMmcValue(false, agentSettings.getFilters());
        }
    }

    /**
     * Logs the new value, then rebuilds the DCP config with a console fetch; the next two
     * callbacks follow the same pattern.
     */
    @Override
    public final void onForwardAllCellularTrafficChanged(){
        log.warn("{}: {}", PreferenceKey.FORWARD_ALL_CELLULAR_TRAFFIC.key,
                preferences.getBoolean(PreferenceKey.FORWARD_ALL_CELLULAR_TRAFFIC));
        refreshConfig(true);
    }

    @Override
    public final void onDcpMaxServerQuotaChanged(){
        log.warn("{}: {}", PreferenceKey.DCP_MAX_SERVER_QUOTA.key,
                preferences.getLong(PreferenceKey.DCP_MAX_SERVER_QUOTA));
        refreshConfig(true);
    }

    @Override
    public final void onProtectSecureWifisChanged(){
        log.warn("{}: {}", PreferenceKey.PROTECT_SECURE_WIFIS.key,
                preferences.getBoolean(PreferenceKey.PROTECT_SECURE_WIFIS));
        refreshConfig(true);
    }

    /**
     * Clearing the excessive-restart flag while the service is disabled turns ENABLED back on; if
     * ENABLED is already true, nothing changes.
     */
    @Override
    public final void onDisabledExcessiveRestartsChanged(){
        if(!preferences.getBoolean(PreferenceKey.DISABLED_EXCESSIVE_RESTARTS)
                && !preferences.getBoolean(PreferenceKey.ENABLED)){
            // edge case where the user re-enable after excessive restarts:
            log.warn("Re-enabling after turning off {}", PreferenceKey.DISABLED_EXCESSIVE_RESTARTS.key);
            preferences.setBoolean(PreferenceKey.ENABLED, true);
        }
    }

    @Override
    public final void onShowBandwidthOverlayChanged(){
        if(preferences.getBoolean(PreferenceKey.SHOW_BANDWIDTH_OVERLAY)){
            cacheManager.showBandwidthOverlay();
        }else{
            cacheManager.hideBandwidthOverlay();
        }
    }

    /**
     * Only logs and interrupts the current proxy connection; no preference value is read.
     */
    @Override
    public final void onPreferenceChanged(){
        log.warn("onUserPromptedForReadPhoneStatePerm ");
        interruptConnection();
    }

    /**
     * Starts the network probe's loader class as a service through ServiceStarter's compatibility
     * path and passes the state checker along.
     */
    @Override
    public final void onBackgroundLimitsDetectedChanged(){
        ServiceStarter.startServiceCompat(context,
                new Intent(context, networkProbe.getLoaderClass()), serviceStateChecker);
    }

    /**
     * Every broadcast from this class stays within the app's package through BroadcastHelper.
     */
    private void sendBroadcast(final Intent intent){
        BroadcastHelper.broadcastToPackage(context, intent);
    }

    /**
     * Diagnostics debug output follows the developer mode flag directly.
     */
    @Override
    public final void onDeveloperModeChanged(){
        // debug flag changes:
        Diagnostics.setDebugEnabled(preferences.isDeveloperMode());

    }

    @Override
    public final void onVpnMtuChanged(){
        // mtu change. only do anything if we're running/optimizing
        if(serviceManagerDelegate.getState() == ServiceState2.STARTED){
            // Command 115 carries the reason "MTU changed" as its string extra.
            BroadcastHelper.broadcastToPackage(context,
                    new Intent("com.velledex.cacheengine.ACTION_COMMAND")
                            .putExtra("command", 115).putExtra("string", "MTU changed"));
        }
    }

    /**
     * Registered with the management console once it has given this agent a GUID.
     */
    @Override
    public final boolean isConnected() {
        return !StringUtils.isEmpty(preferences.getString(PreferenceKey.MMC_AGENT_GUID));
    }

    @Override
    public final String getServerUrl() {
        return preferences.getString(PreferenceKey.MMC_ADDRESS);
    }

    /**
     * Empty after onMmcAddressChanged until a new GUID is stored.
     */
    @Override
    public final String getGuid() {
        return preferences.getString(PreferenceKey.MMC_AGENT_GUID);
    }

    /**
     * License info is the LICENSE_ACTIVE flag rendered as "true" or "false".
     */
    @Override
    public final String getLicenseInfo() {
        return String.valueOf(preferences.getBoolean(PreferenceKey.LICENSE_ACTIVE));
    }

    @Override
    public final String getVersion() {
        return SoftwareUpdater.getCurrentVersion().toString();
    }
}
