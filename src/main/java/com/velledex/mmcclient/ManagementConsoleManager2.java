package com.velledex.mmcclient;

import com.velledex.agent.messaging.AgentControlMessage;
import com.velledex.agent.messaging.AgentRequestHeader;
import com.velledex.agent.messaging.MoboLoggingEventMessage;
import com.velledex.agent.messaging.MoboPostLogType;
import com.velledex.agent.messaging.MoboSystemInfo;
import com.velledex.agent.messaging.SystemInfoMessage;
import com.velledex.agent.messaging.model.AccountStat;
import com.velledex.agent.messaging.model.AccountUsageStat;
import com.velledex.agent.messaging.model.AgentConfig;
import com.velledex.agent.messaging.model.AgentMessage;
import com.velledex.agent.messaging.model.AgentUtilTaskResult;
import com.velledex.agent.messaging.model.ClientMessage;
import com.velledex.agent.messaging.model.ClientResult;
import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.agent.messaging.model.ContentFormat;
import com.velledex.agent.messaging.model.DomainStatisticFromClient;
import com.velledex.agent.messaging.model.DomainStatisticResult;
import com.velledex.agent.messaging.model.ExpirationMode;
import com.velledex.agent.messaging.model.ExpirationPeriod;
import com.velledex.agent.messaging.model.Message;
import com.velledex.agent.messaging.model.MoboManagerResult;
import com.velledex.agent.messaging.model.NetworkAccessPointFromClient;
import com.velledex.agent.messaging.model.NetworkAccessPointResult;
import com.velledex.agent.messaging.model.Statistic;
import com.velledex.agent.messaging.model.StatisticResult;
import com.velledex.agent.messaging.model.UrlExpiration;
import com.velledex.agent.messaging.model.WifiSessionsFromClient;
import com.velledex.agent.messaging.model.WifiSessionsResult;
import com.velledex.cache4.BillingSettings;
import com.velledex.cache4.CacheAllocator;
import com.velledex.cache4.DynamicCacheAllocator;
import com.velledex.cache4.HttpUtils;
import com.velledex.cache4.ReportCallback;
import com.velledex.cache4.ReportFileSource;
import com.velledex.cache4.SoftwareUpdater;
import com.velledex.accountstore.AccountManager;
import com.velledex.accountstore.PreferencesStore;
import com.velledex.accountstore.SpecialAccountIds;
import com.velledex.device.BlacklistStore;
import com.velledex.device.DeviceId;
import com.velledex.device.Synchronizer;
import com.velledex.agent.core.task.AccountCache;
import com.velledex.agent.core.task.AccountStoreSync;
import com.velledex.agent.core.task.AgentContext;
import com.velledex.agent.core.task.TaskProcessor;
import com.velledex.cacheengine.NetworkSettingsManager;
import com.velledex.common.SetupWizardController;
import com.velledex.common.cache.AccountLookup;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.logging.LogEntry;
import com.velledex.common.logging.Logger2;
import com.velledex.common.logging.LoggerFactory2;
import com.velledex.common.logging.stats.AbstractStat;
import com.velledex.common.logging.stats.Measurement;
import com.velledex.common.logging.stats.MeasurementSeries;
import com.velledex.common.logging.stats.HandleStat;
import com.velledex.common.logging.stats.SessionStat;
import com.velledex.common.logging.stats.StatRecord;
import com.velledex.common.logging.stats.TimedStat;
import com.velledex.common.account.Account2;
import com.velledex.common.storage.base.StorageException;
import com.velledex.common.storage.base.StorageHandle;
import com.velledex.common.storage.base.StorageManager;
import com.velledex.common.cache3.ConnectionDao;
import com.velledex.common.cache3.FileDao;
import com.velledex.common.cache3.LogDao;
import com.velledex.common.identity.Name2;
import com.velledex.common.identity.TimestampedValue;
import com.velledex.common.cachestats.CacheRowTotals;
import com.velledex.common.cachestats.CacheSummary;
import com.velledex.common.cachestats.ConnectionStat;
import com.velledex.common.util.LicenseFeatures;
import com.velledex.common.util.ZipUtil;
import com.velledex.core.Clock;
import com.velledex.core.DateFormatter;
import com.velledex.core.J2ObjcEnvironment;
import com.velledex.core.LogFileWriter;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.core.ResourceNames;
import com.velledex.core.XorCipher;
import com.velledex.q.error.WrappedException;
import com.velledex.q.paths.AppDirectory;
import com.velledex.q.transfer.ReaderFactory;
import com.velledex.json.JsonParser2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;

/**
 * Manages the communications with the management console
 */
public final class ManagementConsoleManager2 implements AgentContext {

	private static final Logger logger = com.velledex.core.logging.LoggerFactory2.INSTANCE.getLogger(ManagementConsoleManager2.class.getSimpleName());
	private static final Logger2 errorReporter = LoggerFactory2.getLogger(ManagementConsoleManager2.class);

	private static String phoneNumber;
	private static String deviceId;
	private static DeviceId deviceGuidInfo = null;

	private static final int domainStatBatchSize = Integer.parseInt("50");
	private static final Class<?>[] jsonClasses = new Class<?>[] {ClientResult.class, AgentConfig.class, UrlExpiration.class, ExpirationMode.class, ExpirationPeriod.class};
	private static String[] cachedPbValues = null;
	private static String[] pbValues = null;

	/**
	 * The config value is used only when it is positive; otherwise the queue and the batch hold 10
	 * entries.
	 */
	private static final int maxEventLogQueueSize = MoboConfigInstance.get().getGlobal().getMaxEventLogQueueSize() > 0 ? MoboConfigInstance.get().getGlobal().getMaxEventLogQueueSize() : 10;
	private static Object pbLock = new Object();
	private static final BlockingDeque<LogEntry> eventLogQueue = new LinkedBlockingDeque<>(maxEventLogQueueSize);
	private final Clock mmcContext;
	private Boolean registered = false;
	private final ConnectionState networkState;
	private final ManagementConsoleClient mmcCommunications;
	private final PreferencesStore preferencesManager;
	private final StatReporter statisticsResults;
	private final BillingSettings telephonyManager;
	private final Preferences sharedPrefs;
	private final DynamicCacheAllocator cacheAllocator;
	private final StorageManager objectStore;
	private final BlacklistStore domainBlacklist;
	private final FileDao domainStatisticSource;
	private final Synchronizer blacklistUpdater;
	private final AccountManager accountManager;
	private final AccountLookup accountLookup;
	private final ReaderFactory directoryReaderFactory;
	private JsonParser2 jsonParser;
	private final ObjectSerializer payloadSerializer;
	private final LogPostScheduler scheduler;
	private final TimeSource ioIntervals;
	private final ReportCallback eventBus;
	private final LogDao wifiSessionsSource;
	private final ConnectionDao networkAccessPointSource;
	private final ReportFileSource problemReportHelper;
	private final LinkedList<MeasurementSeries> statKeyQueue;
	private final CacheAllocator cacheUsage;
	private final NetworkSettingsManager cacheEngine;
	private final AtomicBoolean postInProgress = new AtomicBoolean();
	private final AtomicBoolean firstTimeStartup = new AtomicBoolean();

	private int newActiveDays = 0;
	private long pendingActiveDays = 0;

	private int postCount = 0;

	private LinkedList<AgentUtilTaskResult> agentUtilTaskResults = new LinkedList<>();

	private final Map<String, List<? extends Message>> payloadMap = new HashMap<>();

	private final UsageTracker accountUsageTracker = new UsageTracker();

	private RegistrationStatus registrationStatus = RegistrationStatus.UNKNOWN;

	private com.velledex.common.identity.Preferences preferences = null;

	private final int activeDaysInterval = MoboConfigInstance.get().getGlobal().getActiveDaysInterval();
	private boolean preferencesChanged = false;
	private boolean mobilePropertiesInitialized = false;
	private List<ConnectionStat> domainStatistics = null;
	private DomainStatisticResult pendingDomainResult = null;
	private boolean statsPostFailed = false;

	/**
	 * Two hours in milliseconds: 2 × 60 × 60 × 1000 = 7,200,000.
	 */
	private final long postInterval = 2* 60* 60* 1000L;
	private long lastSystemInfoPost = System.currentTimeMillis();
	private boolean postFailed = true;

	private final List<StatisticResult> pendingStatistics = new LinkedList<>();

	/** Last date the stats were posted */
	private long lastStatsPostTime = 0L;
	
	private volatile long lastSummaryTime = System.currentTimeMillis();

	/** Stores the current batch of log events */
	private final List<LogEntry> logEventBatch = new ArrayList<>(maxEventLogQueueSize);

	// keep track of the most recent log event
	private MoboLoggingEventMessage lastLogEvent = null;
	private Date lastLogEventTime = null;

	private int duplicateLogCount = 0;
	/**
	 * The window in minutes is converted to milliseconds; for example, 5 minutes is 300,000 ms.
	 */
	private final int dupWindowMillis = MoboConfigInstance.get().getGlobal().getDupMessageCheckWindowMinutes()*60*1000;
	List<CacheRowTotals> wifiSessions = null;
	List<CacheSummary> networkAccessPoints = null;

	/**
	 * Creates a new management console manager
	 *
	 * @param mmcContext source of the current time
	 * @param networkState the current network connectivity status
	 * @param preferencesManager the global preferences
	 * @param statisticsResults collected statistics
	 * @param telephonyManager used to retrieve subscriber information
	 * @param sharedPrefs persisted shared preferences
	 * @param cacheAllocator tracks cache disk allocations
	 * @param mmcCommunications communications with MMC server
	 * @param objectStore stores object graphs
	 * @param domainBlacklist provides access to a domain blacklist
	 * @param domainStatisticSource provides access to persisted domain statistics
	 * @param blacklistUpdater updates the blacklist
	 * @param accountManager provides access to managed accounts
	 * @param accountLookup provides access to account readers
	 * @param directoryReaderFactory creates reader instances
	 * @param jsonParser converts objects to and from JSON
	 * @param scheduler calculates sleep intervals between requests
	 * @param ioIntervals polling frequency
	 * @param eventBus API for publishing events
	 * @param wifiSessionsSource to send WiFi session information to the mmc server
	 * @param networkAccessPointSource to send wifi access point information to the mmc server
	 * @param cacheUsage the cache occupancy manager
	 * @param payloadSerializer converts objects to textual formats
	 * @param problemReportHelper problem report helper
	 * @param cacheEngine the cache engine settings
	 * @throws NullPointerException if a required dependency is null
	 */
	public ManagementConsoleManager2(
		Clock mmcContext,
		ConnectionState networkState,
		PreferencesStore preferencesManager,
		StatReporter statisticsResults,
		BillingSettings telephonyManager,
		Preferences sharedPrefs,
		DynamicCacheAllocator cacheAllocator,
		ManagementConsoleClient mmcCommunications,
		StorageManager objectStore,
		BlacklistStore domainBlacklist,
		FileDao domainStatisticSource,
		Synchronizer blacklistUpdater,
		AccountManager accountManager,
		AccountLookup accountLookup,
		ReaderFactory directoryReaderFactory,
		JsonParser2 jsonParser,
		LogPostScheduler scheduler,
		TimeSource ioIntervals,
		ReportCallback eventBus,
		LogDao wifiSessionsSource,
		ConnectionDao networkAccessPointSource,
		CacheAllocator cacheUsage,
		ObjectSerializer payloadSerializer,
		ReportFileSource problemReportHelper,
		NetworkSettingsManager cacheEngine) throws NullPointerException {
		
		if (networkState == null) {
			throw new NullPointerException("MmcContext cannot be null");
		}
		if (preferencesManager == null) {
			throw new NullPointerException("PreferencesManagerAPI cannot be null");
		}
		if (statisticsResults == null) {
			throw new NullPointerException("StatisticsResults cannot be null");
		}
		if (telephonyManager == null) {
			throw new NullPointerException("TelephonyManager cannot be null");
		}
		if (sharedPrefs == null) {
			throw new NullPointerException("MobolizeSharedPrefsApi cannot be null");
		}
		if (cacheAllocator == null) {
			throw new NullPointerException("DynamicCacheAllocator cannot be null");
		}
		if (mmcCommunications == null) {
			throw new NullPointerException("MmcCommunications cannot be null");
		}
		if (objectStore == null) {
			throw new NullPointerException("ObjectStoreManagerAPI cannot be null");
		}
		if (domainBlacklist == null) {
			throw new NullPointerException("DomainBlacklistAPI cannot be null");
		}
		if (domainStatisticSource == null) {
			throw new NullPointerException("DomainStatisticDataSourceAPI cannot be null");
		}
		if (blacklistUpdater == null) {
			throw new NullPointerException("DomainBlacklistUpdaterAPI cannot be null");
		}
		if (accountManager == null) {
			throw new NullPointerException("AccountManagerAPI cannot be null");
		}
		if (accountLookup == null) {
			throw new NullPointerException("AccountManagerLookupAPI cannot be null");
		}
		if (directoryReaderFactory == null) {
			throw new NullPointerException("DirectoryReaderFactoryAPI cannot be null");
		}
		if (jsonParser == null) {
			throw new NullPointerException("JsonParser cannot be null");
		}
		if (scheduler == null) {
			throw new NullPointerException("Scheduler cannot be null");
		}
		if (ioIntervals == null) {
			throw new NullPointerException("MmcIoIntervals cannot be null");
		}
		if (eventBus == null) {
			throw new NullPointerException("EventBus cannot be null");
		}
		if (wifiSessionsSource == null) {
			throw new NullPointerException("WifiSessionsDataSourceAPI cannot be null");
		}
		if (networkAccessPointSource == null) {
			throw new NullPointerException("NetworkAccessPointDataSource cannot be null");
		}
		if (cacheUsage == null) {
			throw new NullPointerException("CacheUsage cannot be null");
		}
		if (problemReportHelper == null) {
			throw new NullPointerException("ProblemReportHelper cannot be null");
		}

		this.mmcContext = mmcContext;
		this.networkState = networkState;
		this.mmcCommunications = mmcCommunications;
		this.preferencesManager = preferencesManager;
		this.statisticsResults = statisticsResults;
		this.telephonyManager = telephonyManager;
		this.sharedPrefs = sharedPrefs;
		this.cacheAllocator = cacheAllocator;
		this.objectStore = objectStore;
		this.domainBlacklist = domainBlacklist;
		this.domainStatisticSource = domainStatisticSource;
		this.blacklistUpdater = blacklistUpdater;
		this.accountManager = accountManager;
		this.accountLookup = accountLookup;
		this.directoryReaderFactory = directoryReaderFactory;
		this.jsonParser = jsonParser;
		this.payloadSerializer = payloadSerializer;
		this.scheduler = scheduler;
		this.ioIntervals =  ioIntervals;
		this.eventBus = eventBus;
		this.wifiSessionsSource = wifiSessionsSource;
		this.networkAccessPointSource = networkAccessPointSource;
		this.problemReportHelper = problemReportHelper;

		phoneNumber = "";
		
		this.preferences = preferencesManager.getActualPreferences();
		this.statKeyQueue = statisticsResults.recentStats;
		this.cacheUsage = cacheUsage;
		this.cacheEngine = cacheEngine;
	}

