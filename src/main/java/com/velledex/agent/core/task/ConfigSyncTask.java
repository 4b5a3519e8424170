package com.velledex.agent.core.task;

import com.velledex.cache4.HttpUtils;
import com.velledex.cache4.SoftwareUpdater;
import com.velledex.mmcclient.DeferralPolicy;
import com.velledex.agent.messaging.model.Account;
import com.velledex.agent.messaging.model.AgentConfigTemplate;
import com.velledex.agent.messaging.model.CacheMode;
import com.velledex.agent.messaging.model.ConfigurationSettings;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.account.Account2;
import com.velledex.common.account.Account2.TestType;
import com.velledex.common.account.AccountHelper;
import com.velledex.common.identity.Preferences;
import com.velledex.common.identity.Preferences.CacheStrategy;
import com.velledex.common.storage.base.StorageException;
import com.velledex.common.logging.Logger2;
import com.velledex.common.logging.LoggerFactory2;
import com.velledex.core.CacheMode2;
import com.velledex.core.J2ObjcEnvironment;
import com.velledex.core.PreferenceKey;
import com.velledex.q.error.WrappedException;
import com.velledex.q.transfer.StreamDecoder;
import com.velledex.q.transfer.UrlFetcher;
import com.velledex.net.UrlUtil;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.velledex.json.JsonHelper;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.slf4j.Logger;

public class ConfigSyncTask extends BaseTask {

    private static final Logger logger = com.velledex.core.logging.LoggerFactory2.INSTANCE.getLogger(ConfigSyncTask.class
            .getSimpleName());
    private static final Logger2 auditLogger = LoggerFactory2.getLogger(ConfigSyncTask.class);

    private ConfigurationSettings configSettings;

    private boolean yamlUpdateDone;

    public com.velledex.core.Preferences settingsStore = null;
    public DeferralPolicy iosDownloader = null;

    @Override
    public final void configure(final Map<String, Object> params) {
        final String csJsonStr = (String) params.get("CT_JSON");
        logger.debug("configureTask - csJsonStr=" + csJsonStr);
        configSettings = JsonHelper.fromJson(csJsonStr, ConfigurationSettings.class);
    }

