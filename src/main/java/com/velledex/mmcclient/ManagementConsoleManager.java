/*
 * Runs a background daemon thread that repeatedly passes a PostDelayState to
 * ManagementConsoleManager2.runTasks, with itself as the AgentContext. Between passes it waits for
 * the time the returned state computes from the LogPostScheduler. The constructor rejects null for
 * every collaborator except serializer and phoneNumber, sets the stats aggregator's flush interval
 * and caches the preferences. startManager starts the thread; stopManager sets stopRequested under
 * this object's monitor, wakes the wait and joins. Static helpers build system info for messages
 * or an XML file and share the static serializer, device id and phone number fields across
 * instances.
 */
package com.velledex.mmcclient;

import com.velledex.agent.messaging.MoboSystemInfo;
import com.velledex.agent.messaging.SystemInfoMessage;
import com.velledex.agent.messaging.model.AgentUtilTaskResult;
import com.velledex.agent.messaging.model.Message;
import com.velledex.cache4.BillingSettings;
import com.velledex.cache4.ReportFileSource;
import com.velledex.cache4.SoftwareUpdater;
import com.velledex.accountstore.AccountManager;
import com.velledex.accountstore.PreferencesStore;
import com.velledex.agent.core.task.AgentContext;
import com.velledex.device.DeviceId;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.identity.Preferences;
import com.velledex.common.storage.base.StorageException;
import com.velledex.common.storage.base.StorageManager;
import com.velledex.common.logging.Logger2;
import com.velledex.core.Diagnostics;
import com.velledex.core.PreferenceKey;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.q.paths.AppDirectory;
import com.velledex.lang.Preconditions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;

public class ManagementConsoleManager extends Thread implements AgentContext {
  private final static Logger logger = LoggerFactory2.INSTANCE
      .getLogger(ManagementConsoleManager.class.getSimpleName());
  private static final Logger2 eventLog = com.velledex.common.logging.LoggerFactory2.getLogger(ManagementConsoleManager.class);
  /**
   * Uses the configured size only when positive; a configured 0 or -5 gives 10.
   */
  private static final int maxEventLogQueueSize = MoboConfigInstance.get().getGlobal().getMaxEventLogQueueSize() > 0 ? MoboConfigInstance.get().getGlobal().getMaxEventLogQueueSize() : 10;
  /**
   * Static and overwritten by every constructor call; writeSystemInfoFile dereferences it, so a
   * manager with a non-null serializer must be constructed first.
   */
  private static ObjectSerializer serializer;

  public static final String tracedumpPath = AppDirectory.USER_DIR.getDir() + "/logs/tracedump-current.txt";

  /**
   * Newest result first; guarded by its own monitor rather than this object's, so recordResult
   * does not contend with stopManager.
   */
  private final LinkedList<AgentUtilTaskResult> taskResults = new LinkedList<AgentUtilTaskResult>();
  private final ConnectionState mmcContext;
  private final StorageManager objectStore;
  private final AccountManager accountManager;
  public final PreferencesStore preferencesManager;
  private Preferences preferences;
  private final com.velledex.core.Preferences sharedPreferences;
  /**
   * running is set true only after run's startup logging succeeds; paused is cleared at that point
   * and afterwards follows setBusy.
   */
  private final AtomicBoolean running = new AtomicBoolean();
  private final AtomicBoolean paused = new AtomicBoolean();
  private final ManagementConsoleManager2 mmcTasks;
  public final LogPostScheduler mmcIoScheduler;
  private final TimeSource mmcIoIntervals;
  private final int requestTimeoutMillis;
  /**
   * Updated only by the one-argument getAccountKey, which collectSystemInfo calls on every system
   * info build.
   */
  private static DeviceId lastAccountKey = null;
  private final BillingSettings telephonyManager;
  /**
   * Static, so the last non-blank number given to any constructor applies to every instance and to
   * the static helpers.
   */
  private static String phoneNumber = null;
  private static String deviceId = null;
  private final ReportFileSource problemReportHelper;
  /**
   * Created lazily on the first run, then replaced by each non-null, limited result from runTasks.
   */
  private PostDelayState postDelayState;
  /**
   * Written only by stopManager while holding this object's monitor; run rechecks it inside that
   * monitor before each wait.
   */
  private boolean stopRequested;