	private Map<String, String> buildBasicParameterMap(com.velledex.common.identity.Preferences preferences) {
		
        String agentGuid = preferences.agentGuid;
        int agentVersion = MoboConfigInstance.get().getGlobal().getManagementConsoleAgentVersion();
        String deviceId = DeviceId.fromSession(telephonyManager, sharedPrefs).guid;
        String fcmToken = sharedPrefs.getString(PreferenceKey.FCM_TOKEN);
        String agentBuild = telephonyManager.getAgentBuild();

        if (agentBuild == null) {
            agentBuild = "unknown";
        }

        Map<String,String> apiTestLicenseInfo = new HashMap<>();
        String licenseInfo = apiTestLicenseInfo.toString();

        Map<String, String> requestHeaderMap = new HashMap<>();

        requestHeaderMap.put(AgentRequestHeader.AGENT_GUID.getToken(), agentGuid);
        requestHeaderMap.put(AgentRequestHeader.DEVICE_GUID.getToken(), deviceId);
        requestHeaderMap.put(AgentRequestHeader.AGENT_VERSION.getToken(), String.valueOf(agentVersion));
        requestHeaderMap.put(AgentRequestHeader.AGENT_BUILD.getToken(), agentBuild);
        requestHeaderMap.put(AgentRequestHeader.AGENT_LICENSE_INFO.getToken(), licenseInfo);
        requestHeaderMap.put(AgentRequestHeader.FCM_TOKEN.getToken(), fcmToken);
        requestHeaderMap.put(AgentRequestHeader.OPTIMIZATION_LEVEL.getToken(), sharedPrefs.getString(PreferenceKey.OPTIMIZATION_LEVEL));
        requestHeaderMap.put(AgentRequestHeader.WIFI_PRIVACY.getToken(), sharedPrefs.getBoolean(PreferenceKey.WIFI_PRIVACY)?"true":"false");
        requestHeaderMap.put(AgentRequestHeader.PROTECT_SECURE_WIFIS.getToken(), sharedPrefs.getBoolean(PreferenceKey.PROTECT_SECURE_WIFIS)?"true":"false");
        requestHeaderMap.put(AgentRequestHeader.SAFE_WEB_ENABLED.getToken(), cacheEngine.isProtectionEnabled()?"true":"false");
        requestHeaderMap.put(AgentRequestHeader.SAFE_WEB_LEVEL.getToken(), String.valueOf(sharedPrefs.getInt(PreferenceKey.BLACKLIST_LEVEL)));
        boolean isWifiOptimizationEnabled = (LicenseFeatures.isWifiLoadBalancingEnabled(sharedPrefs) || LicenseFeatures.isDoubleTapEnabled(sharedPrefs));
        requestHeaderMap.put(AgentRequestHeader.WIFI_BONDING_ENABLED.getToken(), isWifiOptimizationEnabled?"true":"false");

        if (MoboConfigInstance.get().getGlobal().isPostPhoneNumberToMmc()) {
            requestHeaderMap.put(AgentRequestHeader.PHONE_NUMBER.getToken(), phoneNumber);
        }
        if (MoboConfigInstance.get().getGlobal().getModelNameOverride() != null && !MoboConfigInstance.get().getGlobal().getModelNameOverride().isEmpty()) {
        	requestHeaderMap.put(AgentRequestHeader.HOST_NAME.getToken(), MoboConfigInstance.get().getGlobal().getModelNameOverride());
        } else {
        	String hostName = telephonyManager.getDeviceName();
			String lastName = sharedPrefs.getString(PreferenceKey.USERS_FULL_NAME);
			if (lastName != null && !lastName.isEmpty()) {
				hostName += " - " + lastName;
			}
        	requestHeaderMap.put(AgentRequestHeader.HOST_NAME.getToken(), hostName);
        }
        // the user's email is sent in the NAI header
        String licenseEmail = sharedPrefs.getString(PreferenceKey.USERS_EMAIL);
        if(licenseEmail != null && !licenseEmail.isEmpty()) {
            requestHeaderMap.put(AgentRequestHeader.SPRINT_NAI.getToken(), licenseEmail);
        }
        
        logger.warn("ManagementConsoleManager - buildBasicParameterMap - fcmToken={}", fcmToken);

        return requestHeaderMap;
    }

	final PostDelayState runTasks(PostDelayState delayState, Object readyLock) {
		final Long runTasksStartTime = System.currentTimeMillis();
		logger.debug("Run MMC Tasks elapsedTime started");

		if (SetupWizardController.shouldCollectUserInfo(sharedPrefs)) {
			logger.warn("runTasks needsUserInfoCollected");
			return delayState;
		}

		if(telephonyManager.needsPhoneStatePermission(preferences.agentGuid)) {
			logger.warn("StatisticsManager needToWaitForPhoneStatePermission...");

			// The wait starts the first time the permission is found missing; after the permission
			// wait limit, registration goes ahead without it.
			if(delayState.lastSyncTime == 0) {
				// Save the time when we first noticed this situation
				delayState.lastSyncTime = (new Date()).getTime();
			}
			// Have we been waiting too long?
			final long waitedMillis = scheduler.clock.now() - delayState.lastSyncTime;
			if (waitedMillis <= scheduler.intervals.getPollInterval()) {
				logger.warn("StatisticsManager waiting for user permissions prompt. Override Sleep Time={}..", ioIntervals.getBackoffLimit());
				delayState.storedTime = ioIntervals.getBackoffLimit();
				delayState.useStoredTime = true;
				return delayState;
			} else {
				logger.warn("StatisticsManager Waited too long - register with MMC...");
			}
		}
		// The static phone number and device id are filled in lazily and fetched again only while
		// they are missing or empty.
		if(telephonyManager.isMissing(phoneNumber) || phoneNumber.equalsIgnoreCase("")) {
			phoneNumber = telephonyManager.getPhoneNumber(true);
		}
		if(telephonyManager.isMissing(deviceId) || deviceId.equalsIgnoreCase("")) {
			deviceId = telephonyManager.getDeviceId();
		}

		logger.debug("Phone number: {}, Device Id: {}", phoneNumber, deviceId);

		// Mobile properties are initialised once per instance, and the change flag makes sure
		// system info is sent on the next post.
		if(!mobilePropertiesInitialized) {
			preferencesChanged = updateMobileProperties(preferences, true);
			mobilePropertiesInitialized = true;
		}
		// Prepare the delayState structure that will be returned when all is done.
		delayState.useStoredTime = false;
		if (delayState.lastEventTime > 0) {
			if (logger.isDebugEnabled()) {
				long lastEventDelay = (new Date()).getTime() - delayState.lastEventTime;
				logger.debug("StatisticsManager thread sleep time: {} seconds - slept for {} seconds",delayState.nextPostTime(scheduler) / 1000 % 60, lastEventDelay / 1000 % 60);
			}
		}
		delayState.storedTime = getSleepTime();
		delayState.lastEventTime = 0;

		ConnectionType connectionType = networkState.connectionType;
		if(connectionType == null) {
			connectionType = ConnectionType.NONE;
			logger.warn("ConnectionType is null, setting to NONE");
		}
		
		delayState.connectionType = connectionType;

		try {
			if (!networkState.enabled) {
				delayState.useStoredTime = true;
				delayState.storedTime = getSleepTime();
				logger.warn("Can't register now, retrying in {}: isConnected={} isNull={}/{}/{}",
					getSleepTime(), networkState.enabled,
					telephonyManager.isMissing(deviceId), telephonyManager.isMissing(phoneNumber), cachedPbValues == null);
				return delayState;
			}
			telephonyManager.isMissing(deviceId);
			telephonyManager.isMissing(phoneNumber);
			preferences = preferencesManager.getActualPreferences();

			boolean sentBootstrap = false;

			// Registration is decided by the agent GUID in the shared preferences, while
			// needRegistration below checks the stored preferences object; the two can differ when
			// saving fails.
			if (!isAgentRegistered()) {
				setRegistrationState(RegistrationStatus.NOT_REGISTERED);

				logger.warn("preferences.getManagementConsoleAgentGuid() is empty - registering with the MMC...");
				sentBootstrap = registerWithManagementConsole();
				postInProgress.set(false);
			} else {
				setRegistrationState(RegistrationStatus.ALREADY_REGISTERED);
			}

			// Update days active if necessary
			long currentTime = mmcContext.now();

			boolean needSave = false;
			// An update time of zero means this is the first run: counting starts at one active
			// day, with none posted.
			if (preferences.daysActiveUpdateTime == 0) {
				preferences.daysActive = 1;
				preferences.daysActiveLastPosted = 0;
				preferences.daysActiveUpdateTime = currentTime;
				needSave = true;
				logger.debug("Set days active to {}", preferences.daysActive);
			} else {
				long diffMs = currentTime - preferences.daysActiveUpdateTime;
				long diff = diffMs;

				// At most one active day is added per call, however many intervals have passed
				// since the last update.
				if (diff > activeDaysInterval) {
					needSave = true;
					preferences.daysActive++;
					preferences.daysActiveUpdateTime = currentTime;
					logger.debug("Increment days active to {}", preferences.daysActive);
				}
			}

			if (needSave) {
				try {
					preferencesManager.updateObject(preferences);
				} catch (Throwable e) {
					logger.error("Error updating days active", e);
				}
			}

			boolean postStats = false;
			boolean needRegistration = StringUtils.isEmpty(preferences.agentGuid);

			if (!needRegistration) {
				postStats = scheduler.shouldPostLogs(connectionType, preferences) || sentBootstrap;

				if (postStats) {
					final long postStartMillis = System.currentTimeMillis();
					try {
						// Both flags start out as failures, so a post that throws before either is
						// cleared is recorded as a failed attempt.
						postFailed = true;
						statsPostFailed = true;
						postLogs2();
					} finally {
						scheduler.recordPostAttempt(!(postFailed || statsPostFailed));
						logger.debug("postLogs elapsedTime(ms)={}", System.currentTimeMillis() - postStartMillis);
					}
				}

				if (sharedPrefs.getBoolean(PreferenceKey.UPGRADE_TO_BLACKLIST)) {
					// After an upgrade, the first blacklist is fetched only when this run did not
					// post, since a post already fetches agent messages; the flag is then cleared
					// in either case.
					if(!postStats && domainBlacklist.getLastEntry().isEmpty()) {
						logger.warn("Downloading initial blacklist after upgrade");
						getAgentMessages2(postInProgress.get());
					}
					sharedPrefs.setBoolean(PreferenceKey.UPGRADE_TO_BLACKLIST, false);
				}
			}

			synchronized (readyLock) {
				// Waiting threads are woken only once, after the first successful post with a
				// registered agent.
				if (!registered && !postFailed && !needRegistration) {
					registered = true;
					readyLock.notifyAll();
					logger.info("Registered with mgmt server");
				}
			}

			if (MoboConfigInstance.get().getGlobal().getBlacklistConfig().isEnabled()
				&& !blacklistUpdater.isRunning()) {
				blacklistUpdater.start();
			}
		}
		catch (WrappedException ex) {
			// WrappedException comes from the "Agent not found" responses; clearing the GUID makes
			// the next run register again at once, with a sleep of 0.
			logger.error("Our GUID was not found, resetting it", ex);
			resetAgentGuid();
			delayState.useStoredTime = true;
			delayState.storedTime = 0;
		}
		catch (OutOfMemoryError ex) {
			logger.error("Caught OOM, restarting...", ex);
			sharedPrefs.setString(PreferenceKey.UNEXPECTED_SHUTDOWN_REASON, "OOM");
			HttpUtils.forceRestart();
		}
		catch (Throwable throwable) {
			logger.error("Unexpected error", throwable);
			delayState.useStoredTime = true;
			// For unexpected errors the shorter of the scheduler's sleep time and the backoff
			// limit is used, or 0 when delayState is unlimited.
			delayState.storedTime = delayState.unlimited ? 0 : Math.min(scheduler.getSleepTime(connectionType), getSleepTime());
		}
		logger.debug("Run MMC Tasks elapsedTime(ms)={}", System.currentTimeMillis() - runTasksStartTime);

		return delayState;
	}