    @Override
    public final String execute(final com.velledex.core.Preferences settingStore) {
        logger.info("Non-template config settings: " + configSettings.toString());
        // The YAML update runs only while yamlUpdateDone is false and the global config does not
        // skip it; a failed download is logged and the account sync still runs.
        if (!yamlUpdateDone) {
            if (!MoboConfigInstance.get().getGlobal().isSkipYamlUpdate()) {
                // process SiteConfig YAML update
                String ownerGuid = context.getPreferenceStore().getActualPreferences().ownerGuid;
                try {
                    processYamlUpdate(ownerGuid);
                } catch (IOException e) {
                    logger.error("Error processing YML update.", e);
                }
            }
        }
        // handle Account config
        syncAccounts();
        // handle Template config
        final Preferences prefs = context.getPreferenceStore().getActualPreferences();
        final AgentConfigTemplate configTemplate = configSettings.getConfigTemplate();
        if (configTemplate != null) {
            logger.warn("Got settings: " + configTemplate.toString());
            // process new settings
            prefs.confirmPwUpdate = configTemplate.isConfirmPwUpdate();
            context.setOnline(configTemplate.isClientsDisabled());
            // The original strategy is kept so the DEBUG_MODE change is logged only on a real
            // transition, and so leaving MEASURE_ONLY resets the mode to NORMAL.
            final Preferences.CacheStrategy origCacheMode = prefs.cacheStrategy;
            final CacheMode newMode = configTemplate.getCacheMode();

            if ((newMode != null)) {
                try {
                    // valueOf throws IllegalArgumentException when the server mode has no matching
                    // strategy; the catch below logs it and leaves the earlier option values
                    // unchanged.
                    prefs.cacheStrategy = Preferences.CacheStrategy.valueOf(newMode.name());
                    // CUSTOM keeps the user's own option values; every other strategy overwrites
                    // options A to E with its presets for the current cacheBase.
                    if (prefs.cacheStrategy != CacheStrategy.CUSTOM) {
                        prefs.cacheOptionA = prefs.cacheStrategy.getSettings(prefs.cacheBase).optionA;
                        prefs.cacheOptionB = prefs.cacheStrategy.getSettings(prefs.cacheBase).optionB;
                        prefs.cacheOptionC = prefs.cacheStrategy.getSettings(prefs.cacheBase).optionC;
                        prefs.cacheOptionD = prefs.cacheStrategy.getSettings(prefs.cacheBase).optionD;
                        prefs.cacheOptionE = prefs.cacheStrategy.getSettings(prefs.cacheBase).optionE;
                    }
                    // set the DEBUG_MODE flag such that it'll be local-only requests
                    if (settingsStore != null) {
                        if (prefs.cacheStrategy == CacheStrategy.MEASURE_ONLY) {
                            // The preference stores the CacheMode2 ordinal as a string, so
                            // reordering the CacheMode2 constants changes the meaning of values
                            // already saved.
                            settingsStore.setString(PreferenceKey.DEBUG_MODE, Integer.toString(CacheMode2.PASSTHROUGH_ONLY.ordinal()));
                            if (!origCacheMode.equals(prefs.cacheStrategy)) {
                                logger.warn("Set DEBUG_MODE to PASSTHROUGH_ONLY");
                            }
                        } else if (!origCacheMode.equals(prefs.cacheStrategy) && origCacheMode == CacheStrategy.MEASURE_ONLY) {
                            // leaving measure-only mode
                            settingsStore.setString(PreferenceKey.DEBUG_MODE, Integer.toString(CacheMode2.NORMAL.ordinal()));
                            logger.warn("Set DEBUG_MODE to NORMAL");
                        }
                    }

                } catch (IllegalArgumentException e) {
                    logger.warn("No cache mode value of: " + newMode.name());
                }
            }
            final boolean newVal = configTemplate.isEncryptCache();
            // Encryption can only move from off to on here; a template value of false never turns
            // off an enabled cache. The template value itself is always recorded below.
            if (!prefs.encryptCache && newVal) {
                // only allow this OFF/false to ON/true
                prefs.encryptCache = configTemplate.isEncryptCache();
            }
            prefs.encryptCacheTemplate = configTemplate.isEncryptCache();
        }
        try {
            context.getPreferenceStore().savePreferences(prefs);
        } catch (final StorageException e) {
            logger.error("Unable to update global preferences", e);
        }
        return null;
    }

    /**
     * Returns false when the download fails; the IOException is swallowed on purpose.
     */
    public final boolean downloadYaml(final String filePath) {
        logger.warn("Download new YAML from S3 - FilePath=" + filePath);
        try {
            return applyYamlFromUrl(filePath);
        } catch (IOException e) {
        }
        return false;
    }