  public ManagementConsoleManager(ConnectionState mmcContext, StatReporter statisticsResults,
                                  StorageManager objectStore, AccountManager accountManager,
                                  PreferencesStore preferencesManager,
                                  com.velledex.core.Preferences sharedPreferences,
                                  ManagementConsoleManager2 mmcTasks, String phoneNumber,
                                  LogPostScheduler mmcIoScheduler,
                                  TimeSource mmcIoIntervals,
                                  BillingSettings telephonyManager,
                                  ObjectSerializer serializer,
                                  ReportFileSource problemReportHelper) {
    this.preferences = null;
    // Only a negative setting falls back to 40 000 ms; -1 gives 40000, while 0 is kept as 0.
    this.requestTimeoutMillis = MoboConfigInstance.get().getGlobal().getManagementConsoleRequestTimeout() < 0 ? 40000 : MoboConfigInstance.get().getGlobal().getManagementConsoleRequestTimeout();
    this.stopRequested = false;
    // Checks run in this order and the first null found decides the message; no field is assigned
    // unless all checks pass.
    if (null == mmcContext) {
      throw new NullPointerException("MmcContext cannot be null");
    } else if (null == statisticsResults) {
      throw new NullPointerException("StatisticsResults cannot be null");
    } else if (null == objectStore) {
      throw new NullPointerException("ObjectStoreManager cannot be null");
    } else if (null == accountManager) {
      throw new NullPointerException("AccountManager cannot be null");
    } else if (null == preferencesManager) {
      throw new NullPointerException("PreferencesManager cannot be null");
    } else if (null == sharedPreferences) {
      throw new NullPointerException("SharedPreferences cannot be null");
    } else if (null == mmcTasks) {
      throw new NullPointerException("MmcTasks cannot be null");
    } else if (null == mmcIoScheduler) {
      throw new NullPointerException("MmcIoScheduler cannot be null");
    } else if (null == mmcIoIntervals) {
      throw new NullPointerException("MmcIoIntervals cannot be null");
    } else if (null == telephonyManager) {
      throw new NullPointerException("TelephonyManager cannot be null");
    } else if (null == problemReportHelper) {
      throw new NullPointerException("ProblemReportHelper cannot be null");
    } else {
      this.mmcContext = mmcContext;
      this.objectStore = objectStore;
      this.accountManager = accountManager;
      this.preferencesManager = preferencesManager;
      this.sharedPreferences = sharedPreferences;
      this.mmcTasks = mmcTasks;
      this.mmcIoScheduler = mmcIoScheduler;
      this.mmcIoIntervals = mmcIoIntervals;
      this.telephonyManager = telephonyManager;
      this.problemReportHelper = problemReportHelper;
      ManagementConsoleManager.serializer = serializer;
      // run reads agentGuid and ownerGuid from this cached copy, not from a fresh read.
      this.preferences = preferencesManager.getActualPreferences();
      int browserStatsSummaryInterval = MoboConfigInstance.get().getGlobal().getBrowserStatsSummaryInterval();

      try {
        StatBucketAggregator aggregator = statisticsResults.aggregator;
        // Accepts 1 to 60 minutes; a failed check is caught below, logged, and leaves the
        // aggregator's earlier interval in place.
        Preconditions.checkArgument(browserStatsSummaryInterval > 0, "Interval must be greater or equal to 1 minute.", new Object[0]);
        Preconditions.checkArgument(browserStatsSummaryInterval <= 60, "Interval must be less than one hour.", new Object[0]);
        // The interval is written while holding the aggregator's own lock, so any code that reads
        // it under that lock sees a whole value.
        aggregator.lock.lock();
        // For example, 5 minutes gives 5 × 60 × 1000 = 300 000 ms; the int product tops out at 3
        // 600 000 for 60, so it cannot overflow.
        long intervalMillis = browserStatsSummaryInterval * 60 * 1000;
        try {
          aggregator.flushIntervalMillis = intervalMillis;
        } finally {
          aggregator.lock.unlock();
        }
      } catch (IllegalArgumentException e) {
        logger.error("Browser stats summary interval not within range: " + browserStatsSummaryInterval);
      }

      // A null or blank argument keeps whatever number an earlier instance stored.
      if (phoneNumber != null && !phoneNumber.trim().isEmpty()) {
        logger.debug("Using given phone number: " + phoneNumber);
        ManagementConsoleManager.phoneNumber = phoneNumber;
      }

    }
  }