	private boolean updateMobileProperties(com.velledex.common.identity.Preferences preferences, boolean save) {
		// Nothing happens only when both values are null; one known value is still recorded.
		if(phoneNumber == null && deviceId == null) { return false; }
		logger.debug("updateMobileProperties - phoneNumber=" + phoneNumber + ", deviceId=" + deviceId);

		boolean changed = false;
		Map<Name2, TimestampedValue> map = preferences.mobileProperties;
		if (map == null) {
			map = new HashMap<>();
		}
		Name2 phoneNumberPropName = new Name2("MobilePhoneNumber", "Mobile Phone");
		Name2 deviceIdPropName = new Name2("MobileDeviceId", "Mobile Id");
		
		// When phone numbers must not be posted to the MMC, both the phone number and the device
		// id are removed from the stored properties.
		if(!MoboConfigInstance.get().getGlobal().isPostPhoneNumberToMmc()) {
			if (map.containsKey(phoneNumberPropName)) {
				map.remove(phoneNumberPropName);
				logger.debug("updateMobileProperties - phoneNumber=" + phoneNumber + " REMOVED!");
				changed = true;
			}
			if (map.containsKey(deviceIdPropName)) {
				map.remove(deviceIdPropName);
				logger.debug("updateMobileProperties - deviceId=" + deviceId + " REMOVED!");
				changed = true;
			}
		} else {

			// Phone Number
			if(phoneNumber != null) {
				if (!map.containsKey(phoneNumberPropName)) {
					map.put(phoneNumberPropName, new TimestampedValue(phoneNumber));
					logger.debug("updateMobileProperties - phoneNumber=" + phoneNumber + " ADDED!");
					changed = true;
				} else {
					TimestampedValue currentValue = map.get(phoneNumberPropName);
					if (currentValue.value == null || !currentValue.value.equals(phoneNumber)) {
						map.put(phoneNumberPropName, new TimestampedValue(phoneNumber));
						logger.debug("updateMobileProperties - phoneNumber CHANGED from=" + currentValue.value + " to=" + phoneNumber);
						changed = true;
					}
				}
			}

			// Device Id
			if(deviceId != null) {
				if (!map.containsKey(deviceIdPropName)) {
					map.put(deviceIdPropName, new TimestampedValue(deviceId));
					logger.debug("updateMobileProperties - deviceId=" + deviceId + " ADDED!");
					changed = true;
				} else {
					TimestampedValue currentValue = map.get(deviceIdPropName);
					if (currentValue.value == null || !currentValue.value.equals(deviceId)) {
						map.put(deviceIdPropName, new TimestampedValue(deviceId));
						logger.debug("updateMobileProperties - deviceId CHANGED from=" + currentValue.value + " to=" + deviceId);
						changed = true;
					}
				}
			}
		}
		
		if(changed) {
			preferences.mobileProperties = map;
			
			// With save false the map is updated in memory and the caller has to save it.
			if(!save) return true;
			
			try {
				preferencesManager.savePreferences(preferences);
			} catch (StorageException se) {
				logger.error("ODB error saving preferences", se);
				se.printStackTrace();
			}
		}

		return changed;
	}

	private Boolean sendApproveDetailedStats() {

		Boolean statusUpdated = null;

		try {
			Map<String,String> requestMap = buildBasicParameterMap(preferences);
			requestMap.put(AgentRequestHeader.OWNER_GUID.getToken(), MoboConfigInstance.get().getGlobal().getManagementConsoleOwnerGuid());
			requestMap.put(AgentRequestHeader.FORCE_UPDATE.getToken(), "false");

			AgentControlMessage messageResponse = mmcCommunications.sendRpc("approveDetailedStats", sharedPrefs.getString(PreferenceKey.MMC_ADDRESS), requestMap, null, true);

			String responseCode = messageResponse.getResponseCode();

			if (responseCode == null || responseCode.equals("")) {
				throw new RuntimeException("Missing response code.");
			}
			if (!responseCode.equals("200")) {
				throw new RuntimeException("Exception on server side, error code: " + responseCode);
			}

			// Returns null when the request or the response is unusable, and the approval setting
			// is then left as it is.
			statusUpdated = Boolean.valueOf((String) messageResponse.getHeader(AgentRequestHeader.UPDATED));

		} catch (Throwable ex) {
			logger.error("sendApproveDetailedStats - Unexpected error getting response", ex);
			statusUpdated = null;
		}
		if(statusUpdated != null) {
			logger.info("sendApproveDetailedStats - setMmcApprovedDetailedStats response=" + statusUpdated);
			sharedPrefs.setMmcApprovedDetailedStats(statusUpdated);
		}

		return statusUpdated;
	}
	
	/**
	 * Determines whether the agent is registered with the MMC
	 * @return true if an agent guid is stored
	 */
	public final boolean isAgentRegistered() {
		String agentGuid = sharedPrefs.getString(PreferenceKey.MMC_AGENT_GUID);
		// Registered means the stored agent GUID is not empty.
		return !agentGuid.isEmpty();
	}

	private boolean registerWithManagementConsole() {

		// The counter goes down only on IOException when not waiting for registration; while
		// waiting it is held at 1, which repeats registration every 2 seconds until it succeeds or
		// the thread is interrupted.
		for(int retryCount = 2; retryCount > 0;) {
			try {
				logger.debug("Register with MMC elapsedTime started");
				final long startTime = System.currentTimeMillis();
				
				String deviceId = DeviceId.fromSession(telephonyManager, sharedPrefs).guid;
				GlobalConfig config = MoboConfigInstance.get().getGlobal();
				errorReporter.log("No MCOG found, bad install? Using Examplesoft default owner guid.");
				String ownerGuid = config.getManagementConsoleOwnerGuid();
				logger.warn("No MCOG found, initial install? Using Examplesoft default owner guid from YML={}", ownerGuid);
				
				String agentGuid = "";
				
				logger.warn("attempting registration at {} with owner GUID={}, agent GUID={}, device GUID={}", sharedPrefs.getString(PreferenceKey.MMC_ADDRESS), ownerGuid, agentGuid, deviceId);
				
				String ipAddress = "";
	            if (sharedPrefs != null) {
            		final boolean postStatsUsage = sharedPrefs.getBoolean(PreferenceKey.STATS_POST_USAGE);
	            	if(postStatsUsage) {
	            		ipAddress = ManagementConsoleClient.localHostAddress();
	            	}
	            }
	
				Map<String, String> requestMap = buildBasicParameterMap(preferences);
	            
				requestMap.put(AgentRequestHeader.OWNER_GUID.getToken(), ownerGuid);
				requestMap.put(AgentRequestHeader.AGENT_GUID.getToken(), "");
				requestMap.put(AgentRequestHeader.DEVICE_GUID.getToken(), deviceId);
				if (MoboConfigInstance.get().getGlobal().isPostIpAddressToMmc()) {
					requestMap.put(AgentRequestHeader.IP_ADDRESS.getToken(), ipAddress);
	            }
				else {
					requestMap.put(AgentRequestHeader.IP_ADDRESS.getToken(), "");
	            }
				requestMap.put(AgentRequestHeader.FORCE_UPDATE.getToken(), "false");
				requestMap.put(AgentRequestHeader.BILLING_SUBSCRIBER_BILLING_METHOD.getToken(), telephonyManager.getBillingMethod());
	
				String newAgentGuid = agentGuid;
				Long agentOid = null;
	
	            try {
					logger.warn("Register with MMC before MMC call - elapsedTime(ms)={}", System.currentTimeMillis()-startTime);
	                final Long mmcStartTime = System.currentTimeMillis();
	                final AgentControlMessage messageResponse = mmcCommunications.sendRpc("bootstrapCheckin", sharedPrefs.getString(PreferenceKey.MMC_ADDRESS), requestMap, null, true);
	                logger.debug("Register with MMC - MMC call elapsedTime(ms)={}", System.currentTimeMillis()-mmcStartTime);
	                String updated = (String) messageResponse.getHeader(AgentRequestHeader.UPDATED);
	                newAgentGuid = messageResponse.getAgentGuid();
	                agentOid = messageResponse.getAgentOid();
	                String responseCode = messageResponse.getResponseCode();
	                if (updated == null || updated.equals("")) {
	                	String responseMessage = "";
	                	if(messageResponse.getContentText() != null) {
	                		responseMessage = messageResponse.getContentText();
	                	}
	                    throw new RuntimeException("Updated flag missing (response: " + responseCode + ", agentGuid:" + newAgentGuid + ") server response:" + responseMessage);
	                }
	                if (responseCode == null || responseCode.equals("")) {
	                    throw new RuntimeException("registerWithManagementConsole - Missing response code.");
	                }
	                if (!responseCode.equals("200")) {
	                    throw new RuntimeException("registerWithManagementConsole - Exception on server side, error code: " + responseCode);
	                }
	                setRegistrationState(RegistrationStatus.REGISTERED);
	                logger.error("Registered GUIDs: me={}, owner={}, device={}", newAgentGuid, ownerGuid, deviceId);
	            }
	            catch(IOException ex) {
	            	logger.warn("MMC register failed: {}", ex);
	            	// An IOException is rethrown to the outer loop so it is counted as a retry and
	            	// not treated as a completed registration.
	            	throw ex;
	            }
	            catch (Throwable t) {
	                // A server message containing "Agent not found" is raised as WrappedException
	                // so the stored GUID is reset; other errors are logged and registration goes
	                // on with the GUID it already has.
	                if (t.getMessage() != null && t.getMessage().indexOf("Agent not found") != -1) {
	                    throw new WrappedException(t);
	                }
	                logger.error("registerWithManagementConsole - Unexpected error {}", t);
	            }
				try {
					preferences.agentGuid = newAgentGuid;
					preferences.ownerGuid = ownerGuid;
					if(agentOid != null) {
						preferences.aoid = agentOid;
					} else {
						logger.error("No AOID returned");
					}
					String currentOwnerGuid = sharedPrefs.getString(PreferenceKey.MMC_OWNER_GUID);
					String currentAgentGuid = sharedPrefs.getString(PreferenceKey.MMC_AGENT_GUID);
					// The shared preferences are written only when a value differs from the one
					// stored.
					if(!currentOwnerGuid.equals(ownerGuid)) {
						sharedPrefs.setString(PreferenceKey.MMC_OWNER_GUID, ownerGuid);
					}
					if(!currentAgentGuid.equals(newAgentGuid)) {
						sharedPrefs.setString(PreferenceKey.MMC_AGENT_GUID, newAgentGuid);
					}
					if(agentOid != null) {
						sharedPrefs.setLong(PreferenceKey.AOID, agentOid.longValue());
					}
					// The mobile properties are updated without saving, because the save on the
					// next line writes the whole preferences object.
					preferencesChanged = updateMobileProperties(preferences, false);
					preferencesManager.savePreferences(preferences);
				} catch (StorageException se) {
					logger.error("registerWithManagementConsole - ODB error saving GUIDs", se);
				} catch (Exception e) {
					logger.error("registerWithManagementConsole - Unexpected error saving GUIDs", e);
				}
				logger.debug("Register with MMC elapsedTime(ms)={}", System.currentTimeMillis() - startTime);
				// Only a call the console answered registers; a failed one is logged as such.
				if (registrationStatus == RegistrationStatus.REGISTERED) {
					logger.warn("MMC registration successful: current GUIDs: me={}, owner={}, AOID={}", preferences.agentGuid, preferences.ownerGuid, preferences.aoid);
				} else {
					logger.warn("MMC registration failed: current GUIDs: me={}, owner={}, AOID={}", preferences.agentGuid, preferences.ownerGuid, preferences.aoid);
				}
				// Returns true even when the RPC failed with a non-IO error, which lets the caller
				// force a post after a bootstrap attempt.
				return true;
			}
			catch (WrappedException ex) {
				logger.error("MMC registration failed - Our GUID was not found, resetting it: {}", ex);
				resetAgentGuid();
			} catch (IOException e) {
				logger.error("MMC registration failed - error: {}", e.getMessage());
				if(sharedPrefs.getBoolean(PreferenceKey.MMC_WAITING_FOR_REGISTRATION)) {
					try {
						Thread.sleep(2000);
						retryCount = 1;
					} catch (InterruptedException ie) {
						logger.warn("interrupted, not retrying registration");
					}
				} else {
					retryCount--;
				}
			}
		}
		return false;
	}