    private void syncAccounts() {
        final Preferences prefs = context.getPreferenceStore().getActualPreferences();
        try {
            // A null value from the server means no change; the preference is saved only when the
            // value really differs.
            if (configSettings.getSiteConfigAllowUserSites() != null && prefs.allowUserSites != configSettings.getSiteConfigAllowUserSites()) {
                logger.warn("Allow local sites: " + configSettings.getSiteConfigAllowUserSites());
                prefs.allowUserSites = configSettings.getSiteConfigAllowUserSites();
                try {
                    context.getPreferenceStore().savePreferences(prefs);
                } catch (final StorageException e) {
                    logger.error("Unable to update global preferences", e);
                }
            }

            final List<Account> serverAccounts = configSettings.getServerAccounts() != null ? configSettings.getServerAccounts()
                    : new ArrayList<Account>();
            // Confirmation below saves or removes entries, so the list is fetched again afterwards
            // when anything changed; the indexing and removal passes must use the refreshed list.
            List<Account2> cachedAccounts = accountCache.getAllAccounts();

            // confirm accounts that are not yet marked as managed
            boolean currentSiteChanged = false;
            for (final Account2 cachedAcct : cachedAccounts) {
                // Accounts not yet marked as range-set must be matched to a server account or they
                // are removed; a confirmed account gets its range flag set inside confirmAccount.
                if (!cachedAcct.isRangeSet()) {
                    final boolean accountConfirmed = confirmAccount(cachedAcct, serverAccounts);
                    if (accountConfirmed) {
                        logger.info("Confirmed account " + cachedAcct.toString() + " as managed account: siteConfigOid="
                                + cachedAcct.startTime + " serverOid=" + cachedAcct.endTime);
                        accountCache.addAccount(cachedAcct);
                    } else {
                        logger.warn("Removing unconfirmed account: " + cachedAcct.toString());
                        accountCache.mergeAccount(cachedAcct, cachedAccounts);
                    }
                    // This is set for both outcomes, because either one changes the cached list.
                    currentSiteChanged = true;
                }
            }

            // refresh the account list if any account was confirmed or removed
            if (currentSiteChanged) {
                cachedAccounts = accountCache.getAllAccounts();
            }

            // index cached accounts by key
            final Map<AccountKey, Account2> currentSiteMap = new HashMap<AccountKey, Account2>();
            for (final Account2 acct : cachedAccounts) {
                currentSiteMap.put(keyFor(acct), acct);
            }
            // apply incoming accounts to the account cache
            final Set<AccountKey> accountsUpdated = new HashSet<AccountKey>();
            for (final Account serverAcct : serverAccounts) {
                try {
                    // A server account is matched first by the full (siteConfigOid, serverOid)
                    // pair, then by serverOid alone with siteConfigOid 0; only when both lookups
                    // miss is a new account created.
                    Account2 cachedAcct = currentSiteMap.get(keyFor(serverAcct));
                    if (cachedAcct == null) {
                        // try by server OID alone
                        cachedAcct = currentSiteMap.get(new AccountKey(0, serverAcct.getServerOid()));
                        if (cachedAcct == null) {
                            logger.warn("Received new account: " + serverAcct);

                            // create a new account from the server values
                            final Account2 acct = new Account2();
                            AccountHelper.applyGlobalDefaults(acct);
                            updateAccountFromServer(serverAcct, acct);
                            final GlobalConfig globalConfig = MoboConfigInstance.get().getGlobal();
                            // When a dynamic cache size percentage is configured, new accounts
                            // start disabled.
                            if (globalConfig.getDynamicCacheTotalSizePercentDefault() > 0) {
                                acct.setEnabled(Boolean.FALSE);
                            }
                            accountCache.addAccount(acct);
                            continue;
                        }
                    }
                    logger.debug("Received existing account: " + serverAcct);
                    // update the cached acct to match the response and save it
                    cachedAcct.clone();
                    updateAccountFromServer(serverAcct, cachedAcct);
                    accountCache.addAccount(cachedAcct);
                } catch (final MalformedURLException e) {
                    // move on to the next one
                    logger.warn("Incoming account has malformed url: " + serverAcct.getServerOid());
                } catch (final RuntimeException re) {
                    logger.warn("Error processing incoming account: " + serverAcct.getServerOid(), re);
                } finally {
                    // This runs in finally, so an account whose update threw is still recorded as
                    // seen and is not deleted by the removal pass below.
                    accountsUpdated.add(keyFor(serverAcct));
                }
            }
            // iterate across account list, delete if not in accountsUpdated
            for (final Account2 cachedAcct : cachedAccounts) {
                // Only accounts with a nonzero serverOid (endTime) are server-managed and can be
                // removed here; the second check keeps accounts that the server listed with
                // siteConfigOid 0.
                if (cachedAcct.endTime > 0 && !accountsUpdated.contains(keyFor(cachedAcct))
                        && !accountsUpdated.contains(new AccountKey(0, cachedAcct.endTime))) {
                    logger.warn("Removing account: " + cachedAcct);
                    accountCache.mergeAccount(cachedAcct, cachedAccounts);
                }
            }

            // Local sites are removed only when user sites are disallowed and the server
            // explicitly sends true for deletion.
            if (!prefs.allowUserSites) {
                // check if the server also wants local accounts deleted
                final Boolean deleteOld = configSettings.getSiteConfigDeleteDisallowedUserSites();
                if (Boolean.TRUE.equals(deleteOld)) {
                    for (final Account2 cachedAcct : cachedAccounts) {
                        // A WrappedException from getTemplateUid leaves templateUid at 0, so that
                        // account is treated as non-template.
                        int templateUid = 0;
                        try {
                            templateUid = cachedAcct.getTemplateUid();
                        } catch (final WrappedException e) {
                        }
                        // serverOid == 0 and templateUid == 0: local, non-template site
                        if (cachedAcct.endTime == 0 && templateUid == 0) {
                            accountCache.mergeAccount(cachedAcct, cachedAccounts);
                        }
                    }
                }
            }
        } finally {
            // The finally block always flushes the cache and marks the sync as completed, even
            // when a step above threw, so the preferences record an attempted sync.
            accountCache.commit();
            prefs.syncCompleted = true;
            try {
                context.getPreferenceStore().savePreferences(prefs);
            } catch (final StorageException e) {
                logger.error("Unable to update global preferences", e);
                auditLogger.log("Unable to update global preferences", e);
            }
        }
    }