  /**
   * setDaemon must precede start, which Thread enforces with IllegalThreadStateException; a second
   * call fails the same way because a thread starts only once.
   */
  public final synchronized void startManager() {
    setDaemon(true);
    start();
    preferencesManager.getActualPreferences();
    logger.info("Initialized mgmt console thread");
  }

  @Override
  public final String getAgentGuid() {
    // Returns the agent guid.
    return preferencesManager.getActualPreferences().agentGuid;
  }

  /**
   * Resolves the key from the static deviceId and phoneNumber and records it in lastAccountKey;
   * the three-argument overload records nothing.
   */
  public static DeviceId getAccountKey(com.velledex.core.Preferences currentPreferences) {
    DeviceId key = DeviceId.resolveStored(deviceId, phoneNumber, currentPreferences);
    lastAccountKey = key;
    return key;
  }

  public static DeviceId getAccountKey(String deviceId, String phoneNumber, com.velledex.core.Preferences currentPreferences) {
    return DeviceId.resolveStored(deviceId, phoneNumber, currentPreferences);
  }

  /**
   * Repeat calls do nothing once stopRequested is set.
   */
  public final synchronized void stopManager() {
    if (!stopRequested) {
      logger.warn("Stop ManagementConsoleManager thread requested");
      stopRequested = true;

      try {
        // Wakes the thread from its wait between passes so the stop flag is seen promptly. A pass
        // that is running ends first: an interrupt would break its store and console calls.
        this.notifyAll();
      } catch (Throwable t) {
      }

      // Gives up after 10 s even if a pass is still running; the thread is never interrupted, and
      // join returns at once if it was never started.
      try {
        this.join(10000L);
      } catch (InterruptedException t) {
        logger.warn("Stop ManagementConsoleManager thread interrupted.");
      }
    }
  }

  public static String[] getTaskNames() {
    return ManagementConsoleManager2.getPbValues();
  }