	private void setRegistrationState(RegistrationStatus newStatus) {
		// An event is published only when the status actually changes.
		if (registrationStatus != newStatus) {
			this.registrationStatus = newStatus;
			eventBus.onCancel(registrationStatus);
		}
	}


	/**
	 * Returns the pb values decoded from the global configuration.
	 * @return the decoded values, computed once and then reused
	 */
	static String[] getPbValues() {
		// The values are computed once under the lock and reused afterwards.
		synchronized (pbLock) {
			if (cachedPbValues != null) {
				return cachedPbValues;
			}
			if (pbValues == null) {
				pbValues = new String[3];
				GlobalConfig config = MoboConfigInstance.get().getGlobal();
				String key = config.getPbk();
				pbValues[0] = XorCipher.xorString(config.getPb1(), key);
				pbValues[1] = XorCipher.xorString(config.getPb2(), key);
				pbValues[2] = XorCipher.xorString(config.getPb3(), key);
			}
			return pbValues;
		}
	}

	private void getAgentMessages2(boolean firstTimeStartup) throws WrappedException {
		final Long getAgentMessagesStartTime = System.currentTimeMillis();
		logger.debug("Get Agent Messages from MMC elapsedTime started");

        Map<String, String> requestHeaders = buildBasicParameterMap(preferences);
        // On first startup, or when busy is set, a forced update with the owner GUID is requested
        // once, and setBusy(false) then clears the flag.
        if (firstTimeStartup || this.firstTimeStartup.get()) {
			logger.debug("First Time Startup.  Owner GUID: " + preferences.ownerGuid);
            requestHeaders.put(AgentRequestHeader.FORCE_UPDATE.getToken(), "true");
            requestHeaders.put(AgentRequestHeader.OWNER_GUID.getToken(), preferences.ownerGuid);
            setBusy(false);
		}
		com.velledex.common.identity.Preferences actualPreferences = preferencesManager.getActualPreferences();
        // The server uses this hash to tell whether the client's copy of the server properties is
        // current.
        requestHeaders.put(AgentRequestHeader.SERVER_PROPERTY_HASH.getToken(), computeMapHash(actualPreferences.serverProperties));

		if (MoboConfigInstance.get().getGlobal().getBlacklistConfig().isEnabled()
                && !blacklistUpdater.isRunning()) {
            try {
                String blacklistVersion = domainBlacklist.getLastEntry();
				// An empty or missing blacklist version is sent as the literal "null".
				if (null == blacklistVersion || blacklistVersion.isEmpty()) {
                    blacklistVersion = "null";
				}
                logger.debug("Sending blacklist version=" + blacklistVersion);
                requestHeaders.put(AgentRequestHeader.BLACKLIST_VERSION.getToken(), blacklistVersion);
            }
            catch (SQLException ex) {
                logger.warn("Error getting blacklist version", ex);
            }
        }
        requestHeaders.put(AgentRequestHeader.CONTENT_FORMAT.getToken(), ContentFormat.JSON.name());

		StorageHandle handle = null;
        try {

            long mmcStartTime = System.currentTimeMillis();

            AgentControlMessage responseData = mmcCommunications.sendRpc("getAgentMessage", sharedPrefs.getString(PreferenceKey.MMC_ADDRESS), requestHeaders, null, true);
			logger.debug("getAgentMessages() - MMC call elapsedTime(ms)={}", System.currentTimeMillis()-mmcStartTime);
			// Only JSON responses are processed; other content types are ignored without any
			// error.
			if (responseData.getContentType().equals("application/json")) {
				logger.trace("Got agent msg: len=" + responseData.getContentLength());
                AgentMessage agentMessage = jsonParser.parseValue(responseData.getContentText(), AgentMessage.class);
                if (logger.isDebugEnabled()) {
                    logger.debug("Got agent tasks: " + agentMessage.getAgentTaskList());
                }
                if (agentMessage.getError() != null) {
                    throw agentMessage.getError();
                }

				handle = objectStore.getHandle();

				AgentConfig agentConfig = agentMessage.getAgentConfig();
                if(agentConfig != null) {
                	long newAgentOid = agentConfig.getAgentOid();
                	long currentAgentOid = sharedPrefs.getLong(PreferenceKey.AOID);
                	actualPreferences.aoid = newAgentOid;
                	// An AOID of -1 means none is stored yet, so the new value is saved without
                	// logging it as a change.
                	if(currentAgentOid == -1) {
                    	logger.warn("Agent OID: " + newAgentOid);
                		sharedPrefs.setLong(PreferenceKey.AOID, newAgentOid);
                	} else if (newAgentOid != currentAgentOid) {
                		logger.error("getAgentMessages - Agent OID changed from " + currentAgentOid + " to " + newAgentOid);
                		sharedPrefs.setLong(PreferenceKey.AOID, newAgentOid);
                	}
                	preferencesManager.savePreferences(actualPreferences);
                }

                AccountCache requestHandler = createRequestHandler();

				TaskProcessor taskProcessor = new TaskProcessor(this,
					agentConfig, requestHandler, actualPreferences, preferencesManager, sharedPrefs,
					directoryReaderFactory, blacklistUpdater, jsonParser, cacheUsage);
				
                taskProcessor.processTaskList(agentMessage.getAgentTaskList(), mmcCommunications.deferralPolicy);
                resetPostInProgress();
            }
        } catch(TimeoutException te) {
			logger.info("getAgentMessages: " + te);
        } catch (IOException ex) {
            logger.warn("getAgentMessages", ex);
        } catch (Throwable t) {
            if (t.getMessage() != null && t.getMessage().indexOf("Agent not found") != -1) {
                throw new WrappedException(t);
            }
            logger.error("getAgentMessages - Unexpected error getting msgs, ignoring. {}", t);
        } finally {
        	// The storage handle is returned on every exit path, including errors.
        	if(handle != null) {
        		try {
        			objectStore.putHandle(handle);
            	} catch(StorageException se) {
            		assert(false);
            	}
        	}
        	logger.debug("Get Agent Messages from management console. elapsedTime(ms)={}", System.currentTimeMillis()-getAgentMessagesStartTime);
        }
    }

    private static String computeMapHash(Map<String,String> map) {
        // Entries are written in sorted key order, so equal maps always give the same hash
        // whatever their iteration order; a null map hashes like an empty one.
        Map<String,String> queryMap = map != null ? map : Collections.<String,String>emptyMap();
        SortedMap<String,String> sortedMap = new TreeMap<>(queryMap);
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        Charset utf8 = Charset.forName("UTF-8");
        OutputStreamWriter writer = new OutputStreamWriter(buf,utf8);
        for(Map.Entry<String,String> ent : sortedMap.entrySet()) {
            try {
                // Keys and values are joined with no separator, so a pair such as ("ab","c")
                // hashes the same as ("a","bc").
                writer.write(ent.getKey() != null ? ent.getKey() : "");
                writer.write(ent.getValue() != null ? ent.getValue() : "");
            } catch (IOException e) {
                // Ignore!
            }
        }
        try {
            writer.flush();
        } catch (IOException e) {
            // Ignore!
        }

        byte[] keysAndValues = buf.toByteArray();
        byte[] digest = ResourceNames.digest(keysAndValues);
        return ResourceNames.toHexString(digest);
    }