    /**
     * Tries each server account in order and the first match wins. An exact OID pair confirms the
     * account as it is. Otherwise a matching endpoint and name confirm it and copy the server's
     * OIDs over the cached ones.
     */
    private static boolean confirmAccount(final Account2 cachedAcct, final List<Account> serverAccounts) {
        assert (AccountHelper.hasEndTime(cachedAcct));
        // see if acct is in the list with matching OIDs
        for (final Account serverAcct : serverAccounts) {
            final boolean serverOidMatch = serverAcct.getServerOid() == cachedAcct.endTime;
            final boolean siteConfigMatch = serverAcct.getSiteConfigOid() == cachedAcct.startTime;
            if (serverOidMatch && siteConfigMatch) {
                // confirmed by IDs alone, stop processing
                cachedAcct.setRangeSet(true);
                return true;
            }
            // siteConfigUrl is preferred, because url may hold a user customization.
            final boolean endpointMatch = UrlUtil.urlsMatch(serverAcct.getUrl(), null, cachedAcct.siteConfigUrl != null ? cachedAcct.siteConfigUrl
                    : cachedAcct.url);
            if (endpointMatch && accountNameMatches(serverAcct, cachedAcct)) {
                // match by values alone, OIDs reset, update the OIDs and stop
                // processing
                cachedAcct.setRangeSet(true);
                cachedAcct.setEndTime(serverAcct.getServerOid());
                cachedAcct.setStartTime(serverAcct.getSiteConfigOid());
                return true;
            }
        }
        // fell out of loop, not confirmed
        return false;
    }

    /**
     * If the cached name cannot be read, the names count as matching only when the server name is
     * null or empty.
     */
    private static boolean accountNameMatches(final Account serverAcct, final Account2 cachedAcct) {
        try {
            return cachedAcct.getName().equals(serverAcct.getName());
        } catch (final WrappedException e) {
            return serverAcct.getName() == null || serverAcct.getName().length() == 0;
        }
    }

    /**
     * download the owner's YAML and apply it
     * 
     * @throws IOException
     */
    private boolean processYamlUpdate(final String ownerGuid) throws IOException {
        logger.warn("Process new YAML from MMC - ownerGuid={}", ownerGuid);

        String serverVersion = null;
        // Fetching the version is only for logging; a failure here does not stop the download.
        try {
            serverVersion = SoftwareUpdater.INSTANCE.getLatestVersion(ownerGuid, settingsStore).toString();
        } catch (Exception e) {
            logger.info("Unable to verify resource group client version for yaml update={}", e.getMessage());
        }

        String clientVer = HttpUtils.class.getPackage().getImplementationVersion();
        String downloadUrl = SoftwareUpdater.INSTANCE.buildYamlFileUrl(ownerGuid, settingsStore);
        logger.info("processYamlUpdateInternal: resource group version={}, client's version={}, downloadURL={}", serverVersion, clientVer,
                downloadUrl);

        if (J2ObjcEnvironment.isJ2objc() && iosDownloader != null) {
            // skip the download here on iOS
            logger.info("processYamlUpdateInternal: iOS downloadYaml={}", downloadUrl);
            return true;
        }

        byte[] yamlData = null;
        try {
            yamlData = HttpUtils.fetchBytes(downloadUrl);
            logger.info("YML Download complete: clientVer=" + clientVer + ",serverVer=" + serverVersion + ", downloadUrl: " + downloadUrl);
        } catch (FileNotFoundException fnf) {
            logger.warn("No custom YML at: " + downloadUrl);
            return false;
        } catch (IOException ie) {
            final String message = "Error downloading YML file: url=" + downloadUrl + " reason=" + ie.getMessage();
            logger.info(message);
            auditLogger.log(message);
            throw new IOException(message, ie);
        }

        // process the YAML
        return MoboConfigInstance.applyYaml(yamlData);
    }

