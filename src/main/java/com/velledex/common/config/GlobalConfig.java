/*
 * Holds the application-wide settings as one mutable bean with a default on nearly every field,
 * plus nested static config classes for notifications, network restriction, captive-portal checks,
 * the VPN, UDP blocking and the database. Setters fill the fields, and validate() then does three
 * jobs: it rejects bad values and combinations with IllegalArgumentException or
 * IllegalStateException, it replaces missing sub-configs with defaults, and it compiles the regex
 * fields that the matchers read. Matchers such as isBrowserUserAgent and isIpv6BlacklistedModel
 * therefore return false until validate or the matching setter has run. Lookup helpers walk
 * configured arrays or maps and return the first match, and several getters throw WrappedException
 * instead of returning null when a value is absent or disabled. calculateConfig picks one of three
 * shared forwarding-config objects for each request and rewrites that object's fields before
 * returning it.
 */
package com.velledex.common.config;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.common.config.trial.TrialConfig;
import com.velledex.core.Diagnostics;
import com.velledex.core.Feature;
import com.velledex.core.J2ObjcEnvironment;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.core.Region;
import com.velledex.core.TextUtils2;
import com.velledex.q.error.WrappedException;
import com.velledex.http.HttpRequest;
import com.velledex.http.HttpResponse;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Implements MoboConfigBase through validate(). Most members are accessor pairs whose only rule is
 * the default set at the field. The logic that needs care sits in the lookup helpers,
 * calculateConfig, updateProxyBypass, validate and the nested classes.
 */
public class GlobalConfig implements MoboConfigBase {
    /**
     * Upper bound that validate applies to maxSize: 1,000,000 passes and 1,000,001 adds an error
     * to the collected message.
     */
    public static final int CACHE_MAX = 1000000;

    /**
     * Distinct powers of two, and DATATYPE_ALL sets all eight low bits, so these values can be
     * combined with a bitwise OR. homeScreenStatsDataType defaults to DATATYPE_CELLULAR alone.
     */
    public static final int DATATYPE_CELLULAR = 1;
    public static final int DATATYPE_WIFI     = 2;
    public static final int DATATYPE_OTHER    = 4;
    public static final int DATATYPE_ALL      = 255;

    private static final long serialVersionUID = 622529076741920047L;

    private boolean showHiddenSettings = false;
    private int userStatisticsWeeks = 5;
    /**
     * Holds a whole header line, including the name prefix and the trailing CRLF. setUserAgent
     * only ensures the CRLF and adds no header name.
     */
    private String userAgent = "User-Agent: Mozilla/4.0\r\n";
    private boolean returnCachedHeaders = true;
    /**
     * Regex source that validate and setBrowserUserAgent compile into browserUserAgentPattern. The
     * (?si) flags make it case-insensitive and let dot match newlines. The leading and trailing .*
     * are needed because isBrowserUserAgent uses matches(), which has to cover the whole agent
     * string.
     */
    private String browserUserAgent = "(?si).*(mozilla|presto|Dalvik).*";
    /**
     * 60,000 ms is one minute.
     */
    private long cachedResponseFilesAgeDifferenceThreshold = 60000;
    private boolean browserCheckResponseFilesAgeDifference = false;
    /**
     * Null means not configured, and getFirstTimeLaunchUrl throws WrappedException in that case.
     */
    private String firstTimeLaunchUrl = null;
    /**
     * No default, so getHealthChecks returns null until a setter runs.
     */
    private String[] healthChecks;
    private int maxCacheInfoLength = 1024;
    private boolean alwaysForceInternetConnectedState = true;
    private int dataUsagePostProcessingIntervalMinutes = 60;
    /**
     * 1024 * 500 = 512,000 bytes.
     */
    private int dataUsageRepeatBytesThreshold = 1024 * 500;
    private int dataUsageAnalysisCacheableRequestThreshold = 50;
    private long dataUsageReportingInterval = 60000l;
    private boolean addContentLengthResponseHeader = false;
    private boolean removeChunkedTransferEncodingHeader = true;
    private int dataUsageAggregationScheduledLocalTime = 0;
    private int dataUsageStatisticsCutoffDays = 14;
    private int dataUsageResourceTrackingTopSiteLimit = 50;
    private boolean dataUsageStatsEnabled = true;
    private int homeScreenStatsDataType = GlobalConfig.DATATYPE_CELLULAR;
    private boolean domainAccountMatchMode = true;
    private boolean postMmcAccountStats = true;
    private int maxConnectionRetries = 3;

    // Chrome Data Compression
    private boolean enableChromeDataCompressionProxyCaching = true;
    /**
     * Null until it is set, or until validate installs a default stub that answers with a bare 404
     * response.
     */
    private RequestResponseConfig chromeDataCompressionProxyCanaryStub;
    /**
     * The three forwarding configs are single shared instances. calculateConfig rewrites their
     * region, port, SSL, compression and forwarding flags on each call and returns one of them, so
     * whatever holds a returned object sees later changes as well.
     */
    private DataCompressionProxyForwardingConfig dcpForwarding = new DataCompressionProxyForwardingConfig();
    private DataCompressionProxyForwardingAlternateConfig dcpForwardingAlternate = new DataCompressionProxyForwardingAlternateConfig();
    private WifiPrivacyOnlyProxyForwardingConfig wifiPrivacyForwardingConfig = new WifiPrivacyOnlyProxyForwardingConfig();

    /**
     * Boxed, and left null unless set, so the getter can return null as a third answer next to
     * true and false.
     */
    private Boolean mmcApprovePostDetailedStatsDefault;

    // Captive portal detection
    @Deprecated
    private String _captivePortalUrlStr = "http://www.gstatic.com/generate_204";

    @Deprecated
    private String _captivePortalUrlStrSecure = "https://www.gstatic.com/generate_204";

    @Deprecated
    private boolean captivePortalTestSecure = true;

    @Deprecated
    private int captivePortalRequestTimeout = 20000;
    @Deprecated
    private int captivePortalConnectTimeout = 5000;
    private boolean forceCaptivePortalOverWifi = true;
    private long captivePortalAcquireWifiWaitTimeoutMillis = 60000;

    private DnsConfig dns = new DnsConfig();

    /**
     * Built with Collections.singletonMap, so the map cannot be changed, and any put on it throws
     * UnsupportedOperationException. It is shared as the request headers of the default
     * captive-portal check.
     */
    private Map<String, String> cpCheckHeaders = Collections.singletonMap("User-Agent", "Mozilla/4.0");
    /**
     * One default check that expects status 200 and a body matching the given literal, which is
     * read as a regex. validate compiles each check's body pattern before isMatch can use it.
     */
    private CaptivePortalCheckConfig[] captivePortalChecks = new CaptivePortalCheckConfig[] {
            new CaptivePortalCheckConfig("http://s3.amazonaws.com/static-s3.vendor.example/cpcheck.txt", cpCheckHeaders, 200, "mobo cp success\r\n"),
    };

    private String downloadUrl = "https://web-android.vendor.example/download/";
    private String userDir = null;
    /**
     * An anonymous HashMap filled when the object is built, holding one entry keyed "0". Its
     * matcher gets ".*" and a pattern that starts with GET or HEAD. The four-argument
     * getUseHeuristicCacheLifetime returns true at the first entry that matches.
     */
    private Map<String,RequestMatcherConfig> heuristicCacheLifetimeWhitelist = new HashMap<String,RequestMatcherConfig>() {{
        put("0", new RequestMatcherConfig(".*", "(?s)^(GET|HEAD).*", null));
    }};
    /**
     * Null by default, which makes getInvalidResponseConfig throw "No requests configured" until a
     * map is set.
     */
    private Map<String, CachedRequestConfig> invalidResponses = null;
    private Map<String, String> alternateConnectHosts = new HashMap<String, String>();
    private String[] alternateConnectBlacklistHosts = new String[] {"api.groupon.com"};

    private int EULAMaxTimesShown = 3;
    /**
     * 1000*60*60*24*3 = 259,200,000 ms. The product fits in an int before it is widened to the
     * long field.
     */
    private long EULAShowDelayMs = 1000 * 60 * 60 * 24 * 3; // 3 days
    private String EULAText = "EULA sample";
    private String EULATermsAndConditions = "EULA Terms and Conditions sample";
    private String usageStatsText = " Usage stats text";

    private String jsonUrl = "https://static.vendor.example/Customers/Carrier/json-vpn-ps/updater.json";
    private long updateWaitTime = 60000;
    private boolean wifiPrivacy = true;
    private boolean placeShifting = false;
    private boolean activateSecureWifiPurchasing = false;
    private boolean showNotificationBar = false;
    private String debugMode = "0";

    /**
     * Kept as the string form of Region.AUTO rather than as the enum. calculateConfig takes its
     * Region as a parameter instead of reading this field.
     */
    private String serverRegion = Region.AUTO.toString();

    private boolean perSiteShowing = false;
    private boolean enableOnReboot = true;
    private boolean saveToSdCard = false;
    @Deprecated
    private long maxServerQuota = Long.MAX_VALUE;
    @Deprecated
    private int maxServerQuotaRange = 30;
    private boolean wifiVideoThrottling = false;
    private boolean allowWifiCompression = false;
    private boolean licenseActive = true;
    private String partner = "";
    private long productUpdateInterval = 24 * 60 * 60 * 1000; // a day
    private long licenseUpdateInterval = 24 * 60 * 60 * 1000; // a day
    private long bandwidthInBitsMilliseconds = 10;
    private double bandwidthMultiplier = 1.25;
    private boolean allowTethering = true;
    private long minVideoSizeThreshold = 100000;
    private long minRestartTimeSpan = 5 * 60000; // 5 mintes
    private boolean autoUpdate = true;
    private long secondsBeforeNewWifiSession = 60;
    private String[] allowOptimizationByMccMnc = new String[] {"310120"};
    private String[] mccmncForSmf = new String[] {"310120"};
    /**
     * The trailing l makes the product a long: 15*24*60*60*1000 = 1,296,000,000 ms.
     * isSmfSubscriptionInfoValid adds this to a timestamp.
     */
    private long smfSubscriptionInfoMaxAgeMillis = 15 * 24 * 60 * 60 * 1000l; // 15 days
    private String bokuBaseApiUrl = "https://api2.boku.com/billing/request?";
    private String bokuBaseSubscriptionApiUrl = "https://gateway.boku.com/1.0/hosted-optin";
    private String bokuBaseUnsubscribeApiUrl = "https://gateway.boku.com/1.0/cancel-optin";
    private String bokuSucessUrl = "vendor.example/sucess";
    private String bokuFailureUrl = "vendor.example/failure";
    private long vpnThreadWaitMS = 10000;
    private boolean promptAccessCoarseLocation = false;
    private boolean promptAccessFineLocation = false;
    private boolean promptReadPhoneState = false;
    private int retryPurchaseSyncTimes = 10;
    /**
     * 5*60*1000 = 300,000 ms between purchase-sync retries, with retryPurchaseSyncTimes capping
     * the count at 10 by default.
     */
    private long retryPurchaseSyncDelay = 5*60*1000;

    @Deprecated
    private boolean hideSafeWeb = false;

    @Deprecated
    private boolean hideDataSaver = false;

    @Deprecated
    private boolean hideSecureWifi = false;

    @Deprecated
    private boolean hideWifiBoost = false;

    /**
     * featureUI drives the isHide methods through isFeatureDisplayed. If it is set to null, every
     * one of those methods reports the feature as hidden.
     */
    private FeatureUIConfig featureUI = new FeatureUIConfig();
    private FeatureConfig feature = new FeatureConfig();

    private boolean useAkamaiWebApi = false;
    private AkamaiWebApiConfig akamaiWebApi = new AkamaiWebApiConfig();

    private boolean enableDevOptions = false;
    private long proxyManagerAlarmInterval = 60000;
    private long checkLicenseBeforeExpirationTimeInMillis = 1000 * 60 * 60 * 24 * 2; // 2 days
    private long licenseCheckIntervalBeforeExpirationInMillis = 1000 * 60 * 60 * 6; // 6 hours
    private long iTuneslicenseCheckIntervalBeforeExpirationInMillis = 1000 * 60 * 5; // 5 minutes
    private long licenseResubscribeAttemptIntervalInMillis = 1000 * 60 * 60 * 24; // 1 day
    private long communicationErrorRetryIntervalInMillis = 1000 * 60 * 5; // 5 minutes
    private long activityDetectionIntervalMillis = 30 * 1000; // 30 seconds
    private boolean enableActivityDetection = false;
    private boolean sendDcpDisableBroadcast = false;
    /**
     * These are regex sources, not literal model names. validate compiles each one into
     * ipv6BlacklistModelsPatterns and throws IllegalArgumentException at the first source that
     * does not compile.
     */
    private String[] ipv6BlacklistModels =
            new String[] {"(?i)LG-D850",
                          };
    /**
     * Null until validate runs, and isIpv6BlacklistedModel returns false while it is null.
     */
    private Pattern[] ipv6BlacklistModelsPatterns;
    /**
     * An anonymous HashMap with three entries whose keys equal their values.
     */
    private Map<String, String> oemWhitelist = new HashMap<String, String>() {{
        put("Samsung", "Samsung");
        put("Sony", "Sony");
        put("HTC", "HTC");
    }};

    private RestrictNetworkConfig restrictNetworkConfig = new RestrictNetworkConfig();

    /**
     * Both whitelists default to empty arrays, so isOptimizeWhitelistConfigured returns false for
     * a fresh object. The lookup methods below also accept null arrays.
     */
    private DataWhitelistAppConfig[] optimizeAppsWhitelist = new DataWhitelistAppConfig[0];
    private DataWhitelistDomainConfig[] optimizeDomainsWhitelist = new DataWhitelistDomainConfig[0];
    private DataWhitelistUpdateNotificationConfig whitelistUpdateNotificationConfig = new DataWhitelistUpdateNotificationConfig();

    @Deprecated
    private String[] billingProvidersSupported = new String[] {ProductBillingMethod.GOOGLE_PLAY_STORE.toString()};

    private BlockedTrafficDetectionConfig blockedTrafficDetectionConfig = new BlockedTrafficDetectionConfig();

    private SimRestrictionConfig simRestrictionConfig = new SimRestrictionConfig();

    private long delayForShowingVpnPromptMs = 10 * 1000;

    private int updateNotificationMaxShowTimes = 2;
    /**
     * 604,800,000 ms is 7*24*60*60*1000, seven days, between update notifications, which are shown
     * at most updateNotificationMaxShowTimes times.
     */
    private long updateNotificationIntervalTime = 604800000;

    private int freePeriod = 0;

    private String naiDomain = "vendor.example";

    private String brand = "";

    private BillingConfig billingConfig = new BillingConfig();

    /**
     * A LinkedHashMap, so isBillingProviderSupported scans the values in insertion order. The keys
     * are labels only. The values are compared case-insensitively with a provider's toString().
     */
    private Map<String, String> supportedBillingMethods = new LinkedHashMap<String, String>() {{
        put("GooglePlayStore",  "GOOGLE_PLAY_STORE");
    }};

    private WifiBondingConfig wifiBonding = new WifiBondingConfig();

    private boolean takeOverAnotherActiveVpn = false;

    private boolean protectSecureWifis = true;

    @Deprecated
    private boolean autoWhitelistSecureWifis = false;

    private SSIDSettingsConfig ssidSettingsConfig = new SSIDSettingsConfig();

    private boolean wifiAllowed = true;
    private boolean cellularAllowed = true;

    private String chromeUserAgentRegEx = "(?i).*chrome.*";

    /**
     * 5*60*1000 = 300,000 ms, held as a long because of the trailing l.
     */
    private long mmcRegistrationWaitTimeoutMillis = 5 * 60 * 1000l;

    private BlacklistConfig blacklistConfig = new BlacklistConfig();

    // Diagnostics
    private DiagnosticsConfig diagnosticsConfig;

    private ByteBufferPoolConfig byteBufferPoolConfig = new ByteBufferPoolConfig();
    private boolean forwardAllCellularTraffic = false;
    private boolean vpnOperatingMode = true;

    /**
     * pbk and pb1 to pb3 are opaque strings that this class only stores and returns through their
     * accessors. Nothing in this class reads or checks their contents.
     */
    private String pbk = "zp5SqzKztptx7ws9majhS2YARhrrTBc02o3XwbCv";
    private String pb1 = "F18CNCM2fggcP1scdkcECB8KAVkHcG4QFBwiESANCF5oPl8LTlY6OUhbfDYoP302JAY7OVA4JnQYDAAC";
    private String pb2 = "QhNQMjU+fg0dGCUBdUc7fD8tAjsLeAARMwZZKAN0DwBiF3k0IRYpARUWACkEEz0QLgo7PlQBRHgDEDAw";
    private String pb3 = "HjRgIjpOPCoCHQFLRDkcDQYPIw8HcCMJHD8YQGEXMAZULQU3FDskEhETDBxJNR0THylCIV4iNldYLAUOGnUwBgIQKAdjCTFBfTdyDDwgCDQsGAIqKTA9KkYTLTBBDx8LAAJeWQ==";

    private boolean vpnResumePermissionPrompt = true;

    private int dnsTimeoutMs = 2000;

    private boolean trackWifiApLocation = false;
    private String enableGpsPrompt = "GPS is disabled: go to enabled it?";
    private long locationRequestTimeoutMS = 30 * 1000;
    private int locationRequestMaxUpdates = 2;

    private NotificationsConfig notifications = new NotificationsConfig();
    private SetupWizardConfig setupWizardConfig = new SetupWizardConfig();
    private ActivationEmailConfig activationEmailConfig = new ActivationEmailConfig();
    private ExternalLinks externalLinks = new ExternalLinks();

    private boolean collectionMode = false;
    private OpenWifiDetectionConfig openWifiDetectionConfig = new OpenWifiDetectionConfig();

    //
    // Auto secure config
    //
    private boolean useHotspotHelper = false;
    /**
     * Must be off, blacklist, whitelist or legacy, in any letter case. validate rejects other
     * values, and it accepts off or legacy only when useHotspotHelper is true.
     */
    private String autoSecureMode = "blacklist";
    private String[] excludedHosts = new String[] {
            "sniff.i-pass.com",
            "sniff.gslb.i-pass.com"
    };

    private AccountInfoConfig accountInfoConfig = new AccountInfoConfig();

    private ProblemReportConfig problemReportConfig = new ProblemReportConfig();

    private TrialConfig trial = new TrialConfig();

    private MenuConfig menuConfig = new MenuConfig();

    private ToggleEnabledUIConfig toggleEnabledUIConfig = new ToggleEnabledUIConfig();

    private int connPollerAlarmInterval = 0;

    private BrandingConfig brandingConfig = new BrandingConfig();

    private DataCollectionPromptConfig dataCollectionPromptConfig = new DataCollectionPromptConfig();

    private boolean useSSL = true;
    private String managementConsoleAddress = "clientmgmt.vendor.example";
    private int managementConsolePort = 80;
    private int managementConsoleSSLPort = 443;
    /**
     * Required: validate fails first thing unless this is non-null and non-empty after the
     * trimming that setManagementConsoleOwnerGuid applies.
     */
    private String managementConsoleOwnerGuid = null;
    private int managementConsoleAgentVersion = 1611;
    private boolean callMmcOverWiFiOnly = false;
    private boolean callMmcWhenRoaming = false;
    private boolean postStatsToMmcOverWifiOnly = false;
    private boolean postUsageStatsDefault = true;
    private boolean postPhoneNumberToMmc = false;
    private boolean postPhoneNumberToMmcWhenDisabled = false;
    private boolean postSystemInfoToMmc = false;
    private boolean postIpAddressToMmc = false;
    private boolean trackWifiAps = false;
    private boolean postWifiSessionsToMmc = true;
    private int browserStatsSummaryInterval = 5;
    private int maxEventLogQueueSize = 10;
    private String modelNameOverride = null;
    private boolean duplicateResponseDetection = false;
    private int dupMessageCheckWindowMinutes = 15;
    private int dupMessageCount = 2;
    private boolean collectUsername = false;
    private long mmcMinIntervalCellular = 86400;
    private long heartbeatScreenOnInterval = 4000;
    private long heartbeatScreenOffInterval = 10000;