	private DomainStatisticResult buildDomainStatistics(long lastStatsPostTime, long statsPostTime) {
		if (domainStatisticSource == null) {
			logger.warn("DomainStatistic data source is NOT configured, skipping processing");
			return null;
		}

		try {
			domainStatisticSource.open();
			if(domainStatistics != null) { domainStatistics.clear(); }
			domainStatistics = domainStatisticSource.findUnposted(statsPostTime, ""+domainStatBatchSize);
		} catch (SQLException se) {
			logger.error("Gathering stats for DomainStatisticDataSource", se);
		}

		if (domainStatistics == null) {
			return null;
		}

		newActiveDays = 0;
		// The active-days record is added only when there are unposted days and no earlier record
		// is still waiting; pendingActiveDays is set back to zero only in
		// updateDomainStatisticsInDb after a successful post, which keeps the same days from being
		// counted twice.
		if (preferences.daysActive > preferences.daysActiveLastPosted && pendingActiveDays == 0) {
			newActiveDays = 1;
		}

		if (MoboConfigInstance.get().getGlobal().isTrackWifiAps()) {
			try {
				networkAccessPointSource.open();
				CacheSummary accessPoint = null;
				for (ConnectionStat connStat : domainStatistics) {
					// to reduce db calls, hold on to the access point between loops
					if (accessPoint == null
							|| accessPoint.id != connStat.accessPointRowId) {
						try {
							accessPoint = networkAccessPointSource.findById(connStat.accessPointRowId);
						} catch (SQLException ex) {
							logger.error("Error getting Network Access Point for id={}", connStat.accessPointRowId, ex);
							accessPoint = null;
						}
					}
					if (null != accessPoint) {
						connStat.apType = accessPoint.apType;
						connStat.networkAccessPointId = accessPoint.networkAccessPointId;
						connStat.networkId = accessPoint.networkId;
					}
				}
			} catch (SQLException ex) {
				logger.error("Error getting Network Access Point datasource", ex);
			}
		}

		// domain statistics are posted if active days need to be sent or there are domain stats
		List<DomainStatisticFromClient> domainStatisticListFromClientList = new ArrayList<>(domainStatistics.size() + newActiveDays);

		DomainStatisticResult summarizedDomainStatisticResult = null;

		if (domainStatistics.size() > 0 || newActiveDays > 0) {
			summarizedDomainStatisticResult = new DomainStatisticResult();

			summarizedDomainStatisticResult.agentGuid = preferences.agentGuid;
			summarizedDomainStatisticResult.setServerDateTimeMillis(lastStatsPostTime);

			// Create the stats record for the days active, but only once (reset when the post succeeds)
			if (newActiveDays > 0) {
				pendingActiveDays = preferences.daysActive;
				logger.debug("Writing Resource Activity to the MMC - Days Active: {}", pendingActiveDays);
				DomainStatisticFromClient domainStatisticFromClient = new DomainStatisticFromClient();
				domainStatisticFromClient.setNumberDaysActive(pendingActiveDays);
				domainStatisticFromClient.setUpdateDate(preferences.daysActiveUpdateTime);
				domainStatisticFromClient.setCreateDate(System.currentTimeMillis());
				domainStatisticFromClient.setResourceActivityEntry(true);
				domainStatisticFromClient.setDateTimeMillis(statsPostTime);
				domainStatisticListFromClientList.add(domainStatisticFromClient);
			}

			if (domainStatistics.size() > 0) {
				// Detailed stats are sent per row when usage posting is enabled and approved
				if (sharedPrefs != null && sharedPrefs.getBoolean(PreferenceKey.STATS_POST_USAGE) && sharedPrefs.getMmcApprovedDetailedStats() != null && sharedPrefs.getMmcApprovedDetailedStats()) {
					for (ConnectionStat connStat : domainStatistics) {
						DomainStatisticFromClient domainStatisticFromClient = new DomainStatisticFromClient();
						domainStatisticFromClient.setDomain(connStat.domain);
						domainStatisticFromClient.setStatSource(connStat.statSource);
						domainStatisticFromClient.setConnectionType(connStat.connectionType);
						domainStatisticFromClient.setConnectionSubType(connStat.connectionSubType);
						domainStatisticFromClient.setTunnelled(connStat.tunnelled);
						domainStatisticFromClient.setOperatingMode(connStat.operatingMode);
						domainStatisticFromClient.setDomainCached(connStat.domainCached);
						domainStatisticFromClient.setOptimizationLevel(connStat.optimizationLevel);
						domainStatisticFromClient.setServerRegionHost(connStat.serverRegionHost);
						domainStatisticFromClient.setServerRegionPort(connStat.serverRegionPort);
						domainStatisticFromClient.setDateTimeMillis(statsPostTime);
						// Every counter is sent as a delta: the running total minus what was
						// already posted. For example, bytesInTotal 5000 with postedBytesInTotal
						// 3000 sends 2000.
						domainStatisticFromClient.setBytesInTotal(connStat.bytesInTotal - connStat.lastPostBytesInTotal);
						domainStatisticFromClient.setBytesInCachable(connStat.bytesInCachable - connStat.lastPostBytesInCachable);
						domainStatisticFromClient.setBytesOutTotal(connStat.bytesOutTotal - connStat.lastPostBytesOutTotal);
						domainStatisticFromClient.setBytesOutCachable(connStat.bytesOutCachable - connStat.lastPostBytesOutCachable);
						domainStatisticFromClient.setBytesOutFromCache(connStat.bytesOutFromCache - connStat.lastPostBytesOutFromCache);
						domainStatisticFromClient.setBytesInFromCache(connStat.bytesInFromCache - connStat.lastPostBytesInFromCache);
						domainStatisticFromClient.setBytesInFromNetworkChunkedProcessed(connStat.bytesInFromNetworkChunkedProcessed - connStat.lastPostBytesInFromNetworkChunkedProcessed);
						domainStatisticFromClient.setRequests(connStat.requestsTotal - connStat.lastPostRequestsTotal);
						domainStatisticFromClient.setRequestsFromCache(connStat.requestsServedFromCache - connStat.lastPostRequestsServedFromCache);
						domainStatisticFromClient.setRequestsCachable(connStat.requestsCachable - connStat.lastPostRequestsCachable);
						domainStatisticFromClient.setResponsesChunkedProcessed(connStat.responsesChunkedProcessed - connStat.lastPostResponsesChunkedProcessed);
						domainStatisticFromClient.setOpenConnectionCount(connStat.openConnectionsCount - connStat.lastPostOpenConnectionsCount);
						domainStatisticFromClient.setOpenConnectionDuration(connStat.openConnectionsDuration - connStat.lastPostOpenConnectionsDuration);
						domainStatisticFromClient.setDurationMillis(connStat.durationMillis - connStat.lastPostDurationMillis);
						domainStatisticFromClient.setDurationMillisFromCache(connStat.durationMillisFromCache - connStat.lastPostDurationMillisFromCache);
						domainStatisticFromClient.setOriginalContentLengthFromNetwork(connStat.originalContentLengthFromNetwork - connStat.lastPostOriginalContentLengthFromNetwork);
						domainStatisticFromClient.setCompressedContentLengthFromNetwork(connStat.compressedContentLengthFromNetwork - connStat.lastPostCompressedContentLengthFromNetwork);
						domainStatisticFromClient.setCompressedRequestsTotal(connStat.compressedRequestsTotal - connStat.lastPostCompressedRequestsTotal);
						domainStatisticFromClient.setCompressedRequestsLargerThanOriginal(connStat.compressedRequestsLargerThanOriginal - connStat.lastPostCompressedRequestsLargerThanOriginal);
						domainStatisticFromClient.setBytesOutEncrypted(connStat.bytesOutEncrypted - connStat.lastPostBytesOutEncrypted);
						domainStatisticFromClient.setBytesInEncrypted(connStat.bytesInEncrypted - connStat.lastPostBytesInEncrypted);
						domainStatisticFromClient.setBytesOutNonEncrypted(connStat.bytesOutNonEncrypted - connStat.lastPostBytesOutNonEncrypted);
						domainStatisticFromClient.setBytesInNonEncrypted(connStat.bytesInNonEncrypted - connStat.lastPostBytesInNonEncrypted);
						domainStatisticFromClient.setRequestsThrottled(connStat.requestsThrottled - connStat.lastPostRequestsThrottled);
						domainStatisticFromClient.setVideoSavings(connStat.videoSavings - connStat.lastPostVideoSavings);
						// The throttle rate, the signal level, the bond mode and the active
						// network are sent as they stand and not as deltas, because they are not
						// running totals.
						domainStatisticFromClient.setVideoThrottleRate(connStat.videoThrottleRate);
						domainStatisticFromClient.setDoubletapConnections(connStat.doubletappedConnections - connStat.lastPostDoubletappedConnections);
						domainStatisticFromClient.setUpdateDate(connStat.updateDate);
						domainStatisticFromClient.setCreateDate(connStat.createDate);
						domainStatisticFromClient.setResourceActivityEntry(false);
						
						if (MoboConfigInstance.get().getGlobal().isPostWifiSessionsToMmc()) {
							domainStatisticFromClient.setApType(connStat.apType);
							domainStatisticFromClient.setNetworkAccessPointId(connStat.networkAccessPointId);
							domainStatisticFromClient.setNetworkId(connStat.networkId);
						}
						else {
							domainStatisticFromClient.setApType(null);
							domainStatisticFromClient.setNetworkAccessPointId(null);
							domainStatisticFromClient.setNetworkId(null);
						}
						
						domainStatisticFromClient.setActiveNetwork(connStat.activeNetwork);
						domainStatisticFromClient.setDoubletapWinners(connStat.doubletapWinners - connStat.lastPostDoubletapWinners);
						domainStatisticFromClient.setSignalLevel(connStat.signalLevel);
						domainStatisticFromClient.setBondMode(connStat.bondMode);
						domainStatisticFromClient.setLoadBalanceThresholdDiff(connStat.lbThresholdDiff - connStat.lastPostLbThresholdDiff);
						domainStatisticFromClient.setConnections(connStat.connections - connStat.lastPostConnections);
						domainStatisticFromClient.setDoubletapSwitches(connStat.dtSwitches - connStat.lastPostDtSwitches);
						
						if (logger.isDebugEnabled()) {
							logger.debug(domainStatisticFromClient.toString());
						}
						domainStatisticListFromClientList.add(domainStatisticFromClient);
					}
				} else {
					//Aggregate the data into summaries
					StatAggregator statAggregator = new StatAggregator();
					statAggregator.aggregate(domainStatistics, statsPostTime);
					domainStatisticListFromClientList.addAll(statAggregator.aggregates.values());
				}
			}

			summarizedDomainStatisticResult.setDomainStatisticList(domainStatisticListFromClientList);
			logger.debug("Posting Domain Statistics to MMC={}, Start Date={},  End Date={}", domainStatisticListFromClientList.size(), lastStatsPostTime, statsPostTime);
		}
		return summarizedDomainStatisticResult;
	}


	/**
	 * Gets the AgentUtilTaskResults captured from the task execution
	 */
	private List<AgentUtilTaskResult> drainAgentUtilTaskResults() {

		List<AgentUtilTaskResult> taskResults = new ArrayList<>();

		// When memory is empty the persisted queue is loaded first; after draining it, the
		// persisted copy is removed so the same results are not posted twice.
		if (agentUtilTaskResults.size() == 0) {
			loadAgentUtilTaskResults();
		}

		synchronized(agentUtilTaskResults) {
			if(agentUtilTaskResults.size() > 0) {
				for (AgentUtilTaskResult taskResult : agentUtilTaskResults) {
					logger.debug("Adding taskResult: " + taskResult);
					taskResults.add(taskResult);
				}
				agentUtilTaskResults.clear();
				sharedPrefs.removePreference(PreferenceKey.AGENT_UTIL_TASK_RESULT_QUEUE);
			} else {
				// Returns null and not an empty list, and postLogs2 uses that to decide whether
				// task results, and so system info, are posted.
				return null;
			}
		}
		return taskResults;
	}

	/**
	 * Loads the persisted agent util task results queue
	 */
	@SuppressWarnings("unchecked")
	private void loadAgentUtilTaskResults()  {
		String serializedAgentUtilTaskResults = sharedPrefs.getString(PreferenceKey.AGENT_UTIL_TASK_RESULT_QUEUE);
		// Leaves the current list alone when nothing was persisted.
		if(null == serializedAgentUtilTaskResults) { return; }

		agentUtilTaskResults = jsonParser.parseLinkedList(serializedAgentUtilTaskResults, AgentUtilTaskResult.class);
	}