    /**
     * Reads the whole response into memory before applying it; the decoder closes both streams
     * after copying.
     */
    private boolean applyYamlFromUrl(final String filePath) throws IOException {
        if (J2ObjcEnvironment.isJ2objc() && iosDownloader != null) {
            // skip the download here on iOS
            return true;
        }
        final UrlFetcher fetcher = new UrlFetcher();
        byte[] yamlData = null;
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        final StreamDecoder sd = new StreamDecoder() {
            @Override
            public long decode(final InputStream in, final OutputStream out) throws IOException {
                int toByteArraySwitchBufferSize = 0;
                try {
                    toByteArraySwitchBufferSize = IOUtils.copy(in, out);
                } finally {
                    IOUtils.closeQuietly((Closeable) in);
                    IOUtils.closeQuietly(out);
                }
                return toByteArraySwitchBufferSize;
            }
        };
        try {
            final long size = UrlFetcher.download(filePath, sd, out);
            logger.warn("Downloaded url=" + filePath + " uncompressed size=" + size);
            yamlData = out.toByteArray();
            logger.debug("yamlData=" + yamlData.length);
        } catch (IOException ie) {
            final String message = "Error downloading YML file: url=" + filePath + " reason=" + ie.getMessage();
            logger.info(message);
            auditLogger.log(message);
            throw new IOException(message, ie);
        }

        // process the YAML
        return MoboConfigInstance.applyYaml(yamlData);
    }

    /**
     * isNew is taken before the OIDs are overwritten: an account whose serverOid is 0 counts as
     * new, and then all of the server's values are applied, ignoring user customizations.
     */
    private static void updateAccountFromServer(final Account serverAcct, final Account2 cachedAcct) throws MalformedURLException {
        final boolean isNew = cachedAcct.endTime == 0;

        // site config and server OIDs
        cachedAcct.setStartTime(serverAcct.getSiteConfigOid());
        cachedAcct.setEndTime(serverAcct.getServerOid());

        // handle primary management settings
        cachedAcct.retryCount = serverAcct.getViewSeq();
        cachedAcct.followRedirects = serverAcct.isUserEditable();
        cachedAcct.validateCert = serverAcct.isUserDisableable();
        cachedAcct.keepAlive = serverAcct.isUserSyncable();
        // handle visible settings
        cachedAcct.verbose = serverAcct.isUserCanEditCacheDetails();
        cachedAcct.compressed = serverAcct.isUserCanEditConnectivity();
        cachedAcct.logEnabled = serverAcct.isUserCanEditLocation();
        cachedAcct.trackStats = serverAcct.isUserCanEditSyncSchedule();
        cachedAcct.cacheEnabled = serverAcct.isUserCanPurgeCache();

        // handle enabled/disable state
        if (isNew || !serverAcct.isUserDisableable()) {
            cachedAcct.setEnabled(serverAcct.isEnabled());
        }
        // else preserve existing setting

        if (!isNew && serverAcct.isUserCanEditLocation() && cachedAcct.forceRefresh) {
            // preserve url/site url/name
            logger.info("Acct: oid=" + cachedAcct.endTime + " url/location customized, not updating");
        } else {
            // url, url-regex
            updateAccountUrl(serverAcct, cachedAcct);
            final String name = serverAcct.getName();
            if (!StringUtils.isBlank(name)) {
                cachedAcct.name = name;
            } else {
                cachedAcct.name = null;
            }

            // account-template
            cachedAcct.isTemplate = serverAcct.isAccountTemplate();
            // dynamic-base-url
            cachedAcct.autoBase = serverAcct.isAutoBaseUrl();
            // advanced url matching

            if (serverAcct.getHostAliases() != null && serverAcct.getHostAliases().size() > 0) {
                cachedAcct.setHostAliases(toStringArray(serverAcct.getHostAliases()));
            }

            cachedAcct.forceRefresh = false;
        }
        // requires-password
        cachedAcct.localOnly = serverAcct.isPwRequired();

        // When no password is required, the label is cleared and the cached data is wiped on every
        // sync.
        if (!serverAcct.isPwRequired()) {
            // clear any existing server label and wipe the cache
            cachedAcct.label = null;
            cachedAcct.clearCache();
        }
        // iwa-enabled
        cachedAcct.overrideCache = serverAcct.isIwaEnabled();

        if (serverAcct.isUseFormBasedAuth()) {
            // form-based-authentication
            cachedAcct.description = serverAcct.getFormBasedAuthConfigName();
        }

        // A connectivity test customized by the user (allowRedirects) survives only when the
        // server allows editing connectivity. Otherwise the server's test settings win.
        if (!isNew && serverAcct.isUserCanEditConnectivity() && cachedAcct.allowRedirects) {
            // preserve existing connectivity tests
            logger.info("Acct: oid=" + cachedAcct.endTime + " connectivity test customized, not updating");
        } else {
            cachedAcct.useDefaultTest = serverAcct.isTestModeAuto();
            cachedAcct.testInterval = serverAcct.getTestInterval();
            cachedAcct.setTestTimeout(serverAcct.getTestTimeout());
            cachedAcct.testType = convertTestType(serverAcct.getTestType());
            // A null port keeps the previous port.
            final Integer port = serverAcct.getTestTcpPort();
            if (port != null) {
                cachedAcct.setPort(port);
            }
            cachedAcct.sourceUrl = serverAcct.getTestHttpUrl();
            // server wins
            cachedAcct.allowRedirects = false;
        }

        final GlobalConfig globalConfig = MoboConfigInstance.get().getGlobal();
        // For existing accounts the cache size is kept when the user customized it and may do so,
        // or whenever a dynamic size percentage is configured.
        if (!isNew && (serverAcct.isUserCanEditCacheDetails() && cachedAcct.cacheSizeCustomized
                || globalConfig.getDynamicCacheTotalSizePercentDefault() > 0)) {
            logger.info("Acct: oid=" + cachedAcct.endTime + " cache size customized, not updating");
        } else {
            cachedAcct.setCacheSizeLimit(serverAcct.getCacheMax(), globalConfig.getMaxSize());
            cachedAcct.cacheSizeCustomized = false;
        }

        cachedAcct.forcedAppType = serverAcct.getAppTypeForce();
    }