    private boolean multiLanguageCache = false;
    private boolean skipYamlUpdate = false;
    private boolean obfuscateStatUrls = false;
    private boolean addAccountsToInternetZone = false;
    private MITMConfig mitmConfig = new MITMConfig();
    private PacketTunnelConfig packetTunnel = new PacketTunnelConfig();
    /**
     * TimeUnit converts one day to 86,400,000 ms. This fits in an int, whose maximum is about 2.1
     * billion, before the cast.
     */
    private int activeDaysInterval = (int)TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS);
    private int sqLimit = 5000;
    private int servicePlanCheckIntervalDays = 30;
    private MccMncBrandsConfig mccMncBrandsConfig = new MccMncBrandsConfig();
    private int socVerificationIntevalDays = 32;
    /**
     * The level is also kept in optimizeConfig. validate copies it in whichever direction is
     * needed so both agree, and sets both to "9" when neither was given.
     */
    @Deprecated
    private String optimizationLevel;
    private OptimizeConfig optimizeConfig;
    private String networksToSecureLevel = "1";
    private boolean wifiCaching = false;
    private int statisticsReportingInterval = 10000;
    private boolean accountFallbackOnlineOnly = true;
    private boolean accountFallbackOfflineEnabled = false;
    private boolean moboCachedResponseAsNotModified = false;
    private boolean moboCacheFromBrowserCacheStats = true;
    /**
     * 500*1024*1024 = 524,288,000 bytes, which is inside int range.
     */
    private int problemReportMaxFileSize = 500*1024*1024;// 500 MB
    private String statsDebugFile = null;
    private boolean enableInternalMoboUrls = false;
    private boolean enableNonMoboStats = true;
    private boolean displayNonMoboStats = false;
    private boolean reportSyncStats = false;
    private boolean enableDatafileContentDisposition = true;
    private boolean enableDatafileUrl = true;
    private boolean useHeuristicCacheLifetime = true;
    /**
     * Boxed. getProcessWatcherRmiTimeout throws WrappedException when this is null. The int setter
     * always stores a value.
     */
    private Integer processWatcherRmiTimeout = 60000;

    private int dynamicCacheTotalSizePercentDefault = 50;      // Default percentage of the cache used for dynamic allocation.
    private int dynamicCacheTotalSizePercentMin = 5;           // Minimum percentage of the cache used for dynamic allocation.
    private int dynamicCacheDefaultMaxMB = 10;                 // Default maximum cache size, in MB
    private int dynamicCacheMinSizeMB = 5;                     // Minimum cache size, in MB
    private int dynamicCacheMinAccountCount = 5;               // Minimum number of accounts.
    private int dynamicCacheMaxAccountCount = 50;              // Maximum number of accounts.
    private long dynamicCacheAllocationInterval = 1000*60*5;   // Default interval allowed between dynamic cache allocations.
    private int dynamicCacheDomainFreshnessHours = 24*14;      // Default period of time after which domain information is considered stale.
    private int minFreeSpaceMB = 5;                            // The minimum amount of disk space to maintain
    private int dynamicCacheMinTargetSizeMB = 500;             // The minimum target amount of cache space to allocate.
    private int dynamicCacheRankedAccountLogIntervalMS = 1000*60*60*24; // The minimum time interval between logging the ranked account information.
    private int freeSpaceReductionThresholdMB = 500;
    /**
     * A percentage. validate rejects anything above 100 but sets no lower bound.
     */
    private int cacheWarnPercent = 90;
    private int vpnRestartDelay = 20000;
    @Deprecated
    private Set<Integer> udpIgnorePortSet = new HashSet<Integer>();
    @Deprecated
    private Map<String, Integer> udpIgnorePorts;
    private UdpBlockConfig udpBlockConfig = new UdpBlockConfig();
    private boolean useProcReader = false;
    /**
     * Null by default. When nothing was configured, validate fills a map from numeric ids to
     * labels, and several ids share one label.
     */
    private Map<Integer, String> procReaderSystemProcesses;

    /**
     * A LinkedHashMap, so entries keep insertion order. Keys are labels and values are package
     * names.
     */
    private Map<String, String> excludedAppsVpn = new LinkedHashMap<String, String>() {{
        put("SprintCare", "com.sprint.care");
        put("BoostCare", "com.boost.care");
        put("VirginCare", "com.virgin.care");
        put("GooglePlayStore", "com.android.vending");
        put("SprintTV", "com.mobitv.client.sprinttvng");
        put("VerizonMessaging", "com.verizon.messaging.vzmsgs");
        put("Whatsapp", "com.whatsapp");
        put("Skype", "com.skype.raider");
        put("iPass", "com.iPass.OpenMobile");
        put("Chromecast", "com.google.android.apps.chromecast.app");
        put("TDCanada", "com.td");
        put("com.cibc.android.mobi", "com.cibc.android.mobi");
    }};
    private boolean excludeSelfVpn = false;

    private int[] throttledRates = new int[] {2114, 927, 600, 349, 100};
    @Deprecated
    private String[] throttledContentTypes = new String[0];
    @Deprecated
    private String[] throttledDomains = new String[0];
    @Deprecated
    private String[] throttledApps = new String[0];
    @Deprecated
    private String maxKbps = "500";

    /**
     * validate checks every value in this map, so an empty map always passes.
     */
    private Map<String, BandwidthManagementConfig> bandwidthManagement = new HashMap<String, BandwidthManagementConfig>();

    private String[] incompatibleInstalledApps = new String[] {"android.core.tests.runner",};
    private String[] incompatibleForegroundApps = new String[0];
    /**
     * Unlike incompatibleInstalledApps, these entries are regex sources with escaped dots, so a
     * dot here matches only a literal dot.
     */
    private String[] incompatibleApps = new String[] {"android\\.core\\.tests\\.runner", "com\\.android\\.cts\\..*",};

    /**
     * isBrowserApp compares these with equalsIgnoreCase, so entries are exact package names, not
     * patterns.
     */
    private String[] browserApps = new String[] {
            "com.android.chrome",
            "com.android.browser",
            "com.velledex.mobo.browser",
            "com.sec.android.app.sbrowser",
            "com.dolphin.browser.zero",
            "mobi.mgeek.TunnyBrowser",
    };
    /**
     * Compiled copy of browserUserAgent. It is null until validate or setBrowserUserAgent runs,
     * and isBrowserUserAgent returns false in the meantime.
     */
    private Pattern browserUserAgentPattern = null;

    private double downloadSpeed = 28.8;

    private boolean prDumpSysStats = false;
    private boolean prDumpAppStats = false;
    private DataUsagePermissionPromptConfig usagePermissionPromptConfig = new DataUsagePermissionPromptConfig();

    private boolean promptUsageAccess = false;

    private long minProviderQueryInterval = 0;

    // Proxy server port
    private int proxyPort = 8088;

    // Wifi exclusions
    private String wifiExclusions = "";

    // UDP server port
    private int udpPort = 8089;
    private Integer[] udpRestartPorts = new Integer[] {};

    @Deprecated
    private String[] safeDns1 = new String[] {};
    @Deprecated
    private String[] safeDns2 = new String[] {};
    @Deprecated
    private String[] safeDns3 = new String[] {};

    private Map<String, String> blockedAddresses = new HashMap<String, String>() {{
        put("0", "156.154.176.10");
        put("1", "156.154.175.10");
        put("2", "156.154.176.20");
        put("3", "156.154.175.20");
        put("4", "156.154.176.30");
        put("5", "156.154.175.30");

        }};

    private String[] customDNSProviderNames = {
        "Norton ConnectSafe - Security",
        "Norton ConnectSafe - Security & Porn",
        "Norton ConnectSafe - Security & Porn & Other",
        "Comodo",
        "Google DNS",
        "Enter Manually",
    };

    private String[] customDNSProviderPrimaryIPs = {
            "199.85.126.10",
            "199.85.126.20",
            "199.85.126.30",
            "8.26.56.26",
            "8.8.8.8",
    };

    private String[] customDNSProviderSecondaryIPs = {
            "199.85.127.10",
            "199.85.127.20",
            "199.85.127.30",
            "8.20.247.20",
            "8.8.4.4",
    };

    @Deprecated
    private boolean safeDnsEnabled = false;
    @Deprecated
    private String safeDnsLevel = "0";
    @Deprecated
    private String safeDnsPrimaryIpDefault = "";
    @Deprecated
    private String safeDnsSecondaryIpDefault = "";

    private VpnConfig vpn = new VpnConfig();

    private boolean blockUncachedNav = true;

    //database properties
    private DbConfig db = new DbConfig();

    private String genUrl = "file:///C:/generated/";

    private boolean enabledDefault = true;
    /**
     * No default, so getActivationRequestUrl throws until this is set.
     */
    private String activationRequestUrl;
    /**
     * 1440 minutes. doReportStatusCheck turns it into 86,400,000 ms.
     */
    private int statusCheckReportMinutes = 24 * 60;     // 1 day

    // for configuration pages
    private boolean autoBaseDefault = true;

    private boolean softwareUpdateWifiOnly = true;

    private boolean usePersistentConnections = true;
    /**
     * 1440 minutes. A value of zero or less makes getUpdateCheckMinutes throw, which turns update
     * checks off.
     */
    private int updateCheckMinutes = 24 * 60;
    private int disabledSoftwareUpdateCheckIntervalMinutes = 60;
    private int expiredUpdateCheckIntervalMinutes = 1;
    /**
     * For this field and statusCheckMinutes, zero or a negative value disables the check: their
     * getters throw WrappedException instead of returning a number.
     */
    private int checkForProblemReportMinutes = 2 * 60;
    private int statusCheckMinutes = 60;

    private String licenseServerAddress = "client.vendor.example";
    private int managementConsoleRequestTimeout = 40000; // 40 seconds
    private long managementConsoleRequestInterval = 15*60*1000;
    private String problemReportServerAddress = "client.vendor.example";
    private String problemReportServerPostHandler = "/problem/report";
    private int problemReportServerPort = 443;
    private boolean problemReportSSL = true;
    /**
     * Null or empty counts as unset. getUpgradeDownloadUrl then throws, and isUpgradeConfigured
     * falls back to jsonUrl.
     */
    private String upgradeDownloadUrl;

    /**
     * Compared with CACHE_MAX in validate. The validate error message states the value in MB.
     */
    private int maxSize = 500;
    private boolean offlineDisabled = false;
    private boolean visible = false;
    /**
     * Held as a string so a third state is possible: validate accepts true, false or prompt in any
     * case and rejects anything else.
     */
    private String statsEnabled = "true";
    private String logLevel = "WARN";
    private int maxLogFiles = 5;

    private int testIntervalMinOffline = 1;
    private int sessionRevalidationIntervalHours = 12;
    private String clearCacheConfirmationTitle;
    private String clearCacheConfirmationPrompt;
    /**
     * Both response configs are null until set. validate gives each one a default 200 text/xml
     * response with a permissive policy body when it is missing.
     */
    private CacheResponseConfig clientAccessPolicy;
    private CacheResponseConfig crossDomain;
    private String foregroundNotificationText;
    private PermissionRequestDialogConfig[] permissionRequestDialogConfig;
    /**
     * Null means no stubbed requests, and getStubbedRequestConfig then throws. validate checks
     * each entry.
     */
    private RequestResponseConfig[] stubbedRequests;
    private int unexpectedInitializationDisableThreshold = 5;
    private int unexpectedInitializationDisablePeriodMillis = 300000;
    private int autoReenableDelayMillis = 3600000;
    private int cacheUsageConsistencyCheckIntervalHours = 24;
    private int cacheUsageMaxLastAccessTimeAgeDays = 30;
    private long internalDcpPollingDelay = 5000;
    private int wifiSessionsReportingPeriodDays = 30;
    private boolean forceVpn = false;
    private boolean send502Response = true;
    private boolean send502ResponseForTunnel = false;
    private long healthCheckDelayMs = 1000;
    private int healthCheckTimeoutMs = 3000;
    private int startupDelay = 0;
    private int blockedDomainsCutoffDays = 60;

    public PacketTunnelConfig getPacketTunnel() {
        return packetTunnel;
    }

    public void setPacketTunnelConfig(PacketTunnelConfig v) {
        this.packetTunnel = v;
    }

    public MITMConfig getMitmConfig() {
        return mitmConfig;
    }

    public void setMitmConfig(MITMConfig v) {
        this.mitmConfig = v;
    }

    public int getServicePlanCheckIntervalDays() {
        return servicePlanCheckIntervalDays;
    }

    public void setServicePlanCheckIntervalDays(int v) {
        this.servicePlanCheckIntervalDays = v;
    }

    public MccMncBrandsConfig getMccMncBrandsConfig() {
        return mccMncBrandsConfig;
    }

    public void setMccMncBrandsConfig(MccMncBrandsConfig v) {
        this.mccMncBrandsConfig = v;
    }

    public int getSocVerificationIntevalDays() {
        return socVerificationIntevalDays;
    }

    public void setSocVerificationIntevalDays(int v) {
        this.socVerificationIntevalDays = v;
    }

    private String mmcClientDisableMessage = "";

    public String getMmcClientDisableMessage() {
        return mmcClientDisableMessage;
    }

    public void setMmcClientDisableMessage(String v) {
        this.mmcClientDisableMessage = v;
    }

    public boolean isWifiCaching() {
        return wifiCaching;
    }

    public void setWifiCaching(boolean v) {
        this.wifiCaching = v;
    }

    public int getSqlimit() {
        return sqLimit;
    }

    public void setSqlimit(int v) {
        this.sqLimit = v;
    }

    public Map<String, String> getOemWhitelist() {
        return oemWhitelist;
    }

    public void setOemWhitelist(Map<String, String> v) {
        this.oemWhitelist = v;
    }

    public long getCommunicationErrorRetryIntervalInMillis() {
        return communicationErrorRetryIntervalInMillis;
    }

    public void setCommunicationErrorRetryIntervalInMillis(long v) {
        this.communicationErrorRetryIntervalInMillis = v;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String v) {
        this.brand = v;
    }

    public boolean isActivateSecureWifiPurchasing() {
        return activateSecureWifiPurchasing;
    }

    public void setActivateSecureWifiPurchasing(boolean v) {
        this.activateSecureWifiPurchasing = v;
    }

    @Deprecated
    public String[] getBillingProvidersSupported() {
        return billingProvidersSupported;
    }

    @Deprecated
    public void setBillingProvidersSupported(String[] v) {
        this.billingProvidersSupported = v;
    }

    /**
     * Returns true at the first configured value that equals provider.toString() ignoring case,
     * and false when none does. A null map means no restriction, so every provider is reported as
     * supported. With the default map, GOOGLE_PLAY_STORE passes and every other provider fails.
     */
    public boolean isBillingProviderSupported(ProductBillingMethod provider) {
        if (supportedBillingMethods != null) {
            for (String method : supportedBillingMethods.values()) {
                if (provider.toString().equalsIgnoreCase(method)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    public SSIDSettingsConfig getSsidSettingsConfig() {
        return ssidSettingsConfig;
    }

    public void setSsidSettingsConfig(SSIDSettingsConfig v) {
        this.ssidSettingsConfig = v;
    }

    @Deprecated
    public int getFreePeriod() {
        return freePeriod;
    }

    @Deprecated
    public void setFreePeriod(int v) {
        this.freePeriod = v;
    }

    public long getDelayForShowingVpnPromptMs() {
      return delayForShowingVpnPromptMs;
    }

    public boolean isProtectSecureWifis() {
        return protectSecureWifis;
    }

    public void setProtectSecureWifis(boolean v) {
        this.protectSecureWifis = v;
    }

    @Deprecated
    public boolean isAutoWhitelistSecureWifis() {
        return autoWhitelistSecureWifis;
    }

    @Deprecated
    public void setAutoWhitelistSecureWifis(boolean v) {
        this.autoWhitelistSecureWifis = v;
    }

    public void setDelayForShowingVpnPromptMs(long v) {
      this.delayForShowingVpnPromptMs = v;
    }

    public double getBandwidthMultiplier() {
        return bandwidthMultiplier;
    }

    public void setBandwidthMultiplier(double v) {
        bandwidthMultiplier = v;
    }

    public DiagnosticsConfig getDiagnosticsConfig() {
        return diagnosticsConfig;
    }

    public void setDiagnosticsConfig(DiagnosticsConfig v) {
        diagnosticsConfig = v;
    }

    public SimRestrictionConfig getSimRestrictionConfig() {
        return simRestrictionConfig;
    }

    public void setSimRestrictionConfig(SimRestrictionConfig v) {
        simRestrictionConfig = v;
    }

    public boolean isTakeOverAnotherActiveVpn() {
        return takeOverAnotherActiveVpn;
    }

    public void setTakeOverAnotherActiveVpn(boolean v) {
        this.takeOverAnotherActiveVpn = v;
    }

    public BlockedTrafficDetectionConfig getBlockedTrafficDetectionConfig() {
        return blockedTrafficDetectionConfig;
    }

    public void setBlockedTrafficDetectionConfig(BlockedTrafficDetectionConfig v) {
        this.blockedTrafficDetectionConfig = v;
    }

    public WifiBondingConfig getWifiBonding() {
        return wifiBonding;
    }

    public void setWifiBonding(WifiBondingConfig v) {
        wifiBonding = v;
    }

    public long getActivityDetectionIntervalMillis() {
        return activityDetectionIntervalMillis;
    }

    public void setActivityDetectionIntervalMillis(long v) {
        this.activityDetectionIntervalMillis = v;
    }

    public boolean isWifiAllowed() {
        return wifiAllowed;
    }

    public void setWifiAllowed(boolean v) {
        this.wifiAllowed = v;
    }

    public boolean isCellularAllowed() {
        return cellularAllowed;
    }

    public void setCellularAllowed(boolean v) {
        this.cellularAllowed = v;
    }

    public String getChromeUserAgentRegEx() {
        return chromeUserAgentRegEx;
    }

    public void setChromeUserAgentRegEx(String v) {
        this.chromeUserAgentRegEx = v;
    }

    public long getMmcRegistrationWaitTimeoutMillis() {
        return mmcRegistrationWaitTimeoutMillis;
    }

    public void setMmcRegistrationWaitTimeoutMillis(long v) {
        this.mmcRegistrationWaitTimeoutMillis = v;
    }

    public DataWhitelistUpdateNotificationConfig getOptimizeWhitelistUpdateConfig() {
        return whitelistUpdateNotificationConfig;
    }

    public void setOptimizeWhitelistUpdateConfig(DataWhitelistUpdateNotificationConfig v) {
       this.whitelistUpdateNotificationConfig = v;
    }

    public DataWhitelistAppConfig[] getOptimizeAppsWhitelist() {
        return optimizeAppsWhitelist;
    }

    public void setOptimizeAppsWhitelist(DataWhitelistAppConfig[] v) {
        optimizeAppsWhitelist = v;
    }

    public DataWhitelistDomainConfig[] getOptimizeDomainsWhitelist() {
        return optimizeDomainsWhitelist;
    }

    public void setOptimizeDomainsWhitelist(DataWhitelistDomainConfig[] v) {
        optimizeDomainsWhitelist = v;
    }

    /**
     * True when either whitelist has at least one entry. Both default to empty arrays, so the
     * answer for a fresh object is false.
     */
    public boolean isOptimizeWhitelistConfigured() {
        return optimizeAppsWhitelist.length > 0 || optimizeDomainsWhitelist.length > 0;
    }

    /**
     * Tries the app whitelist first, by uid, and the domain whitelist only after it, by host and
     * request. An app match therefore wins even when a domain entry would also accept the request.
     * A null uid skips the app pass entirely. Each pass stops at the first entry whose own check
     * accepts, and null is returned when neither pass finds one.
     */
    public DataWhitelistConfig getDataWhitelistConfig(Integer uid, String host, HttpRequest httpRequest) {
        if ((uid != null) && (getOptimizeAppsWhitelist() != null)) {
            for (DataWhitelistAppConfig appWhitelist : getOptimizeAppsWhitelist()) {
                if (appWhitelist.isWhitelistedApp(uid)) {
                    return appWhitelist;
                }
            }
        }

        if (getOptimizeDomainsWhitelist() != null) {
            for (DataWhitelistDomainConfig domainWhitelist : getOptimizeDomainsWhitelist()) {
                if (domainWhitelist.isWhitelistedDomain(host, httpRequest)) {
                    return domainWhitelist;
                }
            }
        }

        return null;
    }

    /**
     * Collects each entry's descriptions, app entries before domain entries, each group in array
     * order. The list is empty when both arrays are empty or null.
     */
    public List<String> getDataWhitelistDescriptions() {
        List<String> out = new ArrayList<>();
        if (getOptimizeAppsWhitelist() != null) {
            for (DataWhitelistAppConfig config : getOptimizeAppsWhitelist()) {
                out.addAll(config.getDescriptions());
            }
        }
        if (getOptimizeDomainsWhitelist() != null) {
            for (DataWhitelistDomainConfig config : getOptimizeDomainsWhitelist()) {
                out.addAll(config.getDescriptions());
            }
        }
        return out;
    }

    /**
     * HashCodeBuilder, seeded with 17 and 31, folds in both arrays element by element. The result
     * follows the hashCode of each entry rather than the identity of each array, and a different
     * order of the same entries gives a different value.
     */
    public int getDataWhitelistConfigHashCode() {
        return new HashCodeBuilder(17, 31).append(optimizeAppsWhitelist).append(optimizeDomainsWhitelist).toHashCode();
    }

    /**
     * Stores only the sources. ipv6BlacklistModelsPatterns keeps the previously compiled patterns
     * until validate runs again.
     */
    public void setIpv6BlacklistModels(String[] ipv6BlacklistModels) {
        this.ipv6BlacklistModels = ipv6BlacklistModels;
    }

    public String[] getIpv6BlacklistModels() {
        return ipv6BlacklistModels;
    }

    public long getLicenseCheckIntervalBeforeExpirationInMillis() {
        return licenseCheckIntervalBeforeExpirationInMillis;
    }

    public void setLicenseCheckIntervalBeforeExpirationInMillis(long v) {
        licenseCheckIntervalBeforeExpirationInMillis = v;
    }

    /**
     * Uses the patterns compiled by validate. matches() requires a pattern to cover the whole
     * model string. Before validate has run, this returns false for every model.
     */
    public boolean isIpv6BlacklistedModel(String model) {
        if (ipv6BlacklistModelsPatterns != null) {
            for (Pattern pattern : ipv6BlacklistModelsPatterns) {
                if (pattern.matcher(model).matches()) {
                    return true;
                }
            }
        }
        return false;
    }

    public long getLicenseResubscribeAttemptIntervalInMillis() {
        return licenseResubscribeAttemptIntervalInMillis;
    }

    public void setLicenseResubscribeAttemptIntervalInMillis(long v) {
        licenseResubscribeAttemptIntervalInMillis = v;
    }

    public long getCheckLicenseBeforeExpirationTimeInMillis() {
        return checkLicenseBeforeExpirationTimeInMillis;
    }

    public void setCheckLicenseBeforeExpirationTimeInMillis(long v) {
        checkLicenseBeforeExpirationTimeInMillis = v;
    }

    public long getiTuneslicenseCheckIntervalBeforeExpirationInMillis() {
        return iTuneslicenseCheckIntervalBeforeExpirationInMillis;
    }

    public void setiTuneslicenseCheckIntervalBeforeExpirationInMillis(long v) {
        iTuneslicenseCheckIntervalBeforeExpirationInMillis = v;
    }

    public boolean isSendDcpDisableBroadcast() {
        return sendDcpDisableBroadcast;
    }

    public void setSendDcpDisableBroadcast(boolean sendDcpDisableBroadcast) {
        this.sendDcpDisableBroadcast = sendDcpDisableBroadcast;
    }

    public void setHideSafeWeb(boolean hideSafeWeb) {
        this.hideSafeWeb = hideSafeWeb;
    }

    /**
     * Reports the feature as hidden when the stored flag is set or when featureUI does not display
     * SAFEWEB. For example, hideSafeWeb false with a null featureUI still returns true, because
     * isFeatureDisplayed returns false for a null featureUI.
     */
    public boolean isHideSafeWeb() {
        return hideSafeWeb || !isFeatureDisplayed(Feature.SAFEWEB);
    }

    /**
     * Same rule as isHideSafeWeb, applied to the OPTIMIZE feature.
     */
    public boolean isHideDataSaver() {
        return hideDataSaver || !isFeatureDisplayed(Feature.OPTIMIZE);
    }

    public void setHideDataSaver(boolean hideDataSaver) {
        this.hideDataSaver = hideDataSaver;
    }

    /**
     * Same rule as isHideSafeWeb, applied to the SECUREWIFI feature.
     */
    public boolean isHideSecureWifi() {
        return hideSecureWifi || !isFeatureDisplayed(Feature.SECUREWIFI);
    }

    public void setHideSecureWifi(boolean hideSecureWifi) {
        this.hideSecureWifi = hideSecureWifi;
    }

    /**
     * Same rule as isHideSafeWeb, applied to the BONDING feature.
     */
    public boolean isHideWifiBoost() {
        return hideWifiBoost || !isFeatureDisplayed(Feature.BONDING);
    }

    public void setHideWifiBoost(boolean hideWifiBoost) {
        this.hideWifiBoost = hideWifiBoost;
    }

    public String getNaiDomain() {
        return naiDomain;
    }

    public void setNaiDomain(String naiDomain) {
        this.naiDomain = naiDomain;
    }

    public Map<String, String> getSupportedBillingMethods() {
        return supportedBillingMethods;
    }

    public void setSupportedBillingMethods(Map<String, String> supportedBillingMethods) {
        this.supportedBillingMethods = supportedBillingMethods;
    }

    public boolean isEnableDevOptions() {
        return enableDevOptions;
    }

    public void setEnableDevOptions(boolean enableDevOptions) {
        this.enableDevOptions = enableDevOptions;
    }

    public long getProxyManagerAlarmInterval() {
        return proxyManagerAlarmInterval;
    }

    public void setProxyManagerAlarmInterval(long proxyManagerAlarmInterval) {
        this.proxyManagerAlarmInterval = proxyManagerAlarmInterval;
    }

    public void setPromptAccessCoarseLocation(boolean promptAccessCoarseLocation) {
        this.promptAccessCoarseLocation = promptAccessCoarseLocation;
    }

    public boolean isPromptAccessCoarseLocation() {
        return promptAccessCoarseLocation;
    }

    public boolean isPromptAccessFineLocation() {
        return promptAccessFineLocation;
    }

    public void setPromptAccessFineLocation(boolean promptAccessFineLocation) {
        this.promptAccessFineLocation = promptAccessFineLocation;
    }

    public void setPromptReadPhoneState(boolean promptReadPhoneState) {
        this.promptReadPhoneState = promptReadPhoneState;
    }

    public boolean isPromptReadPhoneState() {
        return promptReadPhoneState;
    }

    public long getRetryPurchaseSyncDelay() {
        return retryPurchaseSyncDelay;
    }

    public void setRetryPurchaseSyncDelay(long retryPurchaseSyncDelay) {
        this.retryPurchaseSyncDelay = retryPurchaseSyncDelay;
    }

    public int getRetryPurchaseSyncTimes() {
        return retryPurchaseSyncTimes;
    }

    public void setRetryPurchaseSyncTimes(int retryPurchaseSyncTimes) {
        this.retryPurchaseSyncTimes = retryPurchaseSyncTimes;
    }

    public String getBokuBaseUnsubscribeApiUrl() {
        return bokuBaseUnsubscribeApiUrl;
    }

    public void setBokuBaseUnsubscribeApiUrl(String bokuBaseUnsubscribeApiUrl) {
        this.bokuBaseUnsubscribeApiUrl = bokuBaseUnsubscribeApiUrl;
    }

    public String getBokuBaseApiUrl() {
        return bokuBaseApiUrl;
    }

    public void setBokuBaseApiUrl(String bokuBaseApiUrl) {
        this.bokuBaseApiUrl = bokuBaseApiUrl;
    }

    public String getBokuBaseSubscriptionApiUrl() {
        return bokuBaseSubscriptionApiUrl;
    }

    public void setBokuBaseSubscriptionApiUrl(String bokuBaseSubscriptionApiUrl) {
        this.bokuBaseSubscriptionApiUrl = bokuBaseSubscriptionApiUrl;
    }

    public String getBokuSucessUrl() {
        return bokuSucessUrl;
    }

    public void setBokuSucessUrl(String bokuSucessUrl) {
        this.bokuSucessUrl = bokuSucessUrl;
    }

    public String getBokuFailureUrl() {
        return bokuFailureUrl;
    }

    public void setBokuFailureUrl(String bokuFailureUrl) {
        this.bokuFailureUrl = bokuFailureUrl;
    }

    public String[] getAllowOptimizationByMccMnc() {
        return allowOptimizationByMccMnc;
    }

    public long getSecondsBeforeNewWifiSession() {
        return secondsBeforeNewWifiSession;
    }

    public void setSecondsBeforeNewWifiSession(long secondsBeforeNewWifiSession) {
        this.secondsBeforeNewWifiSession = secondsBeforeNewWifiSession;
    }

    public void setAllowOptimizationByMccMnc(String[] allowOptimizationByMccMnc) {
        this.allowOptimizationByMccMnc = allowOptimizationByMccMnc;
    }

    public long getProductUpdateInterval() {
        return this.productUpdateInterval;
    }

    public void setProductUpdateInterval(long interval) {
        this.productUpdateInterval = interval;
    }

    public long getLicenseUpdateInterval() {
        return this.licenseUpdateInterval;
    }

    public void setLicenseUpdateInterval(long interval) {
        this.licenseUpdateInterval = interval;
    }

    public boolean getLicenseActive() {
        return this.licenseActive;
    }

    public void setLicenseActive(boolean licenseActive) {
        this.licenseActive = licenseActive;
    }

    public boolean getAllowWifiCompression() {
        return this.allowWifiCompression;
    }

    public void setAllowWifiCompression(boolean allowWifiCompression) {
        this.allowWifiCompression = allowWifiCompression;
    }

    public void setPartner(String s) {
       partner = s;
    }

    public String getPartner() {
        return partner;
    }

    /**
     * A missing value is reported as WrappedException rather than null, so callers must catch it.
     * An empty string passes and is returned unchanged.
     */
    public String getActivationRequestUrl() throws WrappedException {
        if (activationRequestUrl == null)
            throw new WrappedException("No activationRequestUrl configured");
        return activationRequestUrl;
    }

    public void setActivationRequestUrl(String activationRequestUrl) {
        this.activationRequestUrl = activationRequestUrl;
    }

    public int getUpdateNotificationMaxShowTimes() {
        return updateNotificationMaxShowTimes;
    }

    public void setUpdateNotificationMaxShowTimes(int v) {
        this.updateNotificationMaxShowTimes = v;
    }

    public long getUpdateNotificationIntervalTime() {
        return updateNotificationIntervalTime;
    }

    public void setUpdateNotificationIntervalTime(long v) {
        this.updateNotificationIntervalTime = v;
    }

    public void setWifiVideoThrottling(boolean v) {
        this.wifiVideoThrottling = v;
    }

    public boolean isWifiVideoThrottlingEnabled() {
        return this.wifiVideoThrottling;
    }

    @Deprecated
    public void setMaxServerQuota(long v) {
        this.maxServerQuota = v;
    }

    @Deprecated
    public long getMaxServerQuota() {
        return this.maxServerQuota;
    }

    /**
     * True once any quota other than the Long.MAX_VALUE default has been stored.
     */
    @Deprecated
    public boolean isMaxQuotaEnforcing() {
        return this.maxServerQuota != Long.MAX_VALUE;
    }

    @Deprecated
    public void setMaxServerQuotaRange(int v) {
        this.maxServerQuotaRange = v;
    }

    @Deprecated
    public int getMaxServerQuotaRange() {
        return this.maxServerQuotaRange;
    }

    public void setSaveToSdCard(boolean v) {
        this.saveToSdCard = v;
    }

    public boolean isSaveToSdCard() {
        return this.saveToSdCard;
    }

    public void setEnableOnReboot(boolean v) {
        this.enableOnReboot = v;
    }

    public boolean isEnableOnReboot() {
        return this.enableOnReboot;
    }

    public void setPerSiteShowing(boolean v) {
        this.perSiteShowing = v;
    }

    public boolean isPerSiteShowing() {
        return this.perSiteShowing;
    }

    public String getDebugMode() {
        return debugMode;
    }

    public void setDebugMode(String v) {
        this.debugMode = v;
    }

    public boolean isShowNotificationBar() {
        return this.showNotificationBar;
    }

    public void setShowNotificationBar(boolean v) {
        this.showNotificationBar = v;
    }

    public boolean isWifiPrivacy() {
        return this.wifiPrivacy;
    }

    public void setWifiPrivacy(boolean v) {
        this.wifiPrivacy = v;
    }

    public boolean isPlaceShifting() {
        return this.placeShifting;
    }

    public void setPlaceShifting(boolean v) {
        this.placeShifting = v;
    }

    public int getWifiSessionsReportingPeriodDays() {
        return wifiSessionsReportingPeriodDays;
    }

    public void setWifiSessionsReportingPeriodDays(int wifiSessionsReportingPeriodDays) {
        this.wifiSessionsReportingPeriodDays = wifiSessionsReportingPeriodDays;
    }

    public long getInternalDcpPollingDelay() {
        return internalDcpPollingDelay;
    }

    public void setInternalDcpPollingDelay(long internalDcpPollingDelay) {
        this.internalDcpPollingDelay = internalDcpPollingDelay;
    }

    public String getJsonUrl() {
        return jsonUrl;
    }

    public void setJsonUrl(String jsonUrl) {
        this.jsonUrl = jsonUrl;
    }

    public long getUpdateWaitTime() {
        return this.updateWaitTime;
    }

    public void setUpdateWaitTime(long updateWaitTime) {
        this.updateWaitTime = updateWaitTime;
    }

    public String getUsageStatsText() {
        return usageStatsText;
    }

    public void setUsageStatsText(String usageStatsText) {
        this.usageStatsText = usageStatsText;
    }

    public int getEULAMaxTimesShown() {
        return EULAMaxTimesShown;
    }

    public void setEULAMaxTimesShown(int EULAMaxTimesShown) {
        this.EULAMaxTimesShown = EULAMaxTimesShown;
    }

    public long getEULAShowDelayMs() {
        return EULAShowDelayMs;
    }

    public void setEULAShowDelayMs(long EULAShowDelayMs) {
        this.EULAShowDelayMs = EULAShowDelayMs;
    }

    public String getEULAText() {
        return EULAText;
    }

    public void setEULAText(String EULAText) {
        this.EULAText = EULAText;
    }

    public String getEULATermsAndConditions() {
        return EULATermsAndConditions;
    }

    public void setEULATermsAndConditions(String EULATermsAndConditions) {
        this.EULATermsAndConditions = EULATermsAndConditions;
    }

    public boolean isEnableChromeDataCompressionProxyCaching() {
        return enableChromeDataCompressionProxyCaching;
    }

    public void setEnableChromeDataCompressionProxyCaching(boolean enableChromeDataCompressionProxyCaching) {
        this.enableChromeDataCompressionProxyCaching = enableChromeDataCompressionProxyCaching;
    }

    /**
     * Declares WrappedException but only returns the field, which can be null before validate has
     * run.
     */
    public RequestResponseConfig getChromeDataCompressionProxyCanaryStub() throws WrappedException {
        return chromeDataCompressionProxyCanaryStub;
    }

    public void setChromeDataCompressionProxyCanaryStub(RequestResponseConfig canaryStub) {
        this.chromeDataCompressionProxyCanaryStub = canaryStub;
    }

    /**
     * Returns the canary stub only when it exists and its isMatch accepts the request. In every
     * other case it throws WrappedException with "Request not stubbed", the same message
     * getStubbedRequestConfig uses.
     */
    public RequestResponseConfig getChromeDataCompressionProxyCanaryStubConfig(boolean isSecure, String url, String host, String path) throws WrappedException {
        if (chromeDataCompressionProxyCanaryStub != null && chromeDataCompressionProxyCanaryStub.isMatch(isSecure, url, host, path)) {
            return chromeDataCompressionProxyCanaryStub;
        }
        throw new WrappedException("Request not stubbed");
    }

    public void setDcpForwarding(DataCompressionProxyForwardingConfig dcpForwarding) {
        this.dcpForwarding = dcpForwarding;
    }

    public DataCompressionProxyForwardingConfig getDcpForwarding() {
        return dcpForwarding;
    }

    public DataCompressionProxyForwardingAlternateConfig getDcpForwardingAlternate() {
        return dcpForwardingAlternate;
    }

    public void setDcpForwardingAlternate(DataCompressionProxyForwardingAlternateConfig dcpForwardingAlternate) {
        this.dcpForwardingAlternate = dcpForwardingAlternate;;
    }

    public WifiPrivacyOnlyProxyForwardingConfig getWifiPrivacyForwardingConfig() {
        return wifiPrivacyForwardingConfig;
    }

    public void setWifiPrivacyForwardingConfig(WifiPrivacyOnlyProxyForwardingConfig wifiPrivacyForwardingConfig) {
        this.wifiPrivacyForwardingConfig = wifiPrivacyForwardingConfig;
    }

    /**
     * Chooses and configures the forwarding route for one request and returns one of the three
     * config objects passed in, after changing that object in place. The branches are checked in
     * order: the secure-Wi-Fi privacy route over port 443, the alternate compressing route, the
     * plain route over port 80, and finally the compressing dcpForwarding route. allowedFeatures
     * must not be null, and region must be non-null whenever the plain route reaches its region
     * check.
     */
    public DataCompressionProxyForwardingConfig calculateConfig(ConnectionType type, boolean isSecure, String host, boolean optimizeWiFi, boolean maxCompression, boolean secureWifi, Region region, boolean allowOptimizationByMccMnc, DataCompressionProxyForwardingConfig dcpForwarding,
                                                         DataCompressionProxyForwardingAlternateConfig dcpForwardingAlternate, WifiPrivacyOnlyProxyForwardingConfig wifiPrivacyForwardingConfig, String path, boolean forwardAllCellularTraffic, boolean forwardAllWifiTraffic,
                                                         boolean forwardRegionTraffic, Preferences prefs, Set<Feature> allowedFeatures) {
        // Refreshes the bypass subnets on all three candidate configs before any branch picks one,
        // so whichever config is returned carries the current safe-DNS server ranges.
        updateProxyBypass(prefs, new DataCompressionProxyForwardingConfig[] {dcpForwarding, dcpForwardingAlternate, wifiPrivacyForwardingConfig});

        // Compares enum name() strings. A Wi-Fi connection without allowOptimizationByMccMnc has
        // optimizeWiFi forced off, which rules out the second branch for that request.
        if (type != null) {
            if (type.name().equals(ConnectionType.WIFI.name()) && !allowOptimizationByMccMnc) {
                optimizeWiFi = false;
            }
        }

        // Because && binds tighter than ||, the trailing group reads as (a Wi-Fi connection with
        // forwardAllWifiTraffic) or (the privacy config's own isMatch accepts the request).
        // Example: WIFI with optimizeWiFi true but allowOptimizationByMccMnc false, secureWifi
        // true, SECUREWIFI allowed and forwardAllWifiTraffic true lands here, after optimizeWiFi
        // has been forced false. The result is port 443 with SSL, forwarding on and no
        // compression.
        if (allowedFeatures.contains(Feature.SECUREWIFI) && !optimizeWiFi && secureWifi
            && (type != null && type.name().equals(ConnectionType.WIFI.name()) && forwardAllWifiTraffic
                    || (wifiPrivacyForwardingConfig.isMatch(type, isSecure, host, path)))) {
            wifiPrivacyForwardingConfig.setServerRegion(region);
            wifiPrivacyForwardingConfig.setProxyPort(443);
            wifiPrivacyForwardingConfig.setUseSSL(true);
            wifiPrivacyForwardingConfig.setEnableForwarding(true);
            wifiPrivacyForwardingConfig.setCompressing(false);
            return wifiPrivacyForwardingConfig;
        } else if (optimizeWiFi && allowedFeatures.contains(Feature.OPTIMIZE) && secureWifi && allowedFeatures.contains(Feature.SECUREWIFI)
            && (type != null && type.name().equals(ConnectionType.WIFI.name()) && forwardAllWifiTraffic
                || dcpForwardingAlternate.isMatch(type, isSecure, host, path))) {
                // Reached when optimizeWiFi is still true, OPTIMIZE and SECUREWIFI are both
                // allowed, secureWifi is set, and, with the same precedence as above, either Wi-Fi
                // with forwardAllWifiTraffic or the alternate config's isMatch holds. This branch
                // sets the region, the compression level and compressing, and leaves
                // enableForwarding at whatever value the alternate config already held.
                dcpForwardingAlternate.setServerRegion(region);
                dcpForwardingAlternate.setIsMaxCompression(maxCompression);
                dcpForwardingAlternate.setCompressing(true);
                return dcpForwardingAlternate;
        } else if (!optimizeWiFi && (!secureWifi || isSecure)) {
            // reuse the wifiPrivacyForwardingConfig obj for the non-SSL port 80 route and return it
            wifiPrivacyForwardingConfig.setServerRegion(region);
            // Entered when optimizeWiFi is false and either secureWifi is off or the request is
            // already secure. Port 80 without SSL is written before the forwarding decision, so
            // every outcome of that decision returns the same port settings.
            wifiPrivacyForwardingConfig.setProxyPort(80);
            wifiPrivacyForwardingConfig.setUseSSL(false);
            // An empty feature set turns forwarding off whatever the traffic flags say. Otherwise
            // cellular or roaming traffic with forwardAllCellularTraffic forwards first, and after
            // that forwardRegionTraffic forwards when the region's text is anything other than
            // AUTO. Example: CELLULAR, forwardAllCellularTraffic true and features containing
            // OPTIMIZE gives forwarding on over port 80; the same call with an empty feature set
            // gives forwarding off.
            if (!allowedFeatures.isEmpty()) {
                // Forward cellular traffic through the wifi privacy server when forwardAllCellularTraffic is set and connectionType is CELLULAR or ROAMING
                if (forwardAllCellularTraffic && (type == ConnectionType.CELLULAR || type == ConnectionType.ROAMING)) {
                    wifiPrivacyForwardingConfig.setEnableForwarding(true);
                } else if (forwardRegionTraffic && !region.toString().equalsIgnoreCase(Region.AUTO.toString())) {
                    wifiPrivacyForwardingConfig.setEnableForwarding(true);
                } else {
                    wifiPrivacyForwardingConfig.setEnableForwarding(false);
                }
            } else {
                wifiPrivacyForwardingConfig.setEnableForwarding(false);
            }
            wifiPrivacyForwardingConfig.setCompressing(false);
            return wifiPrivacyForwardingConfig;
        }

        // modify the dcpForwardingConfig obj and return it
        dcpForwarding.setServerRegion(region);
        // Fallback when none of the three branches matched. For example, optimizeWiFi true with
        // secureWifi false misses all three: the first and third branches need optimizeWiFi false,
        // and the second needs secureWifi. Here forwarding depends only on whether OPTIMIZE is
        // allowed.
        dcpForwarding.setIsMaxCompression(maxCompression);
        dcpForwarding.setCompressing(true);
        dcpForwarding.setEnableForwarding(allowedFeatures.contains(Feature.OPTIMIZE));
        return dcpForwarding;
    }

    /**
     * Rebuilds the proxy bypass subnets of the given forwarding configs from the block-detection
     * config that belongs to the user's current safe-DNS level. It checks through
     * Diagnostics.check that at least one config was passed.
     */
    private void updateProxyBypass(Preferences preferences, DataCompressionProxyForwardingConfig[] forwardingConfigs) {
        Diagnostics.check(forwardingConfigs != null && forwardingConfigs.length > 0);
        String safeDnsLevel = preferences.getString(PreferenceKey.DNS_SAFE_DNS_LEVEL);
        // The DNS config is read through MoboConfigInstance's global config rather than this
        // object's dns field. When no block config exists for the level, or it has no server
        // CIDRs, every forwarding config keeps its bypass list unchanged.
        DnsProtocolConfig.BlockDetectionConfig blockDetectionConfig = MoboConfigInstance.get().getGlobal().getDns().getBlockConfigOrNull(safeDnsLevel);
        String[] serverCidrs = (blockDetectionConfig != null) ? blockDetectionConfig.getServerCidrs() : null;
        if (serverCidrs != null) {
            // Each config is initialized before any subnet is added, so the loop below adds to a
            // freshly initialized list. Every CIDR goes into every config: two CIDRs and three
            // configs make six addProxyBypassSubnet calls.
            for (DataCompressionProxyForwardingConfig config : forwardingConfigs) {
                config.initializeProxyBypassSubnets();
            }
            for (String serverCidr : serverCidrs) {
                for (DataCompressionProxyForwardingConfig config : forwardingConfigs) {
                    config.addProxyBypassSubnet(serverCidr);
                }
            }
        }
    }

    /**
     * Entry point that passes this object's three shared forwarding-config fields to
     * calculateConfig, so the object returned is one of those fields, changed in place.
     */
    public DataCompressionProxyForwardingConfig getDataCompressionProxyForwardingConfig(ConnectionType type, boolean isSecure, String host, boolean optimizeWiFi,
                                                                                        boolean maxCompression, boolean secureWifi, Region region, boolean allowOptimizationByMccMnc, String path, boolean forwardAllCellularTraffic, boolean forwardAllWifiTraffic,
                                                                                        boolean forwardRegionTraffic, Preferences prefs, Set<Feature> allowedFeatures) {
        return calculateConfig(type, isSecure, host, optimizeWiFi, maxCompression, secureWifi, region, allowOptimizationByMccMnc, dcpForwarding, dcpForwardingAlternate, wifiPrivacyForwardingConfig, path, forwardAllCellularTraffic, forwardAllWifiTraffic, forwardRegionTraffic, prefs, allowedFeatures);
    }

    /**
     * True when any of the three shared configs has forwarding enabled. calculateConfig writes
     * enableForwarding on the first, third and fallback paths, so the answer can change after
     * calculateConfig calls.
     */
    public boolean getDcpForwardingEnabledDefaultUserSetting() {
        return getDcpForwarding().isEnableForwarding() || getDcpForwardingAlternate().isEnableForwarding() || getWifiPrivacyForwardingConfig().isEnableForwarding();
    }

    /**
     * Declared among the accessors. It is null until set, or until validate installs a default
     * CacheLookupConfig.
     */
    private CacheLookupConfig cacheLookup;

    public int getHomeScreenStatsDataType() {
        return homeScreenStatsDataType;
    }

    public void setHomeScreenStatsDataType(int v) {
        homeScreenStatsDataType = v;
    }

    public double getDownloadSpeed() {
        return downloadSpeed;
    }

    public void setDownloadSpeed(double v) {
        downloadSpeed = v;
    }

    public boolean isForceVpn() {
        return forceVpn;
    }

    public void setForceVpn(boolean v) {
        this.forceVpn = v;
    }

    public boolean getSend502Response() {
        return send502Response;
    }

    public void setSend502Response(boolean v) {
        this.send502Response = v;
    }

    public boolean isSend502ResponseForTunnel() {
        return send502ResponseForTunnel;
    }

    public void setSend502ResponseForTunnels(boolean v) {
        this.send502ResponseForTunnel = v;
    }

    public String[] getHealthChecks() {
        return healthChecks;
    }

    public void setHealthChecks(String[] healthChecks) {
        this.healthChecks = healthChecks;
    }

    public long getHealthCheckDelayMs() {
        return healthCheckDelayMs;
    }

    public void setHealthCheckDelayMs(long healthCheckDelayMs) {
        this.healthCheckDelayMs = healthCheckDelayMs;
    }

    public int getHealthCheckTimeoutMs() {
        return healthCheckTimeoutMs;
    }

    public void setHealthCheckTimeoutMs(int healthCheckTimeoutMs) {
        this.healthCheckTimeoutMs = healthCheckTimeoutMs;
    }

    public boolean isAddContentLengthResponseHeader() {
        return addContentLengthResponseHeader;
    }

    public void setAddContentLengthResponseHeader(boolean addContentLengthResponseHeader) {
        this.addContentLengthResponseHeader = addContentLengthResponseHeader;
    }

    public String getModelNameOverride() {
        return modelNameOverride;
    }

    public void setodelNameOverride(String modelNameOverride) {
        this.modelNameOverride = modelNameOverride;
    }

    public boolean isPostPhoneNumberToMmcWhenDisabled() {
        return postPhoneNumberToMmcWhenDisabled;
    }

    public void setPostPhoneNumberToMmcWhenDisabled(boolean postPhoneNumberToMmcWhenDisabled) {
        this.postPhoneNumberToMmcWhenDisabled = postPhoneNumberToMmcWhenDisabled;
    }

    public void setLogLevel(String v) {
       logLevel = v;
    }

    public String getLogLevel() {
       return logLevel;
    }

    public void setMaxLogFiles(int v) {
       maxLogFiles = v;
    }

    public int getMaxLogFiles() {
       return maxLogFiles;
    }

    public boolean isReturnCachedHeaders() {
       return returnCachedHeaders;
    }

    public void setReturnCachedHeaders(boolean returnCachedHeaders) {
       this.returnCachedHeaders = returnCachedHeaders;
    }

    public boolean getMultiLanguageCache() {
        return multiLanguageCache;
    }

    public void setMultiLanguageCache(boolean v) {
        multiLanguageCache = v;
    }

    public int getSessionRevalidationIntervalHours() {
        return sessionRevalidationIntervalHours;
    }

    public void setSessionRevalidationIntervalHours(int sessionRevalidationIntervalHours) {
        this.sessionRevalidationIntervalHours = sessionRevalidationIntervalHours;
    }

    public boolean getUseHeuristicCacheLifetime() {
        return useHeuristicCacheLifetime;
    }

    /**
     * Requires both the useHeuristicCacheLifetime flag and a non-null whitelist, and then returns
     * true at the first matcher whose isMatch accepts the request. A false flag returns false even
     * when every matcher would accept. The no-argument overload returns only the flag.
     */
    public boolean getUseHeuristicCacheLifetime(boolean isSecure, String url, String host, String path) {
        if (heuristicCacheLifetimeWhitelist != null && useHeuristicCacheLifetime) {
            for (RequestMatcherConfig config : heuristicCacheLifetimeWhitelist.values()) {
                if (config.isMatch(isSecure, url, host, path)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setUseHeuristicCacheLifetime(boolean v) {
        useHeuristicCacheLifetime = v;
    }

    public Map<String,RequestMatcherConfig> getHeuristicCacheLifetimeWhitelist() {
        return heuristicCacheLifetimeWhitelist;
    }

    public void setHeuristicCacheLifetimeWhitelist(Map<String,RequestMatcherConfig> heuristicCacheLifetimeWhitelist) {
        this.heuristicCacheLifetimeWhitelist = heuristicCacheLifetimeWhitelist;
    }

    public boolean getEnableDatafileContentDisposition() {
        return enableDatafileContentDisposition;
    }

    public void setEnableDatafileContentDisposition(boolean enableDatafileContentDisposition) {
        this.enableDatafileContentDisposition = enableDatafileContentDisposition;
    }

    public boolean getEnableDatafileUrl() {
        return enableDatafileUrl;
    }

    public void setEnableDatafileUrl(boolean enableDatafileUrl) {
        this.enableDatafileUrl = enableDatafileUrl;
    }

    public boolean isVisible() {
       return visible;
    }

    public void setVisible(boolean visible) {
       this.visible = visible;
    }

    public int getMaxSize() {
       return maxSize;
    }

    public boolean isOfflineDisabled() {
       return offlineDisabled;
    }

    public void setOfflineDisabled(boolean flag) {
       offlineDisabled = flag;
    }

    public void setMaxSize(int m) {
       maxSize = m;
    }

    public void setBlockUncachedNav(boolean b) {
       blockUncachedNav = b;
    }

    public boolean isBlockUncachedNav() {
       return blockUncachedNav;
    }

    public void setDb(DbConfig db) {
       this.db = db;
    }

    public DbConfig getDb() {
       return this.db;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String url) {
        downloadUrl = url;
    }

    /**
     * Treats null and empty the same way, whereas getActivationRequestUrl rejects only null.
     * isUpgradeConfigured relies on this exception to decide whether to fall back to jsonUrl.
     */
    public String getUpgradeDownloadUrl() throws WrappedException {
        if ((upgradeDownloadUrl == null) || (upgradeDownloadUrl.isEmpty())) {
            throw new WrappedException("No upgrade download URL configured");
        }

        return upgradeDownloadUrl;
    }

    public void setUpgradeDownloadUrl(String url) {
        upgradeDownloadUrl = url;
    }

    public void setLicenseServerAddress(String address) {
       licenseServerAddress = address;
    }

    public String getLicenseServerAddress() {
       return licenseServerAddress;
    }

    public void setProblemReportServerAddress(String address) {
       problemReportServerAddress = address;
    }

    public String getProblemReportServerAddress() {
       return problemReportServerAddress;
    }

    public void setProblemReportServerPostHandler(String postHandler) {
       problemReportServerPostHandler = postHandler;
    }

    public String getProblemReportServerPostHandler() {
       return problemReportServerPostHandler;
    }

    public void setProblemReportServerPort(int port) {
       problemReportServerPort = port;
    }

    public int getProblemReportServerPort() {
       return problemReportServerPort;
    }

    public void setProblemReportSSL(boolean b) {
        problemReportSSL = b;
    }

    public boolean getProblemReportSSL() {
        return problemReportSSL;
    }

    public String getProblemReportServerPostUrl() {
       String urlScheme = "http";
       if (problemReportSSL) {
           urlScheme += "s";
       }
       String url = (urlScheme + "://");
       url += problemReportServerAddress;
       url += ":" + problemReportServerPort;
       url += problemReportServerPostHandler;
       return url;
    }

    public boolean isDuplicateResponseDetection() {
        return duplicateResponseDetection;
    }
    public void setDuplicateResponseDetection(boolean b) {
        duplicateResponseDetection = b;
    }

    public long getMmcMinIntervalCellular() {
        return mmcMinIntervalCellular;
    }

    public void setMmcMinIntervalCellular(long v) {
        this.mmcMinIntervalCellular = v;
    }

    public void setManagementConsoleAgentVersion(int ver) {
        managementConsoleAgentVersion = ver;
    }
    public int getManagementConsoleAgentVersion() {
        return managementConsoleAgentVersion;
    }

    public String getGenUrl() {
        return genUrl;
    }
    public void setGenUrl(String url) {
        this.genUrl = url;
    }

    public void setUseSSL(boolean v) {
        useSSL = v;
    }
    public boolean getUseSSL() {
        return useSSL;
    }

    public void setUsePersistentConnections(boolean flag) {
        this.usePersistentConnections = flag;
    }
    public boolean getUsePersistentConnections() {
        return this.usePersistentConnections;
    }

    public void setUpdateCheckMinutes(int updateCheckMinutes) {
        this.updateCheckMinutes = updateCheckMinutes;
    }
    /**
     * Zero or less means update checks are disabled, which is reported as WrappedException.
     * getUpdateCheckMillis passes the exception on.
     */
    public int getUpdateCheckMinutes() throws WrappedException {
        if (this.updateCheckMinutes <= 0) {
            throw new WrappedException("Update checking is disabled");
        }
        return this.updateCheckMinutes;
    }
    /**
     * The default of 1440 minutes gives 1440*60*1000 = 86,400,000 ms.
     */
    public long getUpdateCheckMillis() throws WrappedException {
        return getUpdateCheckMinutes() * 60 * 1000;
    }

    public void setExpiredUpdateCheckIntervalMinutes(int minutes) {
        this.expiredUpdateCheckIntervalMinutes = minutes;
    }
    public int getExpiredUpdateCheckIntervalMinutes() {
        return expiredUpdateCheckIntervalMinutes;
    }
    /**
     * The default of 1 minute gives 60,000 ms. Unlike the update and problem-report variants, no
     * disabled check applies here, so zero gives 0 ms.
     */
    public long getExpiredUpdateCheckIntervalMillis() {
        return getExpiredUpdateCheckIntervalMinutes() * 60 * 1000;
    }

    public void setDisabledSoftwareUpdateCheckIntervalMinutes(int disabledSoftwareUpdateCheckIntervalMinutes) {
        this.disabledSoftwareUpdateCheckIntervalMinutes = disabledSoftwareUpdateCheckIntervalMinutes;
    }
    public int getDisabledSoftwareUpdateCheckIntervalMinutes() {
        return disabledSoftwareUpdateCheckIntervalMinutes;
    }
    /**
     * The default of 60 minutes gives 3,600,000 ms, with no disabled check.
     */
    public long getDisabledSoftwareUpdateCheckIntervalMillis() {
        return getDisabledSoftwareUpdateCheckIntervalMinutes() * 60 * 1000;
    }

    public void setCheckForProblemReportMinutes(int checkForProblemReportMinutes) {
        this.checkForProblemReportMinutes = checkForProblemReportMinutes;
    }
    /**
     * Zero or less means problem-report checks are disabled, which is reported as
     * WrappedException. getCheckForProblemReportMillis passes the exception on.
     */
    public int getCheckForProblemReportMinutes() throws WrappedException {
        if (this.checkForProblemReportMinutes <= 0) {
            throw new WrappedException("Problem Report checking is disabled");
        }
        return this.checkForProblemReportMinutes;
    }
    /**
     * The default of 120 minutes gives 7,200,000 ms.
     */
    public long getCheckForProblemReportMillis() throws WrappedException {
        return getCheckForProblemReportMinutes() * 60 * 1000;
    }

    public void setSoftwareUpdateWifiOnly(boolean flag) {
        this.softwareUpdateWifiOnly = flag;
    }
    public boolean isSoftwareUpdateWifiOnly() {
        return softwareUpdateWifiOnly;
    }

    public void setEnabledDefault(boolean flag) {
        enabledDefault = flag;
    }
    public boolean isEnabledDefault() {
        return enabledDefault;
    }

    public void setAutoBaseDefault(boolean flag) {
        autoBaseDefault = flag;
    }
    public boolean getAutoBaseDefault() {
        return autoBaseDefault;
    }

    public void setUserDir(String dir) {
        userDir = dir;
    }

    /**
     * Throws when no user directory was set. An empty string is returned as it is.
     */
    public String getUserDir() throws WrappedException {
        if (userDir == null) {
            throw new WrappedException("No custom user dir specified.");
        }
        return userDir;
    }

    /**
     * Ensures the stored value ends with CRLF: "Agent/1" becomes "Agent/1\r\n", and "Agent/1\r\n"
     * is stored unchanged, so the terminator is never doubled.
     */
    public void setUserAgent(String agent) {
        if (!agent.endsWith("\r\n")) agent += "\r\n";
        userAgent = agent;
    }
    public String getUserAgent() {
        return userAgent;
    }

    public void setTestIntervalMinOffline(int min) {
        this.testIntervalMinOffline = min;
    }
    public int getTestIntervalMinOffline() {
        return this.testIntervalMinOffline;
    }

    public boolean isSkipYamlUpdate() {
        return skipYamlUpdate;
    }

    public void setSkipYamlUpdate(boolean v) {
        this.skipYamlUpdate = v;
    }

    public boolean isObfuscateStatUrls() {
        return obfuscateStatUrls;
    }

    public void setObfuscateStatUrls(boolean v) {
        this.obfuscateStatUrls = v;
    }

    public boolean isAddAccountsToInternetZone() {
        return addAccountsToInternetZone;
    }

    public void setAddAccountsToInternetZone(boolean v) {
        this.addAccountsToInternetZone = v;
    }

    public Map<String, CachedRequestConfig> getInvalidResponses() {
        return invalidResponses;
    }

    public void setInvalidResponses(Map<String, CachedRequestConfig> invalidResponses) {
        this.invalidResponses = invalidResponses;
    }

    /**
     * Throws when no map is configured, or when no entry's isMatch accepts the request. Otherwise
     * it returns the first accepting entry in the map's own iteration order, which follows the map
     * implementation that was set.
     */
    public CachedRequestConfig getInvalidResponseConfig(boolean isSecure, String url, String host, String path) throws WrappedException {
        if (invalidResponses == null) {
            throw new WrappedException("No requests configured");
        }
        for (CachedRequestConfig config : invalidResponses.values()) {
            if (config.isMatch(isSecure, url, host, path)) {
                return config;
            }
        }
        throw new WrappedException("No request found for url: " + url);
    }

    public void setStatisticsReportingInterval(int v) {
        this.statisticsReportingInterval = v;
    }

    public int getStatisticsReportingInterval() {
        return statisticsReportingInterval;
    }

    public void setAccountFallbackOnlineOnly(boolean v) {
        this.accountFallbackOnlineOnly = v;
    }

    public boolean isAccountFallbackOnlineOnly() {
        return accountFallbackOnlineOnly;
    }

    public void setAccountFallbackOfflineEnabled(boolean v) {
        this.accountFallbackOfflineEnabled = v;
    }

    public boolean isAccountFallbackOfflineEnabled() {
        return accountFallbackOfflineEnabled;
    }

    public int getDynamicCacheTotalSizePercentDefault() {
        return dynamicCacheTotalSizePercentDefault;
    }

    public void setDynamicCacheTotalSizePercentDefault(int v) {
        this.dynamicCacheTotalSizePercentDefault = v;
    }

    public int getDynamicCacheTotalSizePercentMin() {
        return dynamicCacheTotalSizePercentMin;
    }

    public void setDynamicCacheTotalSizePercentMin(int v) {
        this.dynamicCacheTotalSizePercentMin = v;
    }

    public int getDynamicCacheDefaultMaxMB() {
        return dynamicCacheDefaultMaxMB;
    }

    public void setDynamicCacheDefaultMaxMB(int v) {
        this.dynamicCacheDefaultMaxMB = v;
    }

    public int getDynamicCacheMinSizeMB() {
        return dynamicCacheMinSizeMB;
    }

    public void setDynamicCacheMinSizeMB(int v) {
        this.dynamicCacheMinSizeMB = v;
    }

    public int getDynamicCacheMinAccountCount() {
        return dynamicCacheMinAccountCount;
    }

    public void setDynamicCacheMinAccountCount(int v) {
        this.dynamicCacheMinAccountCount = v;
    }

    public int getDynamicCacheMaxAccountCount() {
        return dynamicCacheMaxAccountCount;
    }

    public void setDynamicCacheMaxAccountCount(int v) {
        this.dynamicCacheMaxAccountCount = v;
    }

    public long getDynamicCacheAllocationInterval() {
        return dynamicCacheAllocationInterval;
    }

    public void setDynamicCacheAllocationInterval(long v) {
        this.dynamicCacheAllocationInterval = v;
    }

    public int getDynamicCacheDomainFreshnessHours() {
        return dynamicCacheDomainFreshnessHours;
    }

    public void setDynamicCacheDomainFreshnessHours(int v) {
        this.dynamicCacheDomainFreshnessHours = v;
    }

    public int getMinFreeSpaceMB() {
        return minFreeSpaceMB;
    }

    public void setMinFreeSpaceMB(int v) {
        this.minFreeSpaceMB = v;
    }

    public int getDynamicCacheMinTargetSizeMB() {
        return dynamicCacheMinTargetSizeMB;
    }

    public void setDynamicCacheMinTargetSizeMB(int v) {
        this.dynamicCacheMinTargetSizeMB = v;
    }

    public int getDynamicCacheRankedAccountLogIntervalMS() {
        return dynamicCacheRankedAccountLogIntervalMS;
    }

    public void setDynamicCacheRankedAccountLogIntervalMS(int v) {
        this.dynamicCacheRankedAccountLogIntervalMS = v;
    }

    public Map<String, String> getAlternateConnectHosts() {
        return alternateConnectHosts;
    }

    public void setAlternateConnectHosts(Map<String, String> v) {
        this.alternateConnectHosts = v;
    }

    public String[] getAlternateConnectBlacklistHosts() {
        return alternateConnectBlacklistHosts;
    }

    public void setAlternateConnectBlacklistHosts(String[] v) {
        this.alternateConnectBlacklistHosts = v;
    }

    public String[] getIncompatibleForegroundApps() {
        return incompatibleForegroundApps;
    }

    public void setIncompatibleForegroundApps(String[] v) {
        this.incompatibleForegroundApps = v;
    }

    public String[] getIncompatibleApps() {
        return incompatibleApps;
    }

    public void setIncompatibleApps(String[] v) {
        this.incompatibleApps = v;
    }

    public String[] getIncompatibleInstalledApps() {
        return incompatibleInstalledApps;
    }

    public void setIncompatibleInstalledApps(String[] v) {
        this.incompatibleInstalledApps = v;
    }

    public String[] getThrottledApps() {
        return throttledApps;
    }

    public void setThrottledApps(String[] v) {
        this.throttledApps = v;
    }

    public String[] getThrottledDomains() {
        return throttledDomains;
    }

    public void setThrottledDomains(String[] v) {
        this.throttledDomains = v;
    }

    @Deprecated
    public String getMaxKbps() {
        return maxKbps;
    }

    @Deprecated
    public void setMaxKbps(String v) {
        this.maxKbps = v;
    }

    public boolean isShowHiddenSettings() {
        return showHiddenSettings;
    }

    public void setShowHiddenSettings(boolean v) {
        this.showHiddenSettings = v;
    }

    public int getUserStatisticsWeeks() {
        return userStatisticsWeeks;
    }

    public void setUserStatisticsWeeks(int v) {
        this.userStatisticsWeeks = v;
    }

    public String[] getBrowserApps() {
        return browserApps;
    }

    /**
     * Exact package comparison ignoring case: "COM.ANDROID.CHROME" matches the default list, but a
     * prefix such as "com.android" does not. A null list gives false.
     */
    public boolean isBrowserApp(String packageName) {
        if (browserApps != null) {
            for (String browserApp : browserApps) {
                if (browserApp.equalsIgnoreCase(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setBrowserApps(String[] v) {
        this.browserApps = v;
    }

    /**
     * Stores the source first and then compiles it, so a bad pattern throws PatternSyntaxException
     * from the compile step. validate later recompiles from the same field.
     */
    public void setBrowserUserAgent(String browserUserAgent) throws PatternSyntaxException {
        this.browserUserAgent = browserUserAgent;
        browserUserAgentPattern = Pattern.compile(this.browserUserAgent);
    }

    public String getBrowserUserAgent() {
        return browserUserAgent;
    }

    /**
     * Full-string match through matches(). Returns false while no pattern has been compiled.
     */
    public boolean isBrowserUserAgent(String agent) {
        return browserUserAgentPattern != null && browserUserAgentPattern.matcher(agent).matches();
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(int v) {
        this.proxyPort = v;
    }

    public String getWifiExclusions() {
        return wifiExclusions;
    }

    public void setWifiExclusions(String v) {
        this.wifiExclusions = v;
    }

    public int getUdpPort() {
        return udpPort;
    }

    public void setUdpPort(int v) {
        this.udpPort = v;
    }

    public Integer[] getUdpRestartPorts() {
        return udpRestartPorts;
    }

    public void setUdpRestartPorts(Integer[] v) {
        this.udpRestartPorts = v;
    }

    public String[] getSafeDns1() {
        return safeDns1;
    }

    public void setSafeDns1(String[] v) {
        this.safeDns1 = v;
    }

    public String[] getSafeDns2() {
        return safeDns2;
    }

    public void setSafeDns2(String[] v) {
        this.safeDns2 = v;
    }

    public String[] getSafeDns3() {
        return safeDns3;
    }

    public void setSafeDns3(String[] v) {
        this.safeDns3 = v;
    }

    public Map<String, String> getBlockedAddresses() {
        return blockedAddresses;
    }

    public void setBlockedAddresses(Map<String, String> v) {
        this.blockedAddresses = v;
    }

    public String[] getCustomDNSProviderNames() {
        return customDNSProviderNames;
    }

    public void setCustomDNSProviderNames(String[] v) {
        this.customDNSProviderNames = v;
    }

    public String[] getCustomDNSProviderPrimaryIPs() {
        return customDNSProviderPrimaryIPs;
    }

    public void setCustomDNSProviderPrimaryIPs(String[] v) {
        this.customDNSProviderPrimaryIPs = v;
    }

    public String[] getCustomDNSProviderSecondaryIPs() {
        return customDNSProviderSecondaryIPs;
    }

    public void setCustomDNSProviderSecondaryIPs(String[] v) {
        this.customDNSProviderSecondaryIPs = v;
    }

    public boolean isUseProcReader() {
        return useProcReader;
    }

    public void setUseProcReader(boolean v) {
        this.useProcReader = v;
    }

    public UdpBlockConfig getUdpBlockConfig() {
        return udpBlockConfig;
    }

    public void setUdpBlockConfig(UdpBlockConfig v) {
        this.udpBlockConfig = v;
    }

    /**
     * Reads udpIgnorePortSet, which validate fills from udpIgnorePorts. Before validate the set is
     * empty, so every port gives false.
     */
    @Deprecated
    public boolean isUdpIgnorePort(int port) {
        return udpIgnorePortSet.contains(port);
    }

    @Deprecated
    public Map<String, Integer> getUdpIgnorePorts() {
        return udpIgnorePorts;
    }

    @Deprecated
    public void setUdpIgnorePorts(Map<String, Integer> v) {
        this.udpIgnorePorts = v;
    }

    public Map<Integer, String> getProcReaderSystemProcesses() {
        return procReaderSystemProcesses;
    }

    public void setProcReaderSystemProcesses(Map<Integer, String> v) {
        this.procReaderSystemProcesses = v;
    }

    public void setMoboCachedResponseAsNotModified(boolean v) {
        this.moboCachedResponseAsNotModified = v;
    }

    public boolean isMoboCachedResponseAsNotModified() {
        return moboCachedResponseAsNotModified;
    }

    public void setMoboCacheFromBrowserCacheStats(boolean v) {
        this.moboCacheFromBrowserCacheStats = v;
    }

    public boolean isMoboCacheFromBrowserCacheStats() {
        return moboCacheFromBrowserCacheStats;
    }

    public void setProblemReportMaxFileSize(int v) {
        this.problemReportMaxFileSize = v;
    }

    public int getProblemReportMaxFileSize() {
        return problemReportMaxFileSize;
    }

    public int getBrowserStatsSummaryInterval() {
        return browserStatsSummaryInterval;
    }

    public void setBrowserStatsSummaryInterval(int v) {
        this.browserStatsSummaryInterval = v;
    }

    public String getStatsDebugFile() {
        return statsDebugFile;
    }

    public void setStatsDebugFile(String v) {
        this.statsDebugFile = v;
    }

    public void setEnableNonMoboStats(boolean v) {
        this.enableNonMoboStats = v;
    }

    public boolean isEnableNonMoboStats() {
        return enableNonMoboStats;
    }

    public void setDisplayNonMoboStats(boolean v) {
        this.displayNonMoboStats = v;
    }

    public boolean isDisplayNonMoboStats() {
        return displayNonMoboStats;
    }

    public void setReportSyncStats(boolean v) {
        this.reportSyncStats = v;
    }

    public boolean isReportSyncStats() {
        return reportSyncStats;
    }

    public int getVpnRestartDelay() {
        return vpnRestartDelay;
    }

    public void setVpnRestartDelay(int v) {
        this.vpnRestartDelay = v;
    }

    public void setCollectUsername(boolean v) {
        this.collectUsername = v;
    }

    public boolean isCollectUsername() {
        return collectUsername;
    }

    public void setCacheWarnPercent(int v) {
        this.cacheWarnPercent = v;
    }

    public int getCacheWarnPercent() {
        return cacheWarnPercent;
    }

    public void setStubbedRequests(RequestResponseConfig[] v) {
        this.stubbedRequests = v;
    }

    public RequestResponseConfig[] getStubbedRequests() {
        return stubbedRequests;
    }

    /**
     * Validates this config and its sub-configs in a fixed order, fills any sub-config that is
     * missing with a default, and compiles the regex fields the matchers depend on. The first
     * failure aborts the run with an exception, so the sub-configs after that point are neither
     * checked nor defaulted.
     */
    @Override
    public void validate() {
        String errors = "";
        // Checked first, so a missing owner guid fails before any sub-config is validated or any
        // default installed. A whitespace-only guid passed through setManagementConsoleOwnerGuid
        // is trimmed to empty and fails as well.
        if (managementConsoleOwnerGuid == null || managementConsoleOwnerGuid.isEmpty()) {
            throw new IllegalArgumentException("Management Console Owner Guid is empty. Please make sure it is present in your partner YML.");
        }
        if (billingConfig != null) {
            billingConfig.validate();
        }
        if (vpn != null) {
            vpn.validate();
        }
        // Recompiles the user-agent pattern from the current source, so the pattern always follows
        // the field. A bad pattern comes out as IllegalArgumentException rather than
        // PatternSyntaxException.
        if (browserUserAgent != null) {
            try {
                browserUserAgentPattern = Pattern.compile(browserUserAgent);
            } catch (PatternSyntaxException ex) {
                throw new IllegalArgumentException("Invalid pattern " + browserUserAgent);
            }
        }
        // Problems with maxSize and cacheWarnPercent are collected into one message and thrown
        // together. For example, maxSize 2,000,000 with cacheWarnPercent 150 produces a single
        // exception that lists both. The throw comes before the sub-config steps below, so those
        // are skipped when either check fails.
        if (maxSize > CACHE_MAX) {
            errors = "maxSize is too big (" + maxSize + " > 1000000 MB); ";
        }
        if (cacheWarnPercent > 100) {
            errors = errors + "cacheWarnPercent must be <= 100; ";
        }
        if (errors.length() > 0) {
            throw new IllegalArgumentException(errors);
        }
        if (stubbedRequests != null) {
            for (RequestResponseConfig config : stubbedRequests) {
                config.validate();
            }
        }
        // From here on, a missing sub-config is replaced by a default before its validate runs.
        // After a successful run, cacheLookup, clientAccessPolicy, crossDomain, the canary stub
        // and the three forwarding configs are all non-null.
        if (cacheLookup == null) {
            cacheLookup = new CacheLookupConfig();
        }
        cacheLookup.validate();
        if (clientAccessPolicy == null) {
            // Default response: status 200, text/xml with Access-Control-Allow-Origin set to *,
            // and a policy body that allows any domain. The header string ends with a blank line.
            clientAccessPolicy = new CacheResponseConfig();
            clientAccessPolicy.setStatus(200);
            clientAccessPolicy.setHeaders("Content-type: text/xml\r\nAccess-Control-Allow-Origin: *\r\n\r\n");
            clientAccessPolicy.setBody("<?xml version=\"1.0\" encoding=\"utf-8\"?><access-policy><cross-domain-access><policy><allow-from><domain uri=\"*\"/></allow-from><grant-to><resource path=\"/\" include-subpaths=\"true\" /></grant-to></policy></cross-domain-access></access-policy>");
        }
        if (clientAccessPolicy != null) {
            clientAccessPolicy.validate();
        }
        if (crossDomain == null) {
            // Default response with the same status and headers as clientAccessPolicy, and a body
            // that allows access and request headers from any domain.
            crossDomain = new CacheResponseConfig();
            crossDomain.setStatus(200);
            crossDomain.setHeaders("Content-type: text/xml\r\nAccess-Control-Allow-Origin: *\r\n\r\n");
            crossDomain.setBody("<?xml version=\"1.0\" ?><cross-domain-policy><allow-access-from domain=\"*\" /><allow-http-request-headers-from domain=\"*\" headers=\"*\" /></cross-domain-policy>");
        }
        if (crossDomain != null) {
            crossDomain.validate();
        }
        if (chromeDataCompressionProxyCanaryStub == null) {
            // Default stub with a case-insensitive sub-path pattern and a headers pattern that
            // starts with GET, answered with a response that has only status 404.
            chromeDataCompressionProxyCanaryStub = new RequestResponseConfig();
            chromeDataCompressionProxyCanaryStub.setSubPath("(?i)^http://check\\.googlezip\\.net/connect");
            chromeDataCompressionProxyCanaryStub.setHeaders("(?si)^GET.*");
            CacheResponseConfig canaryResponse = new CacheResponseConfig();
            canaryResponse.setStatus(404);
            chromeDataCompressionProxyCanaryStub.setResponse(canaryResponse);
        }
        chromeDataCompressionProxyCanaryStub.validate();
        if (dcpForwarding == null) {
            dcpForwarding = new DataCompressionProxyForwardingConfig();
        }
        dcpForwarding.validate();
        if (dcpForwardingAlternate == null) {
            dcpForwardingAlternate = new DataCompressionProxyForwardingAlternateConfig();
        }
        dcpForwardingAlternate.validate();
        if (wifiPrivacyForwardingConfig == null) {
            wifiPrivacyForwardingConfig = new WifiPrivacyOnlyProxyForwardingConfig();
        }
        wifiPrivacyForwardingConfig.validate();
        // Filled only when nothing was configured, so a configured map, even an empty one, is left
        // as it is.
        if (procReaderSystemProcesses == null) {
            procReaderSystemProcesses = new HashMap<>();
            procReaderSystemProcesses.put(1002, "BLUETOOTH");
            procReaderSystemProcesses.put(3001, "BLUETOOTH");
            procReaderSystemProcesses.put(3002, "BLUETOOTH");
            procReaderSystemProcesses.put(1006, "CAMERA");
            procReaderSystemProcesses.put(1012, "INSTALLER");
            procReaderSystemProcesses.put(1013, "MEDIASERVER");
        }
        if (permissionRequestDialogConfig != null) {
            for (PermissionRequestDialogConfig config : permissionRequestDialogConfig) {
                config.validate();
            }
        }
        // keep only the throttled content types that compile as patterns
        List<String> validContentTypes = new ArrayList<>();
        boolean hasInvalidContentType = false;
        // Invalid entries are dropped without an exception, and the array is replaced only when at
        // least one was dropped. Example: an array holding text/.* and (bad becomes an array
        // holding only text/.*.
        for (String contentType : throttledContentTypes) {
            try {
                Pattern.compile(contentType);
                validContentTypes.add(contentType);
            } catch (PatternSyntaxException ex) {
                hasInvalidContentType = true;
            }
        }
        if (hasInvalidContentType) {
            throttledContentTypes = validContentTypes.toArray(new String[0]);
        }
        blacklistConfig.validate();
        // Unlike the throttled content types, a bad IPv6 model pattern fails validation with
        // IllegalArgumentException that carries the syntax error as its cause. On success the
        // compiled array replaces the previous one.
        List<Pattern> modelPatterns = new ArrayList<>();
        for (String model : ipv6BlacklistModels) {
            try {
                modelPatterns.add(Pattern.compile(model));
            } catch (PatternSyntaxException ex) {
                throw new IllegalArgumentException("Invalid pattern: " + model, ex);
            }
        }
        ipv6BlacklistModelsPatterns = modelPatterns.toArray(new Pattern[0]);
        // Each whitelist entry validates itself. A null array skips its loop, and an empty one has
        // nothing to check.
        if (optimizeAppsWhitelist != null) {
            for (DataWhitelistAppConfig config : optimizeAppsWhitelist) {
                config.validate();
            }
        }
        if (optimizeDomainsWhitelist != null) {
            for (DataWhitelistDomainConfig config : optimizeDomainsWhitelist) {
                config.validate();
            }
        }
        if (whitelistUpdateNotificationConfig != null) {
            whitelistUpdateNotificationConfig.validate();
        }
        if (bandwidthManagement != null) {
            for (BandwidthManagementConfig config : bandwidthManagement.values()) {
                config.validate();
            }
        }
        // Defaulted when missing and then validated. simRestrictionConfig, just below, is only
        // validated when present and is never defaulted.
        if (blockedTrafficDetectionConfig == null) {
            blockedTrafficDetectionConfig = new BlockedTrafficDetectionConfig();
        }
        blockedTrafficDetectionConfig.validate();
        if (simRestrictionConfig != null) {
            simRestrictionConfig.validate();
        }
        byteBufferPoolConfig.validate();
        if (diagnosticsConfig == null) {
            diagnosticsConfig = new DiagnosticsConfig();
        }
        diagnosticsConfig.validate();
        udpBlockConfig.validate();
        // Cleared and refilled on every run, so repeated validate calls reflect the current map.
        // Duplicate port values under different keys collapse into one set entry.
        udpIgnorePortSet.clear();
        if (udpIgnorePorts != null) {
            udpIgnorePortSet.addAll(udpIgnorePorts.values());
        }
        if (ssidSettingsConfig != null) {
            ssidSettingsConfig.validate();
        }
        // keep the deprecated optimizationLevel and optimizeConfig in sync
        if (optimizeConfig != null && optimizeConfig.getLevel() != null || optimizationLevel != null) {
            if (optimizeConfig != null && optimizeConfig.getLevel() != null) {
                optimizationLevel = optimizeConfig.getLevel();
            } else {
                if (optimizeConfig == null) {
                    optimizeConfig = new OptimizeConfig();
                }
                optimizeConfig.setLevel(optimizationLevel);
            }
        } else {
            optimizationLevel = "9";
            optimizeConfig = new OptimizeConfig();
            optimizeConfig.setLevel("9");
        }
        // These validate calls dereference their fields without a null check, so those fields must
        // stay non-null through the setters for validate to finish.
        optimizeConfig.validate();
        mitmConfig.validate();
        mccMncBrandsConfig.validate();
        setupWizardConfig.validate();
        featureUI.validate();
        feature.validate();
        // Each captive-portal check compiles its body pattern here, which isMatch needs before it
        // can test a response body.
        if (captivePortalChecks != null) {
            for (CaptivePortalCheckConfig check : captivePortalChecks) {
                check.validate();
            }
        }
        if (vpn != null) {
            vpn.validate();
        }
        problemReportConfig.validate();
        // Accepts off, blacklist, whitelist and legacy in any letter case. The second check then
        // requires useHotspotHelper for off and legacy. Example: "Legacy" passes the first check
        // and fails the second unless useHotspotHelper is true.
        if (!autoSecureMode.equalsIgnoreCase("off") && !autoSecureMode.equalsIgnoreCase("blacklist")
                && !autoSecureMode.equalsIgnoreCase("whitelist") && !autoSecureMode.equalsIgnoreCase("legacy")) {
            throw new IllegalArgumentException("Invalid autoSecureMode: " + autoSecureMode);
        }
        if ((autoSecureMode.equalsIgnoreCase("off") || autoSecureMode.equalsIgnoreCase("legacy")) && !useHotspotHelper) {
            throw new IllegalArgumentException("Cannot use manual or legacy auto secure mode without HotspotHelper");
        }
        if (trial != null) {
            trial.validate();
        }
        if (toggleEnabledUIConfig != null) {
            toggleEnabledUIConfig.validate();
        }
        if (menuConfig != null) {
            menuConfig.validate();
        }
        if (wifiBonding != null) {
            wifiBonding.validate();
        }
        // statsEnabled is a string with three accepted values, true, false and prompt, in any
        // case. Anything else, including an empty string, is rejected.
        if (!statsEnabled.equalsIgnoreCase("true") && !statsEnabled.equalsIgnoreCase("false")
                && !statsEnabled.equalsIgnoreCase("prompt")) {
            throw new IllegalArgumentException("Invalid statsEnabled: " + statsEnabled);
        }
        if (packetTunnel != null) {
            packetTunnel.validate();
        }
        brandingConfig.validate();
        dataCollectionPromptConfig.validate();
        dns.validate();
        // When the DNS method is EXPLICIT, the explicit map's default entry becomes the reference
        // for the two safe-DNS defaults below. With any other method the reference stays null, so
        // any default that is not empty fails.
        DnsProtocolConfig explicitDnsConfig = null;
        if (DnsConfig.DnsMethods.EXPLICIT.matches(dns.getMethod())) {
            explicitDnsConfig = dns.getExplicit().get(dns.getDefaultEntry());
        }
        // A primary default that TextUtils2 reports as non-empty must be one of the reference
        // config's servers, or IllegalStateException is thrown. The secondary default follows the
        // same rule below. An empty default skips its check.
        if (TextUtils2.isNotEmpty(safeDnsPrimaryIpDefault) && (explicitDnsConfig == null || !explicitDnsConfig.hasServer(safeDnsPrimaryIpDefault))) {
            throw new IllegalStateException("safeDnsPrimaryIpDefault and dns config out of sync");
        }
        if (TextUtils2.isNotEmpty(safeDnsSecondaryIpDefault) && (explicitDnsConfig == null || !explicitDnsConfig.hasServer(safeDnsSecondaryIpDefault))) {
            throw new IllegalStateException("safeDnsSecondaryIpDefault and dns config out of sync");
        }
    }

    /**
     * Returns the first stubbed request whose isMatch accepts, in array order. It throws "Request
     * not stubbed" when nothing matches or no stubs are configured.
     */
    public RequestResponseConfig getStubbedRequestConfig(boolean isSecure, String url, String host, String path) throws WrappedException {
        if (stubbedRequests != null) {
            for (RequestResponseConfig config : stubbedRequests) {
                if (config.isMatch(isSecure, url, host, path)) {
                    return config;
                }
            }
        }
        throw new WrappedException("Request not stubbed");
    }

    public void setFirstTimeLaunchUrl(String v) {
        this.firstTimeLaunchUrl = v;
    }

    /**
     * Throws when no URL was set. An empty string passes and is returned.
     */
    public String getFirstTimeLaunchUrl() throws WrappedException {
        if (firstTimeLaunchUrl == null) {
            throw new WrappedException("No firstTimeLaunchUrl configured");
        }
        return firstTimeLaunchUrl;
    }

    public long getCachedResponseFilesAgeDifferenceThreshold() {
        return cachedResponseFilesAgeDifferenceThreshold;
    }

    public void setCachedResponseFilesAgeDifferenceThreshold(long v) {
        this.cachedResponseFilesAgeDifferenceThreshold = v;
    }

    public boolean isBrowserCheckResponseFilesAgeDifference() {
        return browserCheckResponseFilesAgeDifference;
    }

    public void setBrowserCheckResponseFilesAgeDifference(boolean v) {
        this.browserCheckResponseFilesAgeDifference = v;
    }

    public CacheLookupConfig getCacheLookup() {
        return cacheLookup;
    }

    public void setCacheLookup(CacheLookupConfig v) {
        this.cacheLookup = v;
    }

    public void setEnableInternalMoboUrls(boolean v) {
        this.enableInternalMoboUrls = v;
    }

    public boolean isEnableInternalMoboUrls() {
        return enableInternalMoboUrls;
    }

    public void setMaxCacheInfoLength(int v) {
        this.maxCacheInfoLength = v;
    }

    public int getMaxCacheInfoLength() {
        return maxCacheInfoLength;
    }

    /**
     * Throws when the boxed timeout is null and otherwise unboxes the value. The default is
     * 60,000.
     */
    public int getProcessWatcherRmiTimeout() throws WrappedException {
        if (processWatcherRmiTimeout == null) {
            throw new WrappedException("No RMI response timeout configured");
        }
        return processWatcherRmiTimeout;
    }

    public void setProcessWatcherRmiTimeout(int v) {
        processWatcherRmiTimeout = v;
    }

    /**
     * Throws only when the field is null. After a successful validate the field holds at least the
     * default policy, so the throw cannot happen then.
     */
    public CacheResponseConfig getClientAccessPolicy() throws WrappedException {
        if (clientAccessPolicy == null) {
            throw new WrappedException("No client access policy configured");
        }
        return clientAccessPolicy;
    }

    public void setClientAccessPolicy(CacheResponseConfig v) {
        this.clientAccessPolicy = v;
    }

    /**
     * Same rule as getClientAccessPolicy, applied to the cross-domain response.
     */
    public CacheResponseConfig getCrossDomain() throws WrappedException {
        if (crossDomain == null) {
            throw new WrappedException("No cross domain response configured");
        }
        return crossDomain;
    }

    public void setCrossDomain(CacheResponseConfig v) {
        this.crossDomain = v;
    }

    public int getDupMessageCheckWindowMinutes() {
        return dupMessageCheckWindowMinutes;
    }

    public void setDupMessageCheckWindowMinutes(int v) {
        this.dupMessageCheckWindowMinutes = v;
    }

    public int getDupMessageCount() {
        return dupMessageCount;
    }

    public void setDupMessageCount(int v) {
        this.dupMessageCount = v;
    }

    public boolean isAlwaysForceInternetConnectedState() {
        return alwaysForceInternetConnectedState;
    }

    public void setAlwaysForceInternetConnectedState(boolean v) {
        this.alwaysForceInternetConnectedState = v;
    }

    public int getStartupDelay() {
        return startupDelay;
    }

    public void setStartupDelay(int v) {
        this.startupDelay = v;
    }

    public long getDataUsageReportingInterval() {
        return dataUsageReportingInterval;
    }

    public void setDataUsageReportingInterval(long v) {
        this.dataUsageReportingInterval = v;
    }

    public int getDataUsageAggregationScheduledLocalTime() {
        return dataUsageAggregationScheduledLocalTime;
    }

    public void setDataUsageAggregationScheduledLocalTime(int v) {
        this.dataUsageAggregationScheduledLocalTime = v;
    }

    public int getDataUsageStatisticsCutoffDays() {
        return dataUsageStatisticsCutoffDays;
    }

    public void setDataUsageStatisticsCutoffDays(int v) {
        this.dataUsageStatisticsCutoffDays = v;
    }

    public int getDataUsageResourceTrackingTopSiteLimit() {
        return dataUsageResourceTrackingTopSiteLimit;
    }

    public void setDataUsageResourceTrackingTopSiteLimit(int v) {
        this.dataUsageResourceTrackingTopSiteLimit = v;
    }

    public boolean isDataUsageStatsEnabled() {
        return dataUsageStatsEnabled;
    }

    public void setDataUsageStatsEnabled(boolean v) {
        this.dataUsageStatsEnabled = v;
    }

    public int getDataUsageRepeatBytesThreshold() {
        return dataUsageRepeatBytesThreshold;
    }

    public void setDataUsageRepeatBytesThreshold(int v) {
        this.dataUsageRepeatBytesThreshold = v;
    }

    public int getDataUsageAnalysisCacheableRequestThreshold() {
        return dataUsageAnalysisCacheableRequestThreshold;
    }

    public void setDataUsageAnalysisCacheableRequestThreshold(int v) {
        this.dataUsageAnalysisCacheableRequestThreshold = v;
    }

    public int getDataUsagePostProcessingIntervalMinutes() {
        return dataUsagePostProcessingIntervalMinutes;
    }

    public void setDataUsagePostProcessingIntervalMinutes(int v) {
        this.dataUsagePostProcessingIntervalMinutes = v;
    }

    public boolean isRemoveChunkedTransferEncodingHeader() {
        return removeChunkedTransferEncodingHeader;
    }

    public void setRemoveChunkedTransferEncodingHeader(boolean v) {
        this.removeChunkedTransferEncodingHeader = v;
    }

    public boolean isDomainAccountMatchMode() {
        return domainAccountMatchMode;
    }

    public void setDomainAccountMatchMode(boolean v) {
        this.domainAccountMatchMode = v;
    }

    public boolean isPostMmcAccountStats() {
        return postMmcAccountStats;
    }

    public void setPostMmcAccountStats(boolean v) {
        this.postMmcAccountStats = v;
    }

    public int getMaxConnectionRetries() {
        return maxConnectionRetries;
    }

    public void setMaxConnectionRetries(int v) {
        this.maxConnectionRetries = v;
    }

    /**
     * Both captive-portal URL getters throw a WrappedException with no message when their field is
     * null. An empty string is returned as it is.
     */
    public String getCaptivePortalUrlStr() throws WrappedException {
        if (_captivePortalUrlStr == null) {
            throw new WrappedException();
        }
        return _captivePortalUrlStr;
    }

    public void setCaptivePortalUrlStr(String v) {
        _captivePortalUrlStr = v;
    }

    public String getCaptivePortalUrlStrSecure() throws WrappedException {
        if (_captivePortalUrlStrSecure == null) {
            throw new WrappedException();
        }
        return _captivePortalUrlStrSecure;
    }

    public void setCaptivePortalUrlStrSecure(String v) {
        _captivePortalUrlStrSecure = v;
    }

    public boolean isCaptivePortalTestSecure() {
        return captivePortalTestSecure;
    }

    public void setCaptivePortalTestSecure(boolean v) {
        this.captivePortalTestSecure = v;
    }

    public boolean isForceCaptivePortalOverWifi() {
        return forceCaptivePortalOverWifi;
    }

    public void setForceCaptivePortalOverWifi(boolean v) {
        this.forceCaptivePortalOverWifi = v;
    }

    public long getCaptivePortalAcquireWifiWaitTimeoutMillis() {
        return captivePortalAcquireWifiWaitTimeoutMillis;
    }

    public void setCaptivePortalAcquireWifiWaitTimeoutMillis(long v) {
        this.captivePortalAcquireWifiWaitTimeoutMillis = v;
    }

    public long getHeartbeatScreenOnInterval() {
        return heartbeatScreenOnInterval;
    }

    public void setHeartbeatScreenOnInterval(long v) {
        this.heartbeatScreenOnInterval = v;
    }

    public long getHeartbeatScreenOffInterval() {
        return heartbeatScreenOffInterval;
    }

    public void setHeartbeatScreenOffInterval(long v) {
        this.heartbeatScreenOffInterval = v;
    }

    public int getActiveDaysInterval() {
        return activeDaysInterval;
    }

    public void setActiveDaysInterval(int v) {
        this.activeDaysInterval = v;
    }

    @Deprecated
    public void setOptimizationLevel(String v) {
        this.optimizationLevel = v;
    }

    @Deprecated
    public String getOptimizationLevel() {
        return optimizationLevel;
    }

    public OptimizeConfig getOptimizeConfig() {
        return optimizeConfig;
    }

    public void setOptimizeConfig(OptimizeConfig v) {
        this.optimizeConfig = v;
    }

    public void setNetworksToSecureLevel(String v) {
        this.networksToSecureLevel = v;
    }

    public String getNetworksToSecureLevel() {
        return networksToSecureLevel;
    }

    public String getServerRegion() {
        return serverRegion;
    }

    public void setServerRegion(String v) {
        this.serverRegion = v;
    }

    public int getUnexpectedInitializationDisableThreshold() {
        return unexpectedInitializationDisableThreshold;
    }

    public void setUnexpectedInitializationDisableThreshold(int v) {
        this.unexpectedInitializationDisableThreshold = v;
    }

    public int getUnexpectedInitializationDisablePeriodMillis() {
        return unexpectedInitializationDisablePeriodMillis;
    }

    public void setUnexpectedInitializationDisablePeriodMillis(int v) {
        this.unexpectedInitializationDisablePeriodMillis = v;
    }

    public int getAutoReenableDelayMillis() {
        return autoReenableDelayMillis;
    }

    public void setAutoReenableDelayMillis(int v) {
        this.autoReenableDelayMillis = v;
    }

    public Map<String, String> getExcludedAppsVpn() {
        return excludedAppsVpn;
    }

    public void setExcludedAppsVpn(Map<String, String> v) {
        this.excludedAppsVpn = v;
    }

    public boolean isExcludeSelfVpn() {
        return excludeSelfVpn;
    }

    public void setExcludeSelfVpn(boolean v) {
        this.excludeSelfVpn = v;
    }

    public String getClearCacheConfirmationTitle() {
        return clearCacheConfirmationTitle;
    }

    public void setClearCacheConfirmationTitle(String v) {
        this.clearCacheConfirmationTitle = v;
    }

    public String getClearCacheConfirmationPrompt() {
        return clearCacheConfirmationPrompt;
    }

    public void setClearCacheConfirmationPrompt(String v) {
        this.clearCacheConfirmationPrompt = v;
    }

    public int getFreeSpaceReductionThresholdMB() {
        return freeSpaceReductionThresholdMB;
    }

    public void setFreeSpaceReductionThresholdMB(int v) {
        this.freeSpaceReductionThresholdMB = v;
    }

    public PermissionRequestDialogConfig[] getPermissionRequestDialogConfig() {
        return permissionRequestDialogConfig;
    }

    public void setPermissionRequestDialogConfig(PermissionRequestDialogConfig[] v) {
        this.permissionRequestDialogConfig = v;
    }

    /**
     * Returns the first dialog config whose permission equals the argument exactly, case included,
     * and null when none does or no array is set.
     */
    public PermissionRequestDialogConfig getPermissionRequestDialogConfig(String permission) {
        if (permissionRequestDialogConfig != null) {
            for (PermissionRequestDialogConfig config : permissionRequestDialogConfig) {
                if (config.getPermission().equals(permission)) {
                    return config;
                }
            }
        }
        return null;
    }

    public Boolean getMmcApprovePostDetailedStatsDefault() {
        return mmcApprovePostDetailedStatsDefault;
    }

    public void setMmcApprovePostDetailedStatsDefault(Boolean v) {
        this.mmcApprovePostDetailedStatsDefault = v;
    }

    public void setBandWidthInBitsMilliseconds(long v) {
        this.bandwidthInBitsMilliseconds = v;
    }

    public long getBandwidthInBitsMilliseconds() {
        return bandwidthInBitsMilliseconds;
    }

    public boolean isAllowTethering() {
        return allowTethering;
    }

    public void setAllowTethering(boolean v) {
        this.allowTethering = v;
    }

    public int[] getThrottledRates() {
        return throttledRates;
    }

    public void setThrottledRates(int[] v) {
        this.throttledRates = v;
    }

    @Deprecated
    public String[] getThrottledContentTypes() {
        return throttledContentTypes;
    }

    @Deprecated
    public void setThrottledContentTypes(String[] v) {
        this.throttledContentTypes = v;
    }

    public void setMinVideoSizeThreshold(long v) {
        this.minVideoSizeThreshold = v;
    }

    public long getMinVideoSizeThreshold() {
        return minVideoSizeThreshold;
    }

    public long getMinRestartTimeSpan() {
        return minRestartTimeSpan;
    }

    public void setMinRestartTimeSpan(long v) {
        this.minRestartTimeSpan = v;
    }

    public int getCacheUsageConsistencyCheckIntervalHours() {
        return cacheUsageConsistencyCheckIntervalHours;
    }

    public void setCacheUsageConsistencyCheckIntervalHours(int v) {
        this.cacheUsageConsistencyCheckIntervalHours = v;
    }

    /**
     * Long literals keep the arithmetic in long. The default of 24 hours gives 86,400,000 ms.
     */
    public long getCacheUsageConsistencyCheckIntervalMS() {
        return cacheUsageConsistencyCheckIntervalHours * 60L * 60L * 1000L;
    }

    public int getCacheUsageMaxLastAccessTimeAgeDays() {
        return cacheUsageMaxLastAccessTimeAgeDays;
    }

    public void setCacheUsageMaxLastAccessTimeAgeDays(int v) {
        this.cacheUsageMaxLastAccessTimeAgeDays = v;
    }

    /**
     * The default of 30 days gives 30*24*60*60 = 2,592,000 seconds.
     */
    public long getCacheUsageMaxLastAccessTimeAgeSeconds() {
        return cacheUsageMaxLastAccessTimeAgeDays * 24 * 60 * 60;
    }

    public boolean isAutoUpdate() {
        return autoUpdate;
    }

    public void setAutoUpdate(boolean v) {
        this.autoUpdate = v;
    }

    /**
     * An upgrade counts as configured when getUpgradeDownloadUrl succeeds. Otherwise its
     * WrappedException is caught and a non-empty jsonUrl decides. With the defaults,
     * upgradeDownloadUrl is null and jsonUrl is set, so the answer is true.
     */
    public boolean isUpgradeConfigured() {
        try {
            getUpgradeDownloadUrl();
            return true;
        } catch (WrappedException ex) {
            String jsonUrl = getJsonUrl();
            return jsonUrl != null && !jsonUrl.isEmpty();
        }
    }

    /**
     * Zero or less means status checks are disabled, which is reported as WrappedException.
     * getStatusCheckMillis passes the exception on.
     */
    public int getStatusCheckMinutes() throws WrappedException {
        if (statusCheckMinutes <= 0) {
            throw new WrappedException("Status checking is disabled");
        }
        return statusCheckMinutes;
    }

    public void setStatusCheckMinutes(int v) {
        this.statusCheckMinutes = v;
    }

    /**
     * The default of 60 minutes gives 3,600,000 ms.
     */
    public long getStatusCheckMillis() throws WrappedException {
        return getStatusCheckMinutes() * 60 * 1000;
    }

    public int getStatusCheckReportMinutes() {
        return statusCheckReportMinutes;
    }

    public void setStatusCheckReportMinutes(int v) {
        this.statusCheckReportMinutes = v;
    }

    /**
     * True once more than statusCheckReportMinutes have passed since lastReportTime. With the
     * default 1440 minutes, a report made 86,400,001 ms ago qualifies and one made exactly
     * 86,400,000 ms ago does not. A lastReportTime of 0 qualifies at once.
     */
    public boolean doReportStatusCheck(long lastReportTime) {
        return System.currentTimeMillis() - lastReportTime > statusCheckReportMinutes * 60 * 1000;
    }

    public BlacklistConfig getBlacklistConfig() {
        return blacklistConfig;
    }

    public void setBlacklistConfig(BlacklistConfig v) {
        this.blacklistConfig = v;
    }

    public int getBlockedDomainsCutoffDays() {
        return blockedDomainsCutoffDays;
    }

    public void setBlockedDomainsCutoffDays(int v) {
        this.blockedDomainsCutoffDays = v;
    }

    public long getVpnThreadWaitMS() {
        return vpnThreadWaitMS;
    }

    public void setVpnThreadWaitMS(long v) {
        this.vpnThreadWaitMS = v;
    }

    public Map<String, BandwidthManagementConfig> getBandwidthManagement() {
        return bandwidthManagement;
    }

    public void setBandwidthManagement(Map<String, BandwidthManagementConfig> v) {
        this.bandwidthManagement = v;
    }

    public ByteBufferPoolConfig getByteBufferPoolConfig() {
        return byteBufferPoolConfig;
    }

    public void setByteBufferPoolConfig(ByteBufferPoolConfig v) {
        this.byteBufferPoolConfig = v;
    }

    public VpnConfig getVpn() {
        return vpn;
    }

    public void setVpn(VpnConfig v) {
        this.vpn = v;
    }

    public boolean isEnableActivityDetection() {
        return enableActivityDetection;
    }

    public void setEnableActivityDetection(boolean v) {
        this.enableActivityDetection = v;
    }

    public boolean isForwardAllCellularTraffic() {
        return forwardAllCellularTraffic;
    }

    public void setForwardAllCellularTraffic(boolean v) {
        this.forwardAllCellularTraffic = v;
    }

    public boolean isVpnOperatingMode() {
        return vpnOperatingMode;
    }

    public void setVpnOperatingMode(boolean v) {
        this.vpnOperatingMode = v;
    }

    public String getPbk() {
        return pbk;
    }

    public void setPbk(String v) {
        this.pbk = v;
    }

    public String getPb1() {
        return pb1;
    }

    public void setPb1(String v) {
        this.pb1 = v;
    }

    public String getPb2() {
        return pb2;
    }

    public void setPb2(String v) {
        this.pb2 = v;
    }

    public String getPb3() {
        return pb3;
    }

    public void setPb3(String v) {
        this.pb3 = v;
    }

    public RestrictNetworkConfig getRestrictNetworkConfig() {
        return restrictNetworkConfig;
    }

    public void setRestrictNetworkConfig(RestrictNetworkConfig v) {
        this.restrictNetworkConfig = v;
    }

    public String getForegroundNotificationText() {
        return foregroundNotificationText;
    }

    public void setForegroundNotificationText(String v) {
        this.foregroundNotificationText = v;
    }

    public String[] getMccmncForSmf() {
        return mccmncForSmf;
    }

    public void setMccmncForSmf(String[] v) {
        this.mccmncForSmf = v;
    }

    public long getSmfSubscriptionInfoMaxAgeMillis() {
        return smfSubscriptionInfoMaxAgeMillis;
    }

    public void setSmfSubscriptionInfoMaxAgeMillis(long v) {
        this.smfSubscriptionInfoMaxAgeMillis = v;
    }

    /**
     * Valid while the timestamp plus the maximum age still lies in the future. With the default 15
     * days, a timestamp from 14 days ago is valid and one from 16 days ago is not. The boundary
     * instant itself already counts as expired.
     */
    public boolean isSmfSubscriptionInfoValid(long timestamp) {
        return timestamp + smfSubscriptionInfoMaxAgeMillis > System.currentTimeMillis();
    }

    public boolean isVpnResumePermissionPrompt() {
        return vpnResumePermissionPrompt;
    }

    public void setVpnResumePermissionPrompt(boolean v) {
        this.vpnResumePermissionPrompt = v;
    }

    public int getDnsTimeoutMs() {
        return dnsTimeoutMs;
    }

    public void setDnsTimeoutMs(int v) {
        this.dnsTimeoutMs = v;
    }

    public boolean isTrackWifiApLocation() {
        return trackWifiApLocation;
    }

    public void setTrackWifiApLocation(boolean v) {
        this.trackWifiApLocation = v;
    }

    public String getEnableGpsPrompt() {
        return enableGpsPrompt;
    }

    public void setEnableGpsPrompt(String v) {
        this.enableGpsPrompt = v;
    }

    public long getLocationRequestTimeoutMS() {
        return locationRequestTimeoutMS;
    }

    public void setLocationRequestTimeoutMS(long v) {
        this.locationRequestTimeoutMS = v;
    }

    public int getLocationRequestMaxUpdates() {
        return locationRequestMaxUpdates;
    }

    public void setLocationRequestMaxUpdates(int v) {
        this.locationRequestMaxUpdates = v;
    }

    public NotificationsConfig getNotifications() {
        return notifications;
    }

    public void setNotifications(NotificationsConfig v) {
        this.notifications = v;
    }

    public SetupWizardConfig getSetupWizardConfig() {
        return setupWizardConfig;
    }

    public void setSetupWizardConfig(SetupWizardConfig v) {
        this.setupWizardConfig = v;
    }

    public ActivationEmailConfig getActivationEmailConfig() {
        return activationEmailConfig;
    }

    public void setActivationEmailConfig(ActivationEmailConfig v) {
        this.activationEmailConfig = v;
    }

    public ExternalLinks getExternalLinks() {
        return externalLinks;
    }

    public void setExternalLinks(ExternalLinks v) {
        this.externalLinks = v;
    }

    public boolean isCollectionMode() {
        return collectionMode;
    }

    public void setCollectionMode(boolean v) {
        this.collectionMode = v;
    }

    public OpenWifiDetectionConfig getOpenWifiDetectionConfig() {
        return openWifiDetectionConfig;
    }

    public void setOpenWifiDetectionConfig(OpenWifiDetectionConfig v) {
        this.openWifiDetectionConfig = v;
    }

    public boolean isPrDumpAppStats() {
        return prDumpAppStats;
    }

    public void setPrDumpAppStats(boolean v) {
        this.prDumpAppStats = v;
    }

    public boolean isPrDumpSysStats() {
        return prDumpSysStats;
    }

    public void setPrDumpSysStats(boolean v) {
        this.prDumpSysStats = v;
    }

    public boolean isPromptUsageAccess() {
        return promptUsageAccess;
    }

    public void setPromptUsageAccess(boolean v) {
        this.promptUsageAccess = v;
    }

    public DataUsagePermissionPromptConfig getUsagePermissionPromptConfig() {
        return usagePermissionPromptConfig;
    }

    public void setUsagePermissionPromptConfig(DataUsagePermissionPromptConfig v) {
        this.usagePermissionPromptConfig = v;
    }

    public CaptivePortalCheckConfig[] getCaptivePortalChecks() {
        return captivePortalChecks;
    }

    public void setCaptivePortalChecks(CaptivePortalCheckConfig[] v) {
        this.captivePortalChecks = v;
    }

    public FeatureUIConfig getFeatureUI() {
        return featureUI;
    }

    public void setFeatureUI(FeatureUIConfig v) {
        this.featureUI = v;
    }

    /**
     * Feature visibility is delegated to featureUI. A null featureUI gives false, which the isHide
     * methods turn into hidden.
     */
    private boolean isFeatureDisplayed(Feature displayedFeature) {
        return featureUI != null && featureUI.isFeatureDisplayed(displayedFeature);
    }

    public FeatureConfig getFeature() {
        return feature;
    }

    public void setFeature(FeatureConfig v) {
        this.feature = v;
    }

    public boolean isSafeDnsEnabled() {
        return safeDnsEnabled;
    }

    public void setSafeDnsEnabled(boolean v) {
        this.safeDnsEnabled = v;
    }

    public String getSafeDnsLevel() {
        return safeDnsLevel;
    }

    public void setSafeDnsLevel(String v) {
        this.safeDnsLevel = v;
    }

    public String getSafeDnsPrimaryIpDefault() {
        return safeDnsPrimaryIpDefault;
    }

    public void setSafeDnsPrimaryIpDefault(String v) {
        this.safeDnsPrimaryIpDefault = v;
    }

    public String getSafeDnsSecondaryIpDefault() {
        return safeDnsSecondaryIpDefault;
    }

    public void setSafeDnsSecondaryIpDefault(String v) {
        this.safeDnsSecondaryIpDefault = v;
    }

    public boolean isUseAkamaiWebApi() {
        return useAkamaiWebApi;
    }

    public void setUseAkamaiWebApi(boolean v) {
        this.useAkamaiWebApi = v;
    }

    public AkamaiWebApiConfig getAkamaiWebApi() {
        return akamaiWebApi;
    }

    public void setAkamaiWebApi(AkamaiWebApiConfig v) {
        this.akamaiWebApi = v;
    }

    public long getMinProviderQueryInterval() {
        return minProviderQueryInterval;
    }

    public void setMinProviderQueryInterval(long v) {
        this.minProviderQueryInterval = v;
    }

    public void setUseHotspotHelper(boolean v) {
        this.useHotspotHelper = v;
    }

    public boolean isUseHotspotHelper() {
        return useHotspotHelper;
    }

    public String getAutoSecureMode() {
        return autoSecureMode;
    }

    public void setAutoSecureMode(String v) {
        this.autoSecureMode = v;
    }

    public String[] getExcludedHosts() {
        return excludedHosts;
    }

    public void setExcludedHosts(String[] v) {
        this.excludedHosts = v;
    }

    public BillingConfig getBillingConfig() {
        return billingConfig;
    }

    public void setBillingConfig(BillingConfig v) {
        this.billingConfig = v;
    }

    public AccountInfoConfig getAccountInfoConfig() {
        return accountInfoConfig;
    }

    public void setAccountInfoConfig(AccountInfoConfig v) {
        this.accountInfoConfig = v;
    }

    public ProblemReportConfig getProblemReportConfig() {
        return problemReportConfig;
    }

    public void setProblemReportConfig(ProblemReportConfig v) {
        this.problemReportConfig = v;
    }

    public TrialConfig getTrial() {
        return trial;
    }

    public void setTrial(TrialConfig v) {
        this.trial = v;
    }

    public MenuConfig getMenuConfig() {
        return menuConfig;
    }

    public void setMenuConfig(MenuConfig v) {
        this.menuConfig = v;
    }

    public ToggleEnabledUIConfig getToggleEnabledUIConfig() {
        return toggleEnabledUIConfig;
    }

    public void setToggleEnabledUIConfig(ToggleEnabledUIConfig v) {
        this.toggleEnabledUIConfig = v;
    }

    public String getStatsEnabled() {
        return statsEnabled;
    }

    public void setStatsEnabled(String v) {
        this.statsEnabled = v;
    }

    public int getConnPollerAlarmInterval() {
        return connPollerAlarmInterval;
    }

    public void setConnPollerAlarmInterval(int v) {
        this.connPollerAlarmInterval = v;
    }

    public BrandingConfig getBrandingConfig() {
        return brandingConfig;
    }

    public void setBrandingConfig(BrandingConfig v) {
        this.brandingConfig = v;
    }

    public DnsConfig getDns() {
        return dns;
    }

    public void setDns(DnsConfig v) {
        this.dns = v;
    }

    public DataCollectionPromptConfig getDataCollectionPromptConfig() {
        return dataCollectionPromptConfig;
    }

    public void setDataCollectionPromptConfig(DataCollectionPromptConfig v) {
        this.dataCollectionPromptConfig = v;
    }

    /**
     * StringUtils.trim strips surrounding whitespace and returns null for null, so a null address
     * is stored as null.
     */
    public void setManagementConsoleAddress(String address) {
        managementConsoleAddress = StringUtils.trim(address);
    }

    public String getManagementConsoleAddress() {
        return managementConsoleAddress;
    }

    public void setManagementConsolePort(int v) {
        this.managementConsolePort = v;
    }

    public int getManagementConsolePort() {
        return managementConsolePort;
    }

    public void setManagementConsoleSSLPort(int v) {
        this.managementConsoleSSLPort = v;
    }

    public int getManagementConsoleSSLPort() {
        return managementConsoleSSLPort;
    }

    /**
     * Trimmed the same way as the address, so validate sees "  " as empty and rejects it.
     */
    public void setManagementConsoleOwnerGuid(String guid) {
        managementConsoleOwnerGuid = StringUtils.trim(guid);
    }

    public String getManagementConsoleOwnerGuid() {
        return managementConsoleOwnerGuid;
    }

    public boolean isCallMmcOverWiFiOnly() {
        return callMmcOverWiFiOnly;
    }

    public void setCallMmcOverWiFiOnly(boolean v) {
        this.callMmcOverWiFiOnly = v;
    }

    public boolean isCallMmcWhenRoaming() {
        return callMmcWhenRoaming;
    }

    public void setCallMmcWhenRoaming(boolean v) {
        this.callMmcWhenRoaming = v;
    }

    public boolean isPostStatsToMmcOverWifiOnly() {
        return postStatsToMmcOverWifiOnly;
    }

    public void setPostStatsToMmcOverWifiOnly(boolean v) {
        this.postStatsToMmcOverWifiOnly = v;
    }

    public boolean isPostPhoneNumberToMmc() {
        return postPhoneNumberToMmc;
    }

    public void setPostPhoneNumberToMmc(boolean v) {
        this.postPhoneNumberToMmc = v;
    }

    public boolean isPostSystemInfoToMmc() {
        return postSystemInfoToMmc;
    }

    public void setPostSystemInfoToMmc(boolean v) {
        this.postSystemInfoToMmc = v;
    }

    public boolean isPostIpAddressToMmc() {
        return postIpAddressToMmc;
    }

    public void setPostIpAddressToMmc(boolean v) {
        this.postIpAddressToMmc = v;
    }

    public boolean isPostWifiSessionsToMmc() {
        return postWifiSessionsToMmc;
    }

    public void setPostWifiSessionsToMmc(boolean v) {
        this.postWifiSessionsToMmc = v;
    }

    public boolean isTrackWifiAps() {
        return trackWifiAps;
    }

    public void setTrackWifiAps(boolean v) {
        this.trackWifiAps = v;
    }

    public int getMaxEventLogQueueSize() {
        return maxEventLogQueueSize;
    }

    public void setMaxEventLogQueueSize(int v) {
        this.maxEventLogQueueSize = v;
    }

    public boolean isPostUsageStatsDefault() {
        return postUsageStatsDefault;
    }

    public void setPostUsageStatsDefault(boolean v) {
        this.postUsageStatsDefault = v;
    }

    public void setManagementConsoleRequestInterval(long v) {
        this.managementConsoleRequestInterval = v;
    }

    public long getManagementConsoleRequestInterval() {
        return managementConsoleRequestInterval;
    }

    public void setManagementConsoleRequestTimeout(int v) {
        this.managementConsoleRequestTimeout = v;
    }

    public int getManagementConsoleRequestTimeout() {
        return managementConsoleRequestTimeout;
    }

    /**
     * Notification texts and the SSIDs to stay silent for. The captive-login and protected
     * templates contain a ${ssid} placeholder. The SSID array is the configured form, and the set
     * is a lookup copy built from it.
     */
    public static class NotificationsConfig {
        /**
         * Derived from doNotNotifySsids by the setter or lazily by isNotifySsid, and set to null
         * when the array is null or empty.
         */
        private Set<String> doNotNotifySsidSet;
        private String[] doNotNotifySsids;
        private String captiveLoginTemplateText = "Tap here to login to ${ssid}";
        private String protectedTemplateText = "${ssid} is now protected";
        private String addSecurityTemplateText = null;
        private int addSecurityInsecureNetworkProceedWithoutTimes = 3;
        private int addSecuritySecureNetworkProceedWithoutTimes = 3;

        public String getCaptiveLoginTemplateText() {
            return captiveLoginTemplateText;
        }

        public void setCaptiveLoginTemplateText(String v) {
            this.captiveLoginTemplateText = v;
        }

        public String getProtectedTemplateText() {
            return protectedTemplateText;
        }

        public void setProtectedTemplateText(String v) {
            this.protectedTemplateText = v;
        }

        public String getAddSecurityTemplateText() {
            return addSecurityTemplateText;
        }

        public void setAddSecurityTemplateText(String v) {
            this.addSecurityTemplateText = v;
        }

        public int getAddSecurityInsecureNetworkProceedWithoutTimes() {
            return addSecurityInsecureNetworkProceedWithoutTimes;
        }

        public void setAddSecurityInsecureNetworkProceedWithoutTimes(int v) {
            this.addSecurityInsecureNetworkProceedWithoutTimes = v;
        }

        public int getAddSecuritySecureNetworkProceedWithoutTimes() {
            return addSecuritySecureNetworkProceedWithoutTimes;
        }

        public void setAddSecuritySecureNetworkProceedWithoutTimes(int v) {
            this.addSecuritySecureNetworkProceedWithoutTimes = v;
        }

        public String[] getDoNotNotifySsids() {
            return doNotNotifySsids;
        }

        /**
         * Synchronized together with isNotifySsid so the array and the set change as one step.
         * Entries are added to any existing set rather than replacing it, and a null array throws
         * from Arrays.asList.
         */
        public synchronized void setDoNotNotifySsids(String[] doNotNotifySsids) {
            this.doNotNotifySsids = doNotNotifySsids;
            if (doNotNotifySsidSet == null) {
                doNotNotifySsidSet = new HashSet<>();
            }
            doNotNotifySsidSet.addAll(Arrays.asList(doNotNotifySsids));
        }

        /**
         * A null or empty array drops the set, so every SSID gets notified. Otherwise the set is
         * built on first use, and an SSID is notified only when it is absent from the set.
         * Example: with the array holding Home, "Home" gives false and "Cafe" gives true. The
         * comparison is case-sensitive.
         */
        public synchronized boolean isNotifySsid(String ssid) {
            if (doNotNotifySsids != null && doNotNotifySsids.length != 0) {
                if (doNotNotifySsidSet == null) {
                    doNotNotifySsidSet = new HashSet<>();
                    doNotNotifySsidSet.addAll(Arrays.asList(doNotNotifySsids));
                }
            } else {
                doNotNotifySsidSet = null;
            }
            return doNotNotifySsidSet == null || !doNotNotifySsidSet.contains(ssid);
        }
    }

    /**
     * A plain holder of app and host allow and deny lists plus Wi-Fi and cellular flags. Nothing
     * in this class reads or checks them.
     */
    public static class RestrictNetworkConfig {
        private String[] appBlacklist;
        private String[] appWhitelist;
        private String[] hostBlacklistRegex;
        private String[] hostWhitelistRegex;
        private boolean isWifi = false;
        private boolean isCellular = false;

        public String[] getAppWhitelist() {
            return appWhitelist;
        }

        public void setAppWhitelist(String[] v) {
            this.appWhitelist = v;
        }

        public String[] getHostWhitelistRegex() {
            return hostWhitelistRegex;
        }

        public void setHostWhitelistRegex(String[] v) {
            this.hostWhitelistRegex = v;
        }

        public boolean isWifi() {
            return isWifi;
        }

        public void setWifi(boolean v) {
            this.isWifi = v;
        }

        public boolean isCellular() {
            return isCellular;
        }

        public void setCellular(boolean v) {
            this.isCellular = v;
        }

        public String[] getAppBlacklist() {
            return appBlacklist;
        }

        public void setAppBlacklist(String[] v) {
            this.appBlacklist = v;
        }

        public String[] getHostBlacklistRegex() {
            return hostBlacklistRegex;
        }

        public void setHostBlacklistRegex(String[] v) {
            this.hostBlacklistRegex = v;
        }
    }

    /**
     * Describes one captive-portal probe: a URL, request headers and timeouts, and the expected
     * status and body pattern that isMatch compares a response against. stopOnMatch is only stored
     * and returned here.
     */
    public static class CaptivePortalCheckConfig implements MoboConfigBase {
        /**
         * Compiled from body by setBody or validate. The constructors do not compile it, so a
         * check built by a constructor needs validate before isMatch can test a non-empty body.
         */
        private Pattern bodyPattern;
        private boolean stopOnMatch = false;
        private int requestTimeout = 10000;
        private int connectTimeout = 5000;
        private String url;
        private Integer status;
        private Map<String, String> requestHeaders;
        private String body;

        public CaptivePortalCheckConfig() {
        }

        /**
         * Leaves stopOnMatch false and bodyPattern unset. The five-argument constructor delegates
         * here and then sets stopOnMatch.
         */
        public CaptivePortalCheckConfig(String url, Map<String, String> requestHeaders, Integer status, String body) {
            this.url = url;
            this.status = status;
            this.requestHeaders = requestHeaders;
            this.body = body;
        }

        public CaptivePortalCheckConfig(boolean stopOnMatch, String url, Map<String, String> requestHeaders, Integer status,
                String body) {
            this(url, requestHeaders, status, body);
            this.stopOnMatch = stopOnMatch;
        }

        /**
         * A check with neither a status nor a body never matches. A status that is set must equal
         * the response status. After that, a missing body rule or an empty response body counts as
         * a match, and otherwise the whole body string must match the compiled pattern. Example
         * with status 200: a 302 gives false, a 200 with an empty body gives true, and a 200 whose
         * body differs from the pattern gives false.
         */
        public boolean isMatch(HttpResponse response) {
            if (status == null && body == null) {
                return false;
            }
            if (status != null && status.intValue() != response.statusLine.statusCode) {
                return false;
            }
            return body == null || response.getBody().length <= 0 || bodyPattern.matcher(response.getBodyAsString()).matches();
        }

        public boolean isStopOnMatch() {
            return stopOnMatch;
        }

        public void setStopOnMatch(boolean v) {
            this.stopOnMatch = v;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String v) {
            this.url = v;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int v) {
            status = v;
        }

        public String getBody() {
            return body;
        }

        /**
         * Stores the body and recompiles the pattern at once. A null body clears the pattern, and
         * a bad regex throws PatternSyntaxException.
         */
        public void setBody(String body) throws PatternSyntaxException {
            this.body = body;
            setBodyPattern();
        }

        private void setBodyPattern() {
            if (body == null) {
                bodyPattern = null;
                return;
            }
            bodyPattern = Pattern.compile(body);
        }

        public int getRequestTimeout() {
            return requestTimeout;
        }

        public void setRequestTimeout(int v) {
            this.requestTimeout = v;
        }

        public int getConnectTimeout() {
            return connectTimeout;
        }

        public void setConnectTimeout(int v) {
            this.connectTimeout = v;
        }

        /**
         * Compiles the body pattern. Then, when J2ObjcEnvironment reports a J2ObjC runtime, it
         * rejects any URL that begins with https. The default check's http URL passes on every
         * platform.
         */
        @Override
        public void validate() throws IllegalArgumentException {
            setBodyPattern();
            if (J2ObjcEnvironment.isJ2objc() && url.startsWith("https")) {
                throw new IllegalArgumentException("Invalid CP check URL: " + url);
            }
        }

        public Map<String, String> getRequestHeaders() {
            return requestHeaders;
        }

        public void setRequestHeaders(Map<String, String> v) {
            this.requestHeaders = v;
        }
    }

    /**
     * Tunnel settings: an MTU floor, a DNS reader recreate limit with a platform default, device
     * patterns that need a resume delay, timing values and deferred packet handling. validate
     * enforces the floor, resolves the limit and compiles the device patterns.
     */
    public static class VpnConfig implements MoboConfigBase {
        /**
         * Equal to the default mtu, so validate and setMtu accept only 1500 or more: 1400 fails
         * and 9000 passes.
         */
        public static final int VPN_MTU_MIN = 1500;
        /**
         * Boxed so that null means not set. getMaxDnsReaderRecreates and validate both replace
         * null with the platform default.
         */
        private Integer maxDnsReaderRecreates;
        /**
         * Compiled from resumeDelayModels by the setter or by validate. shouldUseResumeDelay
         * returns false while it is null.
         */
        private Pattern[] resumeDelayModelsPatterns;
        private String sessionName = null;
        private String proxyTestUrl = "http://www.gstatic.com/generate_204";
        private boolean udpUseExplicitLocalAddress = false;
        private boolean promptVpnPermissionOnResume = false;
        private boolean allowIpV6 = true;
        private long vpnTestDelayMS = 2000;
        private long resumeAfterExitDelayMS = 5000;
        private long bondingPauseNetworkIdleMS = 2000;
        private long bondingPauseReevaluateWaitMS = 2000;
        private long bondingPauseMaxWaitMS = 90000;
        /**
         * Regex sources matched against the whole model string. Each trailing dot stands for any
         * single character.
         */
        private String[] resumeDelayModels = new String[] {"(?i)sm-g960.", "(?i)sm-g965."};
        private int mtu = 1500;
        private boolean alwaysAddDns = false;
        private DeferredPacketConfig deferredPacketConfig = new DeferredPacketConfig();

        public String getSessionName() {
            return sessionName;
        }

        public void setSessionName(String v) {
            this.sessionName = v;
        }

        public String getProxyTestUrl() {
            return proxyTestUrl;
        }

        public void setProxyTestUrl(String v) {
            this.proxyTestUrl = v;
        }

        public boolean isUdpUseExplicitLocalAddress() {
            return udpUseExplicitLocalAddress;
        }

        public void setUdpUseExplicitLocalAddress(boolean v) {
            this.udpUseExplicitLocalAddress = v;
        }

        public boolean allowIpV6() {
            return allowIpV6;
        }

        public void setAllowIpV6(Boolean v) {
            allowIpV6 = v;
        }

        public long getResumeAfterExitDelayMS() {
            return resumeAfterExitDelayMS;
        }

        public void setResumeAfterExitDelayMS(long v) {
            this.resumeAfterExitDelayMS = v;
        }

        public DeferredPacketConfig getDeferredPacketConfig() {
            return deferredPacketConfig;
        }

        public void setDeferredPacketConfig(DeferredPacketConfig v) {
            this.deferredPacketConfig = v;
        }

        public boolean shouldPromptVpnPermissionOnResume() {
            return promptVpnPermissionOnResume;
        }

        public void setPromptVpnPermissionOnResume(boolean v) {
            this.promptVpnPermissionOnResume = v;
        }

        public String[] getResumeDelayModels() {
            return resumeDelayModels;
        }

        /**
         * Recompiles at once, after the source array has been replaced, so a bad pattern throws
         * IllegalArgumentException from makeResumeDelayModelsPatterns. A null array compiles to an
         * empty pattern array, and shouldUseResumeDelay then returns false.
         */
        public void setResumeDelayModels(String[] resumeDelayModels) {
            this.resumeDelayModels = resumeDelayModels;
            makeResumeDelayModelsPatterns();
        }

        /**
         * True when any compiled pattern matches the whole model string, and false before any
         * compile or when nothing matches.
         */
        public boolean shouldUseResumeDelay(String model) {
            if (resumeDelayModelsPatterns != null) {
                for (Pattern pattern : resumeDelayModelsPatterns) {
                    if (pattern.matcher(model).matches()) {
                        return true;
                    }
                }
            }
            return false;
        }

        public long getVpnTestDelayMS() {
            return vpnTestDelayMS;
        }

        public void setVpnTestDelayMS(long v) {
            this.vpnTestDelayMS = v;
        }

        public boolean isAlwaysAddDns() {
            return alwaysAddDns;
        }

        public void setAlwaysAddDns(boolean v) {
            this.alwaysAddDns = v;
        }

        /**
         * Builds a fresh array each time. A pattern that fails to compile aborts the whole
         * rebuild, and the previous array is then kept.
         */
        private void makeResumeDelayModelsPatterns() {
            List<Pattern> patterns = new ArrayList<>();
            if (resumeDelayModels != null) {
                for (String model : resumeDelayModels) {
                    try {
                        patterns.add(Pattern.compile(model));
                    } catch (PatternSyntaxException ex) {
                        throw new IllegalArgumentException("Invalid pattern " + model, ex);
                    }
                }
            }
            resumeDelayModelsPatterns = patterns.toArray(new Pattern[0]);
        }

        /**
         * Replaces a null limit with the platform default on first read and stores it, so later
         * reads return the same number even without validate.
         */
        public int getMaxDnsReaderRecreates() {
            if (maxDnsReaderRecreates == null) {
                maxDnsReaderRecreates = getDefaultMaxReaderRecreates();
            }
            return maxDnsReaderRecreates;
        }

        public void setMaxDnsReaderRecreates(int v) {
            maxDnsReaderRecreates = v;
        }

        public long getBondingPauseNetworkIdleMS() {
            return bondingPauseNetworkIdleMS;
        }

        public void setBondingPauseNetworkIdleMS(long v) {
            this.bondingPauseNetworkIdleMS = v;
        }

        public long getBondingPauseReevaluateWaitMS() {
            return bondingPauseReevaluateWaitMS;
        }

        public void setBondingPauseReevaluateWaitMS(long v) {
            this.bondingPauseReevaluateWaitMS = v;
        }

        public long getBondingPauseMaxWaitMS() {
            return bondingPauseMaxWaitMS;
        }

        public void setBondingPauseMaxWaitMS(long v) {
            this.bondingPauseMaxWaitMS = v;
        }

        /**
         * Rejects an MTU below the floor, resolves the DNS reader limit, and compiles the resume
         * patterns only when the source array has entries. An empty or null array leaves the
         * existing compiled patterns untouched.
         */
        @Override
        public void validate() throws IllegalArgumentException {
            if (mtu < VPN_MTU_MIN) {
                throw new IllegalArgumentException("Invalid MTU: " + mtu);
            }
            if (maxDnsReaderRecreates == null) {
                maxDnsReaderRecreates = getDefaultMaxReaderRecreates();
            }
            if (resumeDelayModels != null && resumeDelayModels.length > 0) {
                makeResumeDelayModelsPatterns();
            }
        }

        /**
         * Package-private platform default: 3 under a J2ObjC runtime, 6 otherwise.
         */
        int getDefaultMaxReaderRecreates() {
            if (J2ObjcEnvironment.isJ2objc()) {
                return 3;
            }
            return 6;
        }

        public int getMtu() {
            return mtu;
        }

        public void setMtu(int mtu) {
            if (mtu < VPN_MTU_MIN) {
                throw new IllegalArgumentException("Invalid MTU: " + mtu);
            }
            this.mtu = mtu;
        }

        /**
         * Packet deferral settings with a concurrency limit and a delay of 2000 ms by default.
         */
        public static class DeferredPacketConfig {
            private int concurrentHandlerLimit = 0;
            private long deferralDelayMS = 2000;

            /**
             * Deferral is on only when concurrentHandlerLimit is positive. The default of 0, and
             * any negative value, turn it off.
             */
            public boolean isDeferPackets() {
                return concurrentHandlerLimit > 0;
            }

            public int getConcurrentHandlerLimit() {
                return concurrentHandlerLimit;
            }

            public void setConcurrentHandlerLimit(int v) {
                this.concurrentHandlerLimit = v;
            }

            public long getDeferralDelayMS() {
                return deferralDelayMS;
            }

            public void setDeferralDelayMS(long v) {
                this.deferralDelayMS = v;
            }
        }
    }

    /**
     * Decides which UDP ports are blocked, optionally limited to included apps or exempting
     * excluded apps. Its lookup sets exist only after validate, so isBlocked reports nothing
     * blocked before then.
     */
    public static class UdpBlockConfig implements MoboConfigBase {
        private Map<String, String> appsExcluded;
        private Set<String> appsExcludedSet;
        private Map<String, String> appsIncluded;
        private Set<String> appsIncludedSet;
        private Set<Integer> blockedPortSet;
        /**
         * Blocks ports 80 and 443 by default. Keys are labels, and only the values go into
         * blockedPortSet during validate.
         */
        private Map<String, Integer> blockedPorts = new HashMap<String, Integer>() {{
            put("80", 80);
            put("443", 443);
        }};

        /**
         * Rebuilds the port set from the map values, leaving the old set in place when the map is
         * null. Included and excluded app maps cannot both be present. Each map that is present
         * has its values copied into the matching lookup set.
         */
        @Override
        public void validate() throws IllegalArgumentException {
            if (blockedPorts != null) {
                blockedPortSet = new HashSet<>();
                blockedPortSet.addAll(blockedPorts.values());
            }
            if (appsIncluded != null && appsExcluded != null) {
                throw new IllegalArgumentException("Specify either included or excluded apps, not both: included="
                        + appsIncluded + " excluded=" + appsExcluded);
            }
            if (appsIncluded != null) {
                appsIncludedSet = new HashSet<>(appsIncluded.values());
            }
            if (appsExcluded != null) {
                appsExcludedSet = new HashSet<>(appsExcluded.values());
            }
        }

        /**
         * Checks with an empty app name. When an included-app set exists and does not contain "",
         * the port is reported as not blocked.
         */
        public boolean isBlocked(int port) {
            return isBlocked("", port);
        }

        /**
         * The included set, when present, must contain the app, and the excluded set, when
         * present, must not; only then does the port set decide. Example with 443 blocked:
         * included set holding com.a gives true for com.a and false for com.b; excluded set
         * holding com.a gives false for com.a and true for com.b.
         */
        public boolean isBlocked(String app, int port) {
            if (getAppsIncludedSet() != null && !getAppsIncludedSet().contains(app)) {
                return false;
            }
            if (getAppsExcludedSet() != null && getAppsExcludedSet().contains(app)) {
                return false;
            }
            return blockedPortSet != null && blockedPortSet.contains(port);
        }

        public Map<String, Integer> getBlockedPorts() {
            return blockedPorts;
        }

        public void setBlockedPorts(Map<String, Integer> v) {
            this.blockedPorts = v;
        }

        public Map<String, String> getAppsIncluded() {
            return appsIncluded;
        }

        public void setAppsIncluded(Map<String, String> v) {
            this.appsIncluded = v;
        }

        public Map<String, String> getAppsExcluded() {
            return appsExcluded;
        }

        public void setAppsExcluded(Map<String, String> v) {
            this.appsExcluded = v;
        }

        /**
         * Package-private. Under J2ObjC both app sets read as null, so app filtering is skipped
         * and only the port decides.
         */
        Set<String> getAppsIncludedSet() {
            if (J2ObjcEnvironment.isJ2objc()) {
                return null;
            }
            return appsIncludedSet;
        }

        Set<String> getAppsExcludedSet() {
            if (J2ObjcEnvironment.isJ2objc()) {
                return null;
            }
            return appsExcludedSet;
        }
    }

    /**
     * Database file names, port, user and password, with defaults. validate only insists on a
     * non-null dbFileName.
     */
    public static class DbConfig implements MoboConfigBase {
        private static final long serialVersionUID = 7885743531645489398L;
        private String dbFileNameOld = "vendor.odb";
        private String dbFileName = "vendor_db.odb";
        private int dbPort = 3408;
        private String dbUser = "Vendor";
        /**
         * Null by default, so getDbPw returns null until a setter runs.
         */
        private String dbPw = null;
        private String[] debugEnable = null;
        private boolean isRestartOnError = true;

        public String getDbFileName() {
            return dbFileName;
        }

        public void setDbFileName(String v) {
            this.dbFileName = v;
        }

        public int getDbPort() {
            return dbPort;
        }

        public void setDbPort(int v) {
            this.dbPort = v;
        }

        public String getDbUser() {
            return dbUser;
        }

        public void setDbUser(String v) {
            this.dbUser = v;
        }

        public String getDbPw() {
            return dbPw;
        }

        public void setDbPw(String v) {
            this.dbPw = v;
        }

        public String[] getDebugEnable() {
            return debugEnable;
        }

        public void setDebugEnable(String[] v) {
            this.debugEnable = v;
        }

        public void setRestartOnError(boolean v) {
            this.isRestartOnError = v;
        }

        public boolean isRestartOnError() {
            return isRestartOnError;
        }

        /**
         * Only dbFileName is required. dbPw, debugEnable and dbFileNameOld may be null and are not
         * checked.
         */
        @Override
        public void validate() throws IllegalArgumentException {
            if (dbFileName == null) {
                throw new IllegalArgumentException("Form selector not specified");
            }
        }

        public String getDbFileNameOld() {
            return dbFileNameOld;
        }

        public void setDbFileNameOld(String v) {
            this.dbFileNameOld = v;
        }
    }
}