  /**
   * Startup logging runs first; if it throws, the thread returns before running is set, so no task
   * pass ever happens.
   */
  @Override
  public void run() {
    logger.info("StatisticsManager thread started.");
    this.setName(this.getClass().getSimpleName());

    try {
      String currentAgentGuid = "";
      String aoid = "";
      // A null cached preferences object throws here and is caught below, ending the thread.
      if(!preferences.agentGuid.isEmpty()) {
        currentAgentGuid = preferences.agentGuid;
      }

      GlobalConfig global = MoboConfigInstance.get().getGlobal();
      if(null != sharedPreferences) {
        aoid = " AOID: " + sharedPreferences.getLong(PreferenceKey.AOID);
      }

      // At debug level the line also carries the device id and phone number; otherwise a shorter
      // line is logged at warn so the GUIDs still appear.
      if (logger.isDebugEnabled()) {
        logger.debug("Current GUIDs: me={}, owner={}, MMC={}:{}, GUID={}, device Id={}, phone={} {}",
            new Object[]{currentAgentGuid, preferences.ownerGuid, sharedPreferences.getString(PreferenceKey.MMC_ADDRESS), global.getManagementConsolePort(), DeviceId.generate(deviceId, phoneNumber).guid, deviceId, phoneNumber, aoid});
      } else {
        logger.warn("Current GUIDs: me={}, owner={}, MMC={}:{}, GUID={} {}",
            new Object[]{currentAgentGuid, preferences.ownerGuid, sharedPreferences.getString(PreferenceKey.MMC_ADDRESS), global.getManagementConsolePort(), DeviceId.generate(deviceId, phoneNumber).guid, aoid});
      }
    } catch (Throwable t) {
      logger.error("Error updating preferences", t);
      return;
    }

    running.set(true);
    paused.set(false);

    // unlimited starts as the current stop flag, so a stop requested before the thread began makes
    // the first runTasks result decide the exit; storedTime starts at the scheduler's default
    // interval.
    if (postDelayState == null) {
      postDelayState = new PostDelayState();
      postDelayState.unlimited = stopRequested;
      postDelayState.useStoredTime = false;
      postDelayState.storedTime = mmcIoScheduler.getDefaultInterval();
      postDelayState.lastSyncTime = 0L;
    }

    // The stop flag is read, and the wait between passes made, under this thread's lock, which
    // stopManager holds when it sets the flag and wakes the wait; so a stop asked for during a
    // pass ends the loop after that pass.
    while (!stopRequested) {
      // A null result, or one marked unlimited, ends the thread; otherwise the result becomes the
      // state for the next pass.
      PostDelayState result = mmcTasks.runTasks(postDelayState, this);
      if (result != null && !result.unlimited) {
        this.postDelayState = result;
        long nextPost = result.nextPostTime(mmcIoScheduler);
        try {
          logger.info("Sleeping ms: {}", nextPost);
          // The state stores the time this wait began, so the next pass can see when the previous
          // one finished.
          result.lastEventTime = new Date().getTime();
          synchronized (this) {
            // A wait of 0 would have no end, where a sleep of 0 returns at once.
            if (!stopRequested && nextPost != 0) {
              // notifyAll from stopManager, the timeout, or a spurious wake ends the wait; on a
              // spurious wake without a stop the next pass starts early.
              wait(nextPost);
            }
          }
        } catch (InterruptedException e) {
          // Catching the exception clears the interrupt status and the loop continues, so an
          // interrupt alone does not stop the thread.
          logger.warn("MMC thread interrupted.");
        }
      } else {
        logger.info("MmcTasksRunResult stopping MCM thread... result: " + (result == null ? "null" : "StopThread"));
        return;
      }
    }

    logger.warn("Stopping ManagementConsoleManager thread");
  }

  /**
   * Calling getAccountKey here also updates the static lastAccountKey. A null store or manager
   * skips its section, and storage failures are logged without aborting the build.
   */
  private static MoboSystemInfo collectSystemInfo(StorageManager objectStore, PreferencesStore preferencesManager, com.velledex.core.Preferences currentPreferences) {
    MoboSystemInfo systemInfo = new MoboSystemInfo();
    systemInfo.setClientVersion(SoftwareUpdater.getCurrentVersion().toString());
    Map<String, String> licenseInfo = new HashMap<>();
    licenseInfo.put("DEVICE_GUID_TYPE", getAccountKey(currentPreferences).type.toString());
    systemInfo.setLicenseInfo(licenseInfo);

    if(preferencesManager != null) {
      try {
        Preferences systemPreferences = preferencesManager.getActualPreferences();

        systemInfo.setAgentGuid(systemPreferences.agentGuid);
        systemInfo.setOwnerGuid(systemPreferences.ownerGuid);
        systemInfo.setPreferences(systemPreferences);
        // Saves back the same preferences object it just read, so each system info build also
        // persists the current preferences.
        preferencesManager.savePreferences(systemPreferences);
      } catch (StorageException e) {
        logger.error("Unable to update global preferences", e);
        eventLog.log("Unable to update global preferences", e);
      }
    }

    if(objectStore != null) {
      try {
        systemInfo.setOdbSize(objectStore.getSize());
      } catch(RuntimeException e) {
        logger.warn("Unable to determine object store size.", e);
      }
    }

    systemInfo.setIeVersion("IE Version");
    systemInfo.setOfficeVersion("Office Version");
    systemInfo.setJavaVersion(System.getProperty("java.version"));
    systemInfo.setOsName(System.getProperty("os.name"));
    systemInfo.setOsArch(System.getProperty("os.arch"));
    systemInfo.setOsVersion(System.getProperty("os.version"));

    // The login name is included only when the global config enables username collection.
    if(MoboConfigInstance.get().getGlobal().isCollectUsername()) {
      systemInfo.setLoginUserName(System.getProperty("user.name"));
    }

    return systemInfo;
  }