	private void postLogs2() throws WrappedException {
 		logger.warn("postLogs() elapsedTime started - Network Connected: {}, Connection Type: {}", networkState.enabled, networkState.connectionType);

		// Post Tasks
		getAgentMessages2(postInProgress.get());

		List<AgentUtilTaskResult> taskResults = drainAgentUtilTaskResults();

		// Post Statistics
		ResultEntry statisticsResultEntry = buildStatisticsResult();

		// Post Summary of non-MA browsing
		MoboManagerResult summaryManagerResult = buildManagerResult();

		// Post Log Events
		logEventBatch.clear();
		// Moves at most maxEventLogQueueSize entries out of the bounded queue; logEventBatch is
		// cleared first so entries from the last post are not sent again.
		int logEventMessageCount = eventLogQueue.drainTo(logEventBatch);
		List<MoboLoggingEventMessage> logEventMessages = new ArrayList<>(logEventMessageCount);

		MoboLoggingEventMessage newLogEvent = null;
		
		// A run of duplicates is closed once the last distinct event is older than the duplicate
		// window, so a summary line appears even when no new event arrives.
		if(lastLogEvent != null && lastLogEventTime != null) {
			long timeSinceLastEvent = new Date().getTime() - lastLogEventTime.getTime();
			if(timeSinceLastEvent > dupWindowMillis) {
				logEventMessages = appendDuplicateSummary(logEventMessages, lastLogEvent, duplicateLogCount);
				lastLogEvent = null;
				lastLogEventTime = null;
				duplicateLogCount = 0;
			}
		}

		final com.velledex.common.identity.Preferences localPreferences = preferencesManager.getActualPreferences();
		final String logAgentGuid = localPreferences.agentGuid;
		for (LogEntry logEvent : logEventBatch) {
			newLogEvent = MoboLoggingEventMessage.create(logAgentGuid, logEvent);
			
			boolean found = false;
			// Only events identical to the previous distinct event are counted, and not sent; any
			// different event first flushes the summary of the earlier run.
			if(lastLogEvent != null && newLogEvent.equals(lastLogEvent)) {
				found = true;
				duplicateLogCount++;
			}

			if(!found) {
				// at this point we know it is not the same message
				if(duplicateLogCount > 0) {
					logEventMessages = appendDuplicateSummary(logEventMessages, lastLogEvent, duplicateLogCount);
				}

				lastLogEvent = newLogEvent;
				lastLogEventTime = new Date();
				duplicateLogCount = 0;
				logEventMessages.add(newLogEvent);
			}
		}

		payloadMap.clear();

		final com.velledex.common.identity.Preferences localPreferences2 = preferencesManager.getActualPreferences();
		/**
		 * Post Statistical Results
		 */
		if (statisticsResultEntry != null) {
			logger.debug("Posting statistics to server: ");
			payloadMap.put(MoboPostLogType.STATS.getMessageTypeString(), Arrays.asList(statisticsResultEntry.managerResult));
		}

		if (summaryManagerResult != null) {
			logger.debug("Posting browser summary to server.");
			payloadMap.put(MoboPostLogType.NON_MOBO_SUMMARY.getMessageTypeString(), Arrays.asList(summaryManagerResult));
		}

		final boolean postTaskResultsForThisPost = taskResults != null;

		/**
		 * Post Agent Util Task Results
		 */
		if (postTaskResultsForThisPost) {
			logger.debug("Posting Agent task results to server: " + taskResults.size());
			payloadMap.put(MoboPostLogType.AGENT_UTIL.getMessageTypeString(), taskResults);
		}

		// Rounds the time down to a two-hour boundary, so system info is sent at most once for
		// each two-hour slot unless another trigger fires. For example, with an interval of
		// 7,200,000 ms, a time of 10,000,000 gives 7,200,000.
		long normalizedEndTime = (System.currentTimeMillis() / postInterval) * postInterval;

		if((MoboConfigInstance.get().getGlobal().isPostSystemInfoToMmc() && postTaskResultsForThisPost) ||
			   lastSystemInfoPost < normalizedEndTime ||
			   preferencesChanged) {
			preferencesChanged = false;

			/**
			 * Post System Information
			 */
			try {
				SystemInfoMessage systemInfoMessage = new SystemInfoMessage();
				systemInfoMessage.setSystemInfo(buildSystemInfo(objectStore, preferencesManager, sharedPrefs));
				systemInfoMessage.setServerDateTimeMillis(System.currentTimeMillis());
				List<SystemInfoMessage> systemInfoMessages = new ArrayList<>(1);
				systemInfoMessages.add(systemInfoMessage);
				payloadMap.put(MoboPostLogType.SYSTEM_INFO.getMessageTypeString(), systemInfoMessages);
			} catch (RuntimeException re) {
				logger.warn("Problem occurred while retrieving system info: " + re.getMessage(), re);
			}
			// This is recorded even when building system info failed, so a failure is not retried
			// until the next slot.
			lastSystemInfoPost = normalizedEndTime;
		}


		/**
		 * Post Log Events
		 */
		if (logEventMessages != null && logEventMessages.size() > 0) {
			logger.debug("Posting Log Events to server: ");
			payloadMap.put(MoboPostLogType.LOG_EVENT.getMessageTypeString(), logEventMessages);
		}

		if (payloadMap.size() > 0) {
			try {
				logger.warn("Java Version={}, isJ2objc={}", SystemUtils.JAVA_VERSION, System.getProperty("environment.j2objc"));
				//Write the payload - zipping it
				ConnectionType connectionType = networkState.connectionType;

				byte[] payload = ZipUtil.gzipString(payloadSerializer.serialize(payloadMap));
				int contentLength = payload.length;
				String contentType = "application/zip";

				Map<String, String> requestMap = buildBasicParameterMap(localPreferences2);
				requestMap.put(AgentRequestHeader.CONTENT_TYPE.getToken(), contentType);
				requestMap.put(AgentRequestHeader.CONTENT_LENGTH.getToken(), String.valueOf(contentLength));
				requestMap.put(AgentRequestHeader.CONNECTION_TYPE.getToken(), connectionType.toString());
				final Long mmcStartTime = System.currentTimeMillis();
				mmcCommunications.sendRpc("postLogs", sharedPrefs.getString(PreferenceKey.MMC_ADDRESS), requestMap, payload, false);
				postFailed = false;
				logger.debug("postLogs() - Writing payload complete: bytes={}, MMC call elapsedTime(ms)={}", contentLength, System.currentTimeMillis()-mmcStartTime);
			} catch (IOException ex) {
				logger.warn("Error posting logs.", ex);
			} catch (Throwable throwable) {
				logger.error("Unexpected error posting logs", throwable);
				if(throwable instanceof OutOfMemoryError) {
					logger.error("OutOfMemoryERror posting logs, payloadMap size: " + payloadMap.size(), throwable);
					throw new OutOfMemoryError(throwable.getMessage());
				}
			} finally {
				// On a failed post, only the parts that can be restored are put back: stat series
				// and account usage, browser summaries, and log events. Task results and system
				// info are not requeued.
				if (postFailed) {
					logger.warn("postLogs failed - try again in " + getSleepTime() / 1000 + " seconds ");
					if (statisticsResultEntry != null) {
						recordUsageSnapshot(statisticsResultEntry.snapshot);
					}
					if (summaryManagerResult != null) {
						requeueManagerResult(summaryManagerResult);
					}
					if (logEventMessages != null && logEventMessages.size() > 0) {
						requeueLogEvents(logEventMessages);
					}
				}
			}
		} else {
			postFailed = false;
		}

		//Write any logged statistics to debug file
		final File statsDebugFile = StatReporter.resolveLogFile(MoboConfigInstance.get().getGlobal().getStatsDebugFile());
		LogFileWriter debugWriter = statisticsResults.counter;
		debugWriter.lock.lock();
		try {
			debugWriter.file = statsDebugFile;
		} finally {
			debugWriter.lock.unlock();
		}
		try {
			statisticsResults.counter.writeLines(statisticsResults.pendingLines);
		} catch(IOException ioe) {
			StatReporter.LOG.warn("Unable to write to stats debug file: " + statisticsResults.counter.file);
		}

		final long thisMmcPostTime = mmcContext.now();

		/**
		 * Post Network Access Points
		 */
		if(MoboConfigInstance.get().getGlobal().isTrackWifiAps()) {
			logger.debug("postNetworkAccessPoints");
			ConnectionType connectionType = networkState.connectionType;
			if ( connectionType != ConnectionType.ROAMING
				&& ( connectionType == ConnectionType.WIFI
				|| (MoboConfigInstance.get().getGlobal().isPostStatsToMmcOverWifiOnly() == false))) {
				
				preferencesManager.getActualPreferences();

				logger.debug("postNetworkAccessPoints started - Network Connected: " + networkState.enabled);

				NetworkAccessPointResult buildNetworkAccessResult = buildNetworkAccessPointResult();

				if (buildNetworkAccessResult != null) {
					logger.debug("Posting Network Access Points to server: " + buildNetworkAccessResult.getNetworkAccessPointList().size());
					payloadMap.clear();
					payloadMap.put(MoboPostLogType.WIFI_SESSIONS.getMessageTypeString(), Arrays.asList(buildNetworkAccessResult));

					boolean accessPointsPosted = false;

					try {
						ClientMessage clientMessage = new ClientMessage();
						List<Message> messageList = new ArrayList<>();
						messageList.add(buildNetworkAccessResult);
						clientMessage.setItemList(messageList);

						byte[] payload = ZipUtil.gzipString(jsonParser.toJson(clientMessage));

						int contentLength = payload.length;

						Map<String, String> requestMap = buildBasicParameterMap(preferences);
						requestMap.put(AgentRequestHeader.CONTENT_TYPE.getToken(), "application/zip");
						requestMap.put(AgentRequestHeader.CONTENT_LENGTH.getToken(), String.valueOf(contentLength));
						requestMap.put(AgentRequestHeader.CONNECTION_TYPE.getToken(), connectionType.toString());

						if (scheduler.shouldPostLogs(connectionType, preferences) == false) {
							logger.debug("postNetworkAccessPoints() skipped - 'Post to MMC over WiFi only' and not connected to WiFi");
						} else {

							if (!J2ObjcEnvironment.isJ2objc()) {
								mmcCommunications.sendControlMessage("postNetworkAccessPoints", requestMap, payload, false, sharedPrefs, logger);
							} else {
								mmcCommunications.sendMessage("postNetworkAccessPoints", requestMap, payload, sharedPrefs);
							}

							accessPointsPosted = true;
							logger.debug("Writing NetworkAccessPoints payload complete: bytes=" + contentLength + ", Connection Type=" + connectionType.toString());
						}
					} catch (Throwable throwable) {
						logger.error("Unexpected error posting Network Access Points - {}", throwable.getLocalizedMessage(), throwable);
						// Out of memory error with the payload map - rethrow for the caller to restart
						if (throwable instanceof OutOfMemoryError) {
							// An OutOfMemoryError is thrown again so that runTasks can record the
							// reason and restart.
							throw new OutOfMemoryError(throwable.getMessage());
						}
					} finally {
						// Access points and WiFi sessions are marked as posted in the database
						// only after a send that did not throw.
						if (accessPointsPosted) {
							logger.debug("postNetworkAccessPoints finally");
							if (buildNetworkAccessResult.getNetworkAccessPointList().size() > 0) {
								int changedRows = 0;
								changedRows = NetworkAccessPointUpdater.updateAccessPoints(networkAccessPoints, thisMmcPostTime, networkAccessPointSource, logger);
								logger.debug("Update NetworkAccessPoints in database: " + changedRows);
							}
						}
					}
				}
			} else {
				logger.debug("postNetworkAccessPoints() skipped - 'Post to MMC over WiFi only' and not connected to WiFi");
			}
		}

		/**
		 * Post General Statistics
		 */
		if (isStatsEnabled()) {
			boolean needMoreStatsUpdates = true;

			while(needMoreStatsUpdates) {
				// keep posting while full batches of domain statistics remain
				needMoreStatsUpdates = postStats2(thisMmcPostTime);
			}

			/**
			 * Post WiFi Sessions
			 */

			logger.debug("postWifiSessionsToMmc={}", MoboConfigInstance.get().getGlobal().isPostWifiSessionsToMmc());
			if (MoboConfigInstance.get().getGlobal().isPostWifiSessionsToMmc()) {
				ConnectionType connectionType = networkState.connectionType;
				if( connectionType != ConnectionType.ROAMING
					&& ( connectionType == ConnectionType.WIFI
					|| (MoboConfigInstance.get().getGlobal().isPostStatsToMmcOverWifiOnly() == false))) {
					
					preferencesManager.getActualPreferences();
	
					logger.debug("postWifiSessions started - Network Connected: " + networkState.enabled);
					
					WifiSessionsResult buildWifiSessionsResult = buildWifiSessionsResult(thisMmcPostTime);
					
					if (buildWifiSessionsResult != null) {
						
						logger.warn("Posting Wifi Sessions to server: number of rows={}", buildWifiSessionsResult.getWifiSessionsList().size());
						
						payloadMap.clear();
						payloadMap.put(MoboPostLogType.WIFI_SESSIONS.getMessageTypeString(), Arrays.asList(buildWifiSessionsResult));
						
						boolean wifiSessionsPosted = false;
						
						try {
							ClientMessage clientMessage = new ClientMessage();
							List<Message> messageList = new ArrayList<>();
							messageList.add(buildWifiSessionsResult);
							clientMessage.setItemList(messageList);
	
							byte[] payload = ZipUtil.gzipString(jsonParser.toJson(clientMessage));
	
							int contentLength = payload.length;
							Map<String, String> requestMap = buildBasicParameterMap(preferences);
							requestMap.put(AgentRequestHeader.CONTENT_TYPE.getToken(), "application/zip");
							requestMap.put(AgentRequestHeader.CONTENT_LENGTH.getToken(), String.valueOf(contentLength));
							requestMap.put(AgentRequestHeader.CONNECTION_TYPE.getToken(), connectionType.toString());
	
							if (scheduler.shouldPostLogs(connectionType, preferences) == false) {
								logger.debug("postWifiSessions() skipped - 'Post to MMC over WiFi only' and not connected to WiFi");
							} else {
	
								if (!J2ObjcEnvironment.isJ2objc()) {
									mmcCommunications.sendControlMessage("postWifiSessions", requestMap, payload, false, sharedPrefs, logger);
								} else {
									mmcCommunications.sendMessage("postWifiSessions", requestMap, payload, sharedPrefs);
								}
								
								wifiSessionsPosted = true;
								logger.debug("Writing Wifi Sessions payload complete: bytes={}, Connection Type={}", contentLength, connectionType.toString());
							}
						} catch (Throwable throwable) {
							logger.error("Unexpected error posting Wifi Sessions - {}", throwable.getLocalizedMessage(), throwable);
							// Out of memory error with the payload map - rethrow for the caller to restart
							if (throwable instanceof OutOfMemoryError) {
								throw new OutOfMemoryError(throwable.getMessage());
							}
						} finally {
							if (wifiSessionsPosted) {
								logger.debug("postWifiSessions finally");
								if (buildWifiSessionsResult.getWifiSessionsList().size() > 0) {
									int changedRows = 0;
									changedRows = WifiSessionAggregator.updateWifiSessions(wifiSessions, thisMmcPostTime, wifiSessionsSource, logger);
									logger.debug("Update Wifi Sessions in database: {}", changedRows);
								}
							}
						}
					}
				}
				else {
					logger.debug("postWifiSessions() skipped - 'Post to MMC over WiFi only' and not connected to WiFi");
				}
			}
		} else {
			// With stats turned off, the last post time is still moved forward so stale rows are
			// not posted once stats are turned back on.
			statsPostFailed = false;
			logger.debug("Updating MMC last post time: " + thisMmcPostTime);
			com.velledex.common.identity.Preferences pref = preferencesManager.getActualPreferences();
			pref.lastMmcPostTime = thisMmcPostTime;
			try {
				preferencesManager.updateObject(pref);
			} catch (Throwable e) {
				logger.error("Error updating last MMC post time", e);
			}
			logger.debug("getStatsEnabled() is false...");
		}
	}

	private static void requeueLogEvents(List<MoboLoggingEventMessage> logEventMessages) {
		// The events are put back at the head of the queue in reverse order, which keeps their
		// original order; once the bounded queue is full the rest, the oldest ones, are dropped.
		for(int i = logEventMessages.size()-1; i >= 0; i--) {
			boolean success = eventLogQueue.offerFirst(logEventMessages.get(i).getLogEvent());
			if(!success) {
				return;
			}
		}
	}

	private void recordUsageSnapshot(UsageSnapshot snapshot) {
		for(MeasurementSeries measurementSeries : snapshot.entries) {
			statisticsResults.addStat(measurementSeries);
		}

		Set<Account2> accounts = snapshot.accountStats.keySet();
		for (Account2 account : accounts) {
			AccountUsageStat usageStat = snapshot.accountStats.get(account);
			accountUsageTracker.recordUsage(account, usageStat.getUsage(), usageStat.getMaxUsage());
		}
	}


	/**
	 * Adds a MoboManagerResult that was not posted back to the queue for requeuing.
	 * @param moboManagerResult previosly posted values
	 */
	private void requeueManagerResult(MoboManagerResult moboManagerResult) {
		synchronized(statKeyQueue) {
			pendingStatistics.addAll(moboManagerResult.getStatisticResultList());
		}
	}