    /**
     * The server URL is always stored as siteConfigUrl. A MalformedURLException is turned into a
     * RuntimeException, which the per-account catch in syncAccounts logs.
     */
    private static void updateAccountUrl(final Account serverAcct, final Account2 cachedAcct) {
        cachedAcct.siteConfigUrl = serverAcct.getUrl();
        try {
            final String url = serverAcct.getUrl();
            if (serverAcct.isUrlRegEx()) {
                // handle regular expressions
                cachedAcct.setUrl(true, true, url);
                cachedAcct.isUrlRegex = true;
            } else {
                cachedAcct.setUrl(false, false, url);
                cachedAcct.isUrlRegex = false;
            }
        } catch (final MalformedURLException e) {
            logger.error("Validation mismatch for url", e);
            throw new RuntimeException("Validation mismatch for url.");
        }

    }

    /**
     * Maps by constant name; a name with no TestType counterpart throws IllegalArgumentException.
     */
    private static TestType convertTestType(final Account.ConnectTestType testType) {
        if (testType == null) {
            return null;
        }
        return TestType.valueOf(testType.name());
    }

    private static String[] toStringArray(final List<String> aliases) {
        return aliases == null ? new String[0] : aliases.toArray(new String[0]);
    }

    /**
     * Key for an account made of (siteConfigOid, serverOid). For a cached Account2 these are held
     * in startTime and endTime. A siteConfigOid of 0 is used to match by server OID alone.
     */
    final static class AccountKey {

        private final long siteConfigOid;
        private final long serverOid;

        public AccountKey(final long siteConfigOid, final long serverOid) {
            this.siteConfigOid = siteConfigOid;
            this.serverOid = serverOid;
        }

        /**
         * Built from the same two fields that equals compares, so equal keys always hash alike.
         */
        @Override
        public final int hashCode() {
            final HashCodeBuilder builder = new HashCodeBuilder();
            builder.append(siteConfigOid);
            builder.append(serverOid);
            return builder.toHashCode();
        }

        @Override
        public final boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            } else if (!(obj instanceof AccountKey)) {
                return false;
            } else {
                final AccountKey other = (AccountKey) obj;
                return siteConfigOid == other.siteConfigOid && serverOid == other.serverOid;
            }
        }
    }

    private static AccountKey keyFor(final Account2 acct) {
        return new AccountKey(acct.startTime, acct.endTime);
    }

    private static AccountKey keyFor(final Account acct) {
        return new AccountKey(acct.getSiteConfigOid(), acct.getServerOid());
    }

}