  /**
   * The returned list always holds exactly one message, stamped with this machine's clock at build
   * time.
   */
  public static List<Message> buildSystemInfoMessages(StorageManager objectStore, PreferencesStore preferencesManager, com.velledex.core.Preferences currentPreferences) {
    SystemInfoMessage message = new SystemInfoMessage();
    message.setSystemInfo(collectSystemInfo(objectStore, preferencesManager, currentPreferences));
    message.setServerDateTimeMillis(System.currentTimeMillis());
    List<Message> messageList = new ArrayList<Message>(1);
    messageList.add(message);
    return messageList;
  }

  /**
   * A failed dump is only logged, so callers get no signal of failure.
   */
  public static void writeTraceDump() {
    try {
      Diagnostics.dumpThreads(tracedumpPath);
    } catch (IOException e) {
      logger.warn("Unable to write system info to: " + tracedumpPath);
    }
  }

  /**
   * Writes systeminfo.xml inside the filePath directory as UTF-8; a write failure is logged, not
   * thrown.
   */
  public static void writeSystemInfoFile(StorageManager objectStore, PreferencesStore preferenceManager, com.velledex.core.Preferences currentPreferences, String filePath) {
    MoboSystemInfo systemInfo = collectSystemInfo(objectStore, preferenceManager, currentPreferences);
    String xml = serializer.serialize(systemInfo);
    File systemInfoFile = new File(filePath, "systeminfo.xml");
    try {
      FileUtils.writeStringToFile(systemInfoFile, xml, "UTF-8");
    } catch (IOException e) {
      logger.warn("Unable to write system info to: " + systemInfoFile);
    }
  }

  /**
   * A code of "OK" sets success true and any other non-null code sets it false; a null code leaves
   * the flag as it was.
   */
  @Override
  public final void recordResult(AgentUtilTaskResult result) {
    if (result.getResultCode() != null) {
      result.setSuccessFlag(result.getResultCode().equals("OK"));
    }

    synchronized (this.taskResults) {
      // The cap is checked before adding, so the queue peaks at 1001: at 1000 entries nothing is
      // removed and the add makes 1001, and the next call drops the oldest and then adds.
      if (this.taskResults.size() > 1000) {
        AgentUtilTaskResult removed = this.taskResults.removeLast();
        logger.warn("addAgentUtilTaskResult: max queue size exceeded, removed=" + removed);
      }

      this.taskResults.addFirst(result);
    }

  }

  @Override
  public final void setOnline(boolean online) {
    this.sharedPreferences.setBoolean(PreferenceKey.MMC_CLIENT_DISABLED, online);
  }

  /**
   * Only updates paused; nothing in this class blocks on it.
   */
  @Override
  public final void setBusy(boolean busy) {
    this.paused.set(busy);
  }

  @Override
  public final ReportFileSource getProblemReportHelper() {
    return problemReportHelper;
  }

  @Override
  public final PreferencesStore getPreferenceStore() {
    return this.preferencesManager;
  }

  @Override
  public final StorageManager getObjectStore() {
    return this.objectStore;
  }
}