	/**
	 * Posts the pending domain statistics to the MMC.
	 * @return true when a full batch was posted and more statistics remain
	 */
	private boolean postStats2(long thisMmcPostTime) {

		ConnectionType connectionType = networkState.connectionType;
		
		// Nothing is posted while roaming unless roaming calls are allowed, or while off WiFi when
		// WiFi-only posting is on.
		if ( (connectionType == ConnectionType.ROAMING 
			  && MoboConfigInstance.get().getGlobal().isCallMmcWhenRoaming() == false)
			|| (connectionType != ConnectionType.WIFI
			    && MoboConfigInstance.get().getGlobal().isPostStatsToMmcOverWifiOnly())) {
			logger.debug("postStats() skipped - 'isPostStatsToMmcOverWifiOnly = true' and not connected to WiFi");
			return false;
		}
		
		Boolean mmcApprovedDetailedStats = sharedPrefs.getMmcApprovedDetailedStats();
		// Approval is requested only while it is unknown and usage posting is enabled.
		if(mmcApprovedDetailedStats == null && sharedPrefs.getBoolean(PreferenceKey.STATS_POST_USAGE)) {
			sendApproveDetailedStats();
		}

		/** Ensure that we refresh the last post time since this code may be called while it's being updated */
		com.velledex.common.identity.Preferences localPreferences = preferencesManager.getActualPreferences();
		// Taken from the stored preferences each time, so a time already moved by an earlier batch
		// in the same loop is used.
		lastStatsPostTime = localPreferences.lastMmcPostTime;

		logger.debug("postStats - Network Connected: {} Start: {} End: {} Days Active: {} Days Active Last Posted: {}",
				networkState.enabled,
				DateFormatter.formatDate(lastStatsPostTime,"yyyy-MM-dd HH:mm:ss.SS"),
				DateFormatter.formatDate(thisMmcPostTime, "yyyy-MM-dd HH:mm:ss.SS"), preferences.daysActive, preferences.daysActiveLastPosted);

		boolean moreStatsToPost = false;
		long updateDate = thisMmcPostTime;

		/** SEND DOMAIN STATISTICS **/
		if (pendingDomainResult == null) {
			pendingDomainResult = buildDomainStatistics(lastStatsPostTime, thisMmcPostTime);
		}
		int changedRows = 0;

		if (pendingDomainResult != null) {
			logger.warn("MMC: Posting Domain Statistics to server: {}", pendingDomainResult.getDomainStatisticList().size());

			payloadMap.clear();
			payloadMap.put(MoboPostLogType.DOMAIN_STATISTICS.getMessageTypeString(), Arrays.asList(pendingDomainResult));

			boolean domainStatsPosted = false;
			try {

				ClientMessage clientMessage = new ClientMessage();
				List<Message> messageList = new ArrayList<>();
				messageList.add(pendingDomainResult);
				clientMessage.setItemList(messageList);

				byte[] payload = ZipUtil.gzipString(jsonParser.toJson(clientMessage));

				int contentLength = payload.length;

				Map<String, String> requestMap = buildBasicParameterMap(preferences);
				requestMap.put(AgentRequestHeader.CONTENT_TYPE.getToken(), "application/zip");
				requestMap.put(AgentRequestHeader.CONTENT_LENGTH.getToken(), String.valueOf(contentLength));
				requestMap.put(AgentRequestHeader.CONNECTION_TYPE.getToken(), connectionType.toString());

				if(scheduler.shouldPostLogs(connectionType, preferences) == false) {
					logger.debug("postStats() skipped - 'Post to MMC over WiFi only' and not connected to WiFi");
					return false;
				} else {

					if(!J2ObjcEnvironment.isJ2objc()) {
						mmcCommunications.sendControlMessage("postStats", requestMap, payload, false, sharedPrefs, logger);
					} else {
						mmcCommunications.sendMessage("postStats", requestMap, payload, sharedPrefs);
					}

					domainStatsPosted = true;
					// A batch counts as full only when the query returned exactly
					// domainStatBatchSize (50) rows; a batch of 50 asks the caller to post again,
					// while 49 or fewer, or more than 50, ends the loop.
					moreStatsToPost = domainStatistics.size() == domainStatBatchSize;
					if (moreStatsToPost) {
						List<DomainStatisticFromClient> stats = pendingDomainResult.getDomainStatisticList();
						// With more batches pending, the post time is moved only to the update
						// date of the last row sent, so the next query resumes from that point and
						// not from thisMmcPostTime; for example, if row 50 was updated at 1000 and
						// the post happens at 5000, lastMmcPostTime becomes 1000.
						updateDate = stats.get(stats.size() - 1).getUpdateDate();
					}

					logger.debug("Writing Domain Statistics payload complete: bytes={}, moreStatsToPost={}, Connection Type={}", contentLength, moreStatsToPost, connectionType.toString());
				}

			} catch (Throwable throwable) {
				logger.error("Unexpected error posting Domain Statistics", throwable);
				// Out of memory error with the payload map - rethrow for the caller to restart
				if (throwable instanceof OutOfMemoryError) {
					throw new OutOfMemoryError(throwable.getMessage());
				}
			} finally {
				if(domainStatsPosted) {
					statsPostFailed = false;
					if (pendingDomainResult.getDomainStatisticList().size() > 0) {
						changedRows = updateDomainStatisticsInDb(thisMmcPostTime);
						logger.debug("Update Domain Statistics in database: {} post count: {}", changedRows, ++postCount);
					}
					// Cleared only after a successful send; if the send throws, the result stays
					// in place for the next attempt.
					pendingDomainResult = null;
				}
			}
		} else {
			statsPostFailed = false;
		}

		if (statsPostFailed) {
			logger.warn("postStats failed - try again in {}", getSleepTime() / 1000 + " seconds ");
		} else {
			logger.info("Updating MMC last post time: {}", updateDate);
			localPreferences = preferencesManager.getActualPreferences();
			localPreferences.lastMmcPostTime = updateDate;
			try {
				preferencesManager.updateObject(localPreferences);
			} catch (Throwable e) {
				logger.error("Error updating global stats", e);
			}
		}

		// Returns true only when a full batch went out and nothing failed, so a failed send cannot
		// make postLogs2 loop forever.
		return moreStatsToPost && !statsPostFailed;
	}

	/**
	 * Marks the posted domain statistics in the database and records the posted days active.
	 * @return the number of updated rows
	 */
	private int updateDomainStatisticsInDb(long thisMmcPostTime) {
		if (domainStatisticSource == null) {
			logger.warn("DomainStatistic date source not configured, skipping processing");
			return 0;
		}

		// newActiveDays still holds the value from the build of this batch, so
		// daysActiveLastPosted moves only for a batch that carried the active-days record.
		if (newActiveDays > 0) {
			preferences = preferencesManager.getActualPreferences();
			preferences.daysActiveLastPosted = pendingActiveDays;
			pendingActiveDays = 0;
			try {
				preferencesManager.savePreferences(preferences);
			} catch (StorageException se) {
				logger.error("ODB error saving preferences", se);
			}
		}

		int changedRows;
		try {
			domainStatisticSource.open();
			changedRows = J2ObjcEnvironment.isJ2objc()
				? domainStatisticSource.markPosted(domainStatistics, thisMmcPostTime)
				: domainStatisticSource.markPosted(domainStatistics, thisMmcPostTime);
		} catch (SQLException se) {
			logger.error("Updating Post to MMC date for DomainStatisticDataSource", se);
			changedRows = 0;
		}
		return changedRows;
	}

	/**
	 * Builds the statistics result from the queued stat keys.
	 * @return the result and the snapshot used to requeue it, or null when there is nothing to post
	 */
	private ResultEntry buildStatisticsResult() {
		// With stats turned off the queued keys and usage are thrown away so they do not build up.
		if (!isStatsEnabled()) {
			synchronized (statKeyQueue) {
				statKeyQueue.clear();
			}
			accountUsageTracker.clear();
			return null;
		}

		UsageSnapshot snapshot = new UsageSnapshot();
		MoboManagerResult managerResult = new MoboManagerResult();
		managerResult.setAgentGuid(preferences.agentGuid);
		List<StatisticResult> statisticResults = new ArrayList<>();
		long currentTimeMillis = System.currentTimeMillis();
		// latest end time posted per sync stat key
		Map<Object, Long> lastSyncEndTimes = new HashMap<>();

		synchronized (statKeyQueue) {
			for (MeasurementSeries measurementSeries : statKeyQueue) {
				AbstractStat statKey = measurementSeries.stat;
				AccountStat accountStat = new AccountStat();
				StatRecord account;
				String url;
				String statKeyType;
				if (statKey instanceof SessionStat) {
					SessionStat pageStat = (SessionStat) statKey;
					account = pageStat.statRecord;
					url = pageStat.getUrl();
					statKeyType = "page";
				} else if (statKey instanceof HandleStat) {
					HandleStat objectStat = (HandleStat) statKey;
					account = objectStat.statRecord;
					url = objectStat.getUrl();
					statKeyType = "object";
				} else {
					if (!(statKey instanceof TimedStat)) {
						logger.warn("Unmapped statKey type: " + statKey.getClass().getName());
						continue;
					}
					TimedStat syncStat = (TimedStat) statKey;
					account = syncStat.statRecord;
					url = syncStat.getUrl();
					statKeyType = "sync";
				}
				if (account == null) {
					logger.warn("Cant find account for statKey: " + statKey);
					continue;
				}
				// The measurement series goes into the snapshot before its statistics are built,
				// so a failed post can hand the raw series back to statisticsResults.
				snapshot.entries.add(measurementSeries);
				logger.trace("Adding stat: uid=" + account.port + ", appType=" + account.address + ", online=" + account.encrypted + ", usedCache=" + account.cached
						+ ", user=" + account.host + ", url=" + account.name + ", readCacheMode=" + account.region + ", statSource=" + account.version
						+ ", statSourceVersion=" + account.label + ", statKeyType=" + statKeyType);
				accountStat.setUrl(account.name);
				accountStat.setAppType(account.address);
				accountStat.setUid(account.port);
				accountStat.setOnline(account.encrypted);
				accountStat.setUsedCache(account.cached);
				accountStat.setUser(account.host);
				accountStat.setReadCacheMode(account.region);
				accountStat.setStatSource(account.version);
				accountStat.setStatSourceVersion(account.version != null && account.label == null ? SoftwareUpdater.getCurrentVersion().toString() : account.label);
				StatisticResult statisticResult = new StatisticResult();
				statisticResult.setStatKeyType(statKeyType);
				statisticResult.setAccountStat(accountStat);
				statisticResult.setUrl(url);
				for (Measurement measurement : measurementSeries.measurements) {
					Statistic statistic = new Statistic();
					statistic.setStartTimeMillis(measurement.startTime);
					statistic.setEndTimeMillis(measurement.endTime);
					if (statKey instanceof TimedStat) {
						long endTime = measurement.endTime;
						Long lastEndTime = lastSyncEndTimes.get(statKey.key());
						if (lastEndTime != null) {
							// Within one post, a sync measurement that ends earlier than one
							// already taken for the same key is dropped; equal or later end times
							// are kept and become the new maximum.
							if (lastEndTime > endTime) {
								continue;
							}
							lastSyncEndTimes.put(statKey.key(), endTime);
						} else {
							lastSyncEndTimes.put(statKey.key(), endTime);
						}
						logger.info("Added sync stat: " + statKey.getUrl());
					}
					Map<String, String> statValues;
					if (measurement.getTags() != null) {
						statValues = new HashMap<>();
						for (String valueName : measurement.getTags().keySet()) {
							statValues.put(valueName, measurement.getTags().get(valueName));
						}
						statistic.setStatValueMap(statValues);
					} else {
						statValues = null;
					}
					statistic.setStatValueMap(statValues);
					statisticResult.getStatisticList().add(statistic);
				}
				// A sync result whose measurements were all dropped is not sent; page and object
				// results are sent even when they are empty.
				if (!(statKey instanceof TimedStat) || statisticResult.getStatisticList().size() != 0) {
					statisticResults.add(statisticResult);
				}
			}
			statKeyQueue.clear();
		}

		if (statisticResults.size() > 0) {
			managerResult.setStatisticResultList(statisticResults);
		}
		Map<AccountStat, AccountUsageStat> accountUsage = new HashMap<>();
		accountUsageTracker.flush(snapshot, accountUsage, currentTimeMillis);
		if (accountUsage.size() > 0) {
			managerResult.setAccountUsageResultMap(accountUsage);
		}
		// Returns null when there are neither statistics nor account usage to send, and the disk
		// space is then not computed.
		if (statisticResults.size() <= 0 && accountUsage.size() <= 0) {
			return null;
		}
		long availableSpace = new File(AppDirectory.USER_DIR.toString()).getFreeSpace() + cacheAllocator.usedSize.longValue();
		// The disk-space figure is cachePercent of the free space plus the reserved bytes. For
		// example, 40% of 1000 MB free plus 200 MB reserved gives 480 MB.
		managerResult.setDiskSpace(cacheAllocator.cachePercent * availableSpace / 100L);
		return new ResultEntry(snapshot, managerResult);
	}

	/**
	 * Builds the browser summary result.
	 * @return the result, or null when there is nothing to post
	 */
	private MoboManagerResult buildManagerResult() {
		// With stats turned off the browser summary buckets are emptied for the same reason.
		if (!isStatsEnabled()) {
			synchronized (statKeyQueue) {
				StatBucketAggregator summaryTracker = statisticsResults.aggregator;
				summaryTracker.lock.lock();
				try {
					for (StatBucketAggregator.AggregateBucket bucket : summaryTracker.aggregates.values()) {
						bucket.entries.clear();
					}
				} finally {
					summaryTracker.lock.unlock();
				}
				return null;
			}
		}

		List<StatisticResult> statisticResults = new ArrayList<>();
		synchronized (statKeyQueue) {
			statisticResults.addAll(collectBrowserSummaries());
		}
		if (statisticResults.size() > 0) {
			MoboManagerResult managerResult = new MoboManagerResult();
			managerResult.setAgentGuid(preferences.agentGuid);
			managerResult.setStatisticResultList(statisticResults);
			return managerResult;
		}
		return null;
	}

	/**
	 * Returns the requeued statistics, or the browser summaries once per summary interval.
	 */
	private List<StatisticResult> collectBrowserSummaries() {
		// Requeued statistics from a failed post are sent first, and the new summaries wait for a
		// later call.
		if (pendingStatistics.size() > 0) {
			ArrayList<StatisticResult> requeued = new ArrayList<>(pendingStatistics);
			pendingStatistics.clear();
			return requeued;
		}

		long summaryInterval = MoboConfigInstance.get().getGlobal().getBrowserStatsSummaryInterval() * 60L * 1000L;
		// Like the system-info slot, summaries are produced only once for each summary-interval
		// period; a configured interval of 0 would divide by zero here.
		long periodStart = System.currentTimeMillis() / summaryInterval * summaryInterval;
		if (lastSummaryTime < periodStart) {
			List<StatBucketAggregator.StatEntry> summaries = statisticsResults.aggregator.drainEntries();
			List<StatisticResult> summaryResults = new LinkedList<>();
			for (StatBucketAggregator.StatEntry summary : summaries) {
				StatisticResult statisticResult = new StatisticResult();
				AccountStat accountStat = new AccountStat();
				int firstAccountId = SpecialAccountIds.firstAccountId;
				// Summary rows use the account id just below the first real account id, which
				// keeps them apart from per-account statistics.
				accountStat.setUid(firstAccountId - 1);
				accountStat.setOnline(summary.onlineStatus == StatBucketAggregator.OnlineStatus.ONLINE);
				accountStat.setUsedCache(summary.cacheStatus == StatBucketAggregator.CacheStatus.CACHE_HIT);
				accountStat.setReadCacheMode(summary.userName);
				accountStat.setStatSource(summary.appType);
				accountStat.setStatSourceVersion(summary.statSource);
				accountStat.setUrl("");
				accountStat.setReadCacheMode(summary.userName);
				accountStat.setStatSource(summary.appType);
				accountStat.setStatSourceVersion(summary.statSource);
				statisticResult.setAccountStat(accountStat);
				statisticResult.setUrl("");
				Statistic statistic = new Statistic();
				statistic.setStartTimeMillis(summary.windowStart);
				statistic.setEndTimeMillis(summary.windowEnd);
				statistic.addStatValue("BYTES_TOTAL", Long.toString(summary.totalBytes));
				statistic.addStatValue("COUNT", Long.toString(summary.count));
				statistic.addStatValue("DURATION_TOTAL", Long.toString(summary.totalDuration));
				statistic.addStatValue("DURATION_MAXIMUM", Long.toString(summary.maxDuration));
				LinkedList<Statistic> statistics = new LinkedList<>();
				statistics.add(statistic);
				statisticResult.setStatisticList(statistics);
				statisticResult.setStatKeyType(summary.category.toString().toLowerCase());
				summaryResults.add(statisticResult);
			}
			lastSummaryTime = periodStart;
			return summaryResults;
		}
		return Collections.emptyList();
	}
	
	private static List<MoboLoggingEventMessage> appendDuplicateSummary(List<MoboLoggingEventMessage> logEventMessages, MoboLoggingEventMessage lastLogEvent, int dupCount) {
		// Runs shorter than the configured duplicate count are dropped without any summary line,
		// so those repeats are never reported.
		if(dupCount < MoboConfigInstance.get().getGlobal().getDupMessageCount()) {
			// Message count under min threshold, return passed-in list
			return logEventMessages;
		}
		
		LogEntry dupLog = new LogEntry();
		dupLog.exceptionType = lastLogEvent.getLogEvent().exceptionType;
		dupLog.loggerName = lastLogEvent.getLogEvent().loggerName;
		dupLog.maxLength = lastLogEvent.getLogEvent().maxLength;
		dupLog.stackTrace = lastLogEvent.getLogEvent().stackTrace;
		dupLog.threadName = lastLogEvent.getLogEvent().threadName;

		long dupTimestamp = System.currentTimeMillis();
		List<MoboLoggingEventMessage> newLogEventMessages = logEventMessages;
		String dupMessage = "DUPLICATES (" + dupCount + ") - " + lastLogEvent.getLogEvent().message;
		dupLog.timestamp = dupTimestamp;
		dupLog.message = dupMessage;
		MoboLoggingEventMessage dupLogEvent = MoboLoggingEventMessage.create(lastLogEvent.getAgentGuid(), dupLog);
		// Adds to the list passed in and returns that same list.
		newLogEventMessages.add(dupLogEvent);
	
		return newLogEventMessages;
	}

	/**
	 * Adds an Agent Util Task Result to the queue that is persisted and posted to the MMC
	 *
	 * @param taskResult the Agent Util Task Result
	 */
	@Override
	public final void recordResult(AgentUtilTaskResult taskResult) {

		if(taskResult.getResultCode() != null) {
			taskResult.setSuccessFlag(taskResult.getResultCode().equals("OK"));
		}

		synchronized(agentUtilTaskResults) {
			if (agentUtilTaskResults.size() == 0) {
				loadAgentUtilTaskResults();
			}

			// Once the queue holds more than 1000 entries, the oldest (last) entry is dropped
			// before the new one goes to the front, so the queue stays at roughly 1001 at most.
			if (agentUtilTaskResults.size() > 1000) {
				AgentUtilTaskResult toss = agentUtilTaskResults.removeLast();
				logger.warn("addAgentUtilTaskResult: max queue size exceeded, removed={}", toss);
			}

			agentUtilTaskResults.addFirst(taskResult);

			// The whole queue is saved on each result so that results survive a restart before the
			// next post.
			String json = jsonParser.toJson(agentUtilTaskResults);

			sharedPrefs.setString(PreferenceKey.AGENT_UTIL_TASK_RESULT_QUEUE, json);
		}
	}

	private WifiSessionsResult buildWifiSessionsResult(long thisMmcPostTime) {
		
		if (wifiSessionsSource == null) {
			logger.error("WifiSessions data source is NOT configured, skipping processing");
			return null;
		}

		try {
			wifiSessionsSource.open();
			wifiSessions = wifiSessionsSource.selectAllToPostToMmc();
		} catch (SQLException se) {
			logger.error("Gathering sessions for WifiSessionsDataSource", se);
		}

		List<WifiSessionsFromClient> wifiSessionsFromClientList = new ArrayList<>();
		if (wifiSessions.size() > 0) {
			WifiSessionsResult wifiSessionsResult = new WifiSessionsResult();
			wifiSessionsResult.agentGuid = preferences.agentGuid;
			wifiSessionsResult.setServerDateTimeMillis(lastStatsPostTime);
	
			wifiSessionsFromClientList = WifiSessionAggregator.summarizeWifiSessions(wifiSessions, thisMmcPostTime, logger);
			wifiSessionsResult.setWifiSessionsList(wifiSessionsFromClientList);
			logger.warn("Posting Wifi Sessions to MMC: raw={} summarized={}", wifiSessions.size(), wifiSessionsFromClientList.size());
			return wifiSessionsResult;
		} else {
			return null;
		}
	}
	
	private NetworkAccessPointResult buildNetworkAccessPointResult() {

		if (networkAccessPointSource == null) {
			logger.warn("NetworkAccessPoint data source is NOT configured, skipping processing");
			return null;
		}

		try {
			networkAccessPointSource.open();
			networkAccessPoints = networkAccessPointSource.selectAllToPostToMmc();

		} catch (SQLException se) {
			logger.error("Gathering rows for networkAccessPointDataSource", se);
		}

		List<NetworkAccessPointFromClient> netAccessPointFromClientList = new ArrayList<>();
		if (networkAccessPoints.size() > 0) {
			NetworkAccessPointResult netApResult = new NetworkAccessPointResult();
			netApResult.agentGuid = preferences.agentGuid;
			netApResult.setServerDateTimeMillis(lastStatsPostTime);

			for ( CacheSummary cacheAp : networkAccessPoints ) {
				NetworkAccessPointFromClient netAPFromClient = new NetworkAccessPointFromClient();
				netAPFromClient.setApType( cacheAp.apType );
				netAPFromClient.setNetworkAccessPointId( cacheAp.networkAccessPointId );
				netAPFromClient.setNetworkId( cacheAp.networkId );
				netAPFromClient.setCellType( cacheAp.cellType );
				netAPFromClient.setLatitude( cacheAp.latitude );
				netAPFromClient.setLongitude( cacheAp.longitude );
				netAPFromClient.setMoreInfoClient( cacheAp.moreInfoClient );
				netAccessPointFromClientList.add( netAPFromClient );
			}

			netApResult.setNetworkAccessPointList(netAccessPointFromClientList);
			logger.warn("Posting Network Access Points to MMC: " + netAccessPointFromClientList.size());
			return netApResult;
		} else {
			return null;
		}
	}

	/**
	 * Clears the agent guid
	 */
	private void resetAgentGuid() {
		preferences.agentGuid = "";
		try {
			preferencesManager.savePreferences(preferences);
		} catch (StorageException ex) {
			errorReporter.log("Error updating MCOG/MCAG in preferences", ex);
			logger.error("Error updating MCOG/MCAG in preferences", ex);
		}

	}

	private static MoboSystemInfo buildSystemInfo(StorageManager objectStore, PreferencesStore preferencesManager, Preferences sharedPrefs) {

		MoboSystemInfo systemInfo = new MoboSystemInfo();
		
		systemInfo.setClientVersion(SoftwareUpdater.getCurrentVersion().toString());

		Map<String, String> apiTestLicenseInfo = new HashMap<>();
		// This sets the static deviceGuidInfo as a side effect.
		deviceGuidInfo = DeviceId.resolveStored(deviceId, phoneNumber, sharedPrefs);
		apiTestLicenseInfo.put("DEVICE_GUID_TYPE", deviceGuidInfo.type.toString());
		systemInfo.setLicenseInfo(apiTestLicenseInfo);

		// build preferences
		if (preferencesManager != null) {
			try {
				com.velledex.common.identity.Preferences localPreferences = preferencesManager.getActualPreferences();

				systemInfo.setAgentGuid(localPreferences.agentGuid);
				systemInfo.setOwnerGuid(localPreferences.ownerGuid);

				systemInfo.setPreferences(localPreferences);

				// Saves the preferences again while building the system info.
				preferencesManager.savePreferences(localPreferences);

			} catch (StorageException se) {
				logger.error("Unable to update global preferences", se);
				errorReporter.log("Unable to update global preferences", se);
			}
		}

		// objectStore size
		if(objectStore != null) {
			try {
				final long odbSize = objectStore.getSize();
				systemInfo.setOdbSize(odbSize);
			} catch(RuntimeException re) {
				logger.warn("Unable to determine object store size.",re);
			}
		}

		systemInfo.setIeVersion("IE Version");
		systemInfo.setOfficeVersion("Office Version");

		systemInfo.setJavaVersion(System.getProperty("java.version"));
		systemInfo.setOsName(System.getProperty("os.name"));
		systemInfo.setOsArch(System.getProperty("os.arch"));
		systemInfo.setOsVersion(System.getProperty("os.version"));

		if (MoboConfigInstance.get().getGlobal().isCollectUsername()) {
			String userName = System.getProperty("user.name");

			systemInfo.setLoginUserName(userName);
		}

		return systemInfo;
	}

	private long getSleepTime() {
		return ioIntervals.getBackoffLimit();
	}

	private AccountCache createRequestHandler() {
		return new AccountStoreSync(accountManager, accountLookup, directoryReaderFactory, cacheUsage);
	}

	@Override
	public final ReportFileSource getProblemReportHelper() {
		return problemReportHelper;
	}

	@Override
	public final PreferencesStore getPreferenceStore() {
		return preferencesManager;
	}

	@Override
	public final StorageManager getObjectStore() {
		return objectStore;
	}

	private void resetPostInProgress() {
		postInProgress.set(false);
	}

	@Override
	public final void setBusy(boolean busy) {
		firstTimeStartup.set(busy);
	}

	@Override
	public final void setOnline(boolean online) {
		sharedPrefs.setBoolean(PreferenceKey.MMC_CLIENT_DISABLED, online);
	}

	@Override
	public final String getAgentGuid() {
		return preferencesManager.getActualPreferences().agentGuid;
	}

	// STATS_ENABLED indicates if general stats & cache engine stats are posted
	private boolean isStatsEnabled() {
		String prefearesValue = sharedPrefs.getString(PreferenceKey.STATS_ENABLED);
		logger.debug("MobolizePreference.STATS_ENABLED={}", prefearesValue);
		// Only the string "true", in any case, enables stats.
		return prefearesValue.equalsIgnoreCase("true");
	}
}
