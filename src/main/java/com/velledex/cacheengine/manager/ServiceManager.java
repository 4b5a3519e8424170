/*
 * Receives broadcasts, injects its dependencies through the application's InjectionComponent, and
 * dispatches on the intent action. Upgrade, boot, user-present, shutdown, location-provider
 * changes and commands 117 and 119 are handled inline. Every other intent is wrapped as the
 * "nestedIntent" extra and handed to ServiceManagerIntentService. The static pendingBootEnable
 * flag links a multi-user boot to the next ACTION_USER_PRESENT. The static helpers broadcast
 * ACTION_COMMAND intents that carry a "command" int, post or cancel notifications, and turn two
 * kinds of exception message into error commands.
 */
package com.velledex.cacheengine.manager;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Build;
import android.os.Parcelable;
import android.os.UserManager;

import androidx.core.app.NotificationCompat;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.CacheHolder;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.InjectionComponent;
import com.velledex.cacheengine.NetworkSettingsManager;
import com.velledex.cacheengine.manager.blocktraffic.AccountStore;
import com.velledex.cache4.AgentSettings;
import com.velledex.cache4.ReportCallback;
import com.velledex.mmcclient.ManagementConsoleClient;
import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.cache2.ConnectionContext;
import com.velledex.cache2.ConnectionStateManager;
import com.velledex.cache2.ForwardingConfigFactory;
import com.velledex.core.ConnectionTypeInfo;
import com.velledex.core.EventStore;
import com.velledex.core.NetworkCallbacks;
import com.velledex.core.NetworkEvents;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.q.paths.AppDirectory;
import com.velledex.platform.BroadcastHelper;
import com.velledex.proxyserver.ProxyConnectionManager;
import com.velledex.proxyserver.ProxyTestCallback;
import org.apache.commons.lang3.StringUtils;
import com.velledex.util.NotificationOverlayManager;
import com.velledex.util.ServiceStarter;
import com.velledex.util.StartServiceJob;

import java.io.File;
import java.nio.charset.Charset;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * A broadcast receiver which starts the Service on boot or when the user unlocks
 * the device, if enabled. Other intents are passed on to
 * {@link ServiceManagerIntentService}.
 */
public abstract class ServiceManager extends BroadcastReceiver {	

  /**
   * Static, so one value is shared by every receiver instance in the process. isServiceStarted
   * reads it and clearServiceStarted resets it.
   */
  private static boolean serviceStarted;
  protected static final Logger log = LoggerFactory2.INSTANCE.getLogger(ServiceManager.class.getSimpleName());
  private static final Charset utf8 = Charset.forName("UTF-8");
  /**
   * All injected fields are filled by injectServiceManager at the top of onReceive. Every handler
   * below depends on that call having run first.
   */
  @Inject
  protected ConnectionStateManager connectionStateProvider;
  @Inject
  protected TrafficStateListener proxyManager;
  @Inject
  protected Preferences preferences;
  @Inject
  protected AgentHost serviceHelper;
  @Inject
  protected CacheFront autoReenabler;
  @Inject
  protected ClientManager heartbeatScheduler;
  @Inject
  protected ConnectionContext dcpConfigProvider;
  @Inject
  protected AgentSettings connectivityHelper;
  @Inject
  protected ProxyTestCallback proxyServer;
  @Inject
  protected NetworkCallbacks dcpSettings;
  @Inject
  protected NetworkProbe commonSettings;
  @Inject
  protected ServiceManagerDelegate changeNotifier;
  @Inject
  protected Database stateHelper;
  @Inject
  protected AccountStore cacheCleaner;
  @Inject
  protected PauseHandler cacheInitializer;
  @Inject
  protected ReportCallback serviceStarter;
  @Inject
  protected ServiceStateChecker serviceLauncher;
  @Inject
  protected EventStore permissionProvider;
  @Inject
  protected NetworkSettingsManager cacheSettings;
  @Inject
  public ProxyConnectionManager proxyServerState;
  @Inject
  protected ManagementConsoleClient dataStore;

  protected boolean paused = false;
  /**
   * Set by handleUserCount when several users exist and read on ACTION_USER_PRESENT; kept static
   * so it survives from one receiver instance to the next while the process lives.
   */
  protected static boolean pendingBootEnable = false;

  /**
   * Broadcasts the state command (5 when enabling, 4 otherwise) to self.
   *
   * @param c
   * @param enable
   */
  public static void sendStateCommand(final Context c, final boolean enable) {
    // The command travels in the "command" int extra, the key that both onReceive and
    // ServiceManagerIntentService read it from.
    BroadcastHelper.broadcastToPackage(
      c,
      new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra(
        "command", enable ? 5 : 4));
  }

  /**
   * Start the Cache Service when user is present and handles boot, upgrade
   * and command broadcasts.
   */
  @Override
  public void onReceive(final Context context, final Intent intent) {
    ((InjectionComponent) CacheHolder.INSTANCE.getCache(context.getApplicationContext()).load()).injectServiceManager(this);
    // A missing "command" extra yields -1, which matches neither 117 nor 119. Such an
    // ACTION_COMMAND intent therefore falls through to the intent service.
    final int command = intent.getIntExtra("command", -1);
    final String action = intent.getAction();
    log.debug("SvcMgr: Received action " + action);
    // Each test calls equals on the constant, so an intent with a null action matches none of them
    // and reaches the final else branch.
    if ("com.velledex.cacheengine.AUTOREENABLE".equals(action)) {
      autoReenabler.autoReenable();
    } else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
      handlePackageUpgrade(context);
    } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
      handleBoot(context);
    } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
      log.warn("User present");
      // The flag is set only by handleUserCount on a multi-user boot. It is cleared after the
      // start attempt, so later unlocks in the same process do not start the service again.
      if (pendingBootEnable) {
        startServiceIfEnabled(context);
        pendingBootEnable = false;
      }
    } else if (Intent.ACTION_SHUTDOWN.equals(action)) {
      log.warn("Device shutdown, disabling proxy");
      proxyManager.stop();
    } else if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(action)) {
      final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
      // Permissions are prompted only when GPS is enabled after the change. Any other provider
      // change is ignored.
      if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
        CacheUtilities.promptPermissions(context, permissionProvider.getKeys(), preferences);
      }
    } else if ("com.velledex.cacheengine.ACTION_COMMAND".equals(action) &&
          command == 119) {
      // Command 119 is handled on the receiver itself. It clears the captive-portal flag and the
      // paused app, and on Wi-Fi it may pause again through forwardIfConfigured.
      log.warn("CAPTIVE_PORTAL_LOGGED_IN");
      changeNotifier.setCaptivePortal(false);
      pauseApp();
      if(connectionStateProvider.getConnectionType().equals(ConnectionType.WIFI)) {
        forwardIfConfigured(context);
      }
    } else if ("com.velledex.cacheengine.ACTION_COMMAND".equals(action) && command == 117) {
      // Command 117 only clears the paused app. Its counterpart, command 116, sets PAUSE_APP in
      // ServiceManagerIntentService.
      pauseApp();
    } else {
      // Everything else is handled on the intent service's worker thread
      Intent serviceIntent = new Intent(context, ServiceManagerIntentService.class);
      // onHandleIntent unwraps this extra and dispatches on the nested intent's own action and
      // extras.
      serviceIntent.putExtra("nestedIntent", intent);
      ServiceStarter.startServiceCompat(context, serviceIntent, serviceLauncher);
    }
  }

  private void pauseApp() {
    // PAUSE_APP is removed before evaluateAndResume runs, so any preference read during that
    // evaluation already lacks it. Command 116 in the intent service writes the key and then
    // triggers the same APPS_CHANGED evaluation.
    preferences.removePreference(PreferenceKey.PAUSE_APP);
    changeNotifier.evaluateAndResume(NetworkEvents.EventType.APPS_CHANGED);
  }

  /** Forward traffic if user desires it. */
  protected void forwardIfConfigured(final Context context) {
    // Proceeds when either ENABLED or DISABLED_EXCESSIVE_RESTARTS is true. The forwarding config
    // is built using the current connection's isSecure flag, and evaluateAndPause runs only when
    // that config has both forwarding and SSL turned on.
    if (preferences.getBoolean(PreferenceKey.ENABLED) || preferences.getBoolean(PreferenceKey.DISABLED_EXCESSIVE_RESTARTS)) {
      final ConnectionTypeInfo params = dcpConfigProvider.getCurrentConnectionInfo();
      final DataCompressionProxyForwardingConfig dcpConfiguration = ForwardingConfigFactory.createConfig(dcpConfigProvider, preferences, dcpSettings, params.isSecure());
      if (dcpConfiguration.isEnableForwarding() && dcpConfiguration.isUseSSL()) {
        changeNotifier.evaluateAndPause(NetworkEvents.EventType.CONNECTION_CHANGE);
      } else {
        log.info("dcp configuration does not have enable forwarding and does not use SSL.");
      }
    }
  }

  /**
   * Runs in this order: stops the proxy, broadcasts command 503, activates heartbeatScheduler,
   * cancels the heartbeat alarm, recopies both YAML configs, drops three deprecated preferences,
   * then tries to start the service and finally resets heartbeatScheduler.
   */
  protected void handlePackageUpgrade(final Context context) {
    proxyManager.stop();

    sendCommand(context, 503);

    heartbeatScheduler.activate();

    // Cancel any previously scheduled heartbeat alarm.
    final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    final Intent resetIntent = new Intent("com.velledex.cacheengine.HEARTBEAT");
    resetIntent.setComponent(new ComponentName(context, ServiceManager.class.getName()));
    // AlarmManager.cancel removes alarms whose PendingIntent matches by request code and by the
    // intent's action and component. Any alarm set with the HEARTBEAT action, this receiver class
    // and request code 3 is therefore removed.
    PendingIntent resetPendingIntent =
        PendingIntent.getBroadcast(
          context, 3, resetIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    alarmManager.cancel(resetPendingIntent);

    log.warn("Package upgraded");
    // Move embedded configuration to file system.
    final String baseConfig = AppDirectory.BIN_DIR + File.separator + "mobo_config_base.yml";
    CacheUtilities.moveAssetToDirectory(
      context.getResources(), "mobo_config_base.yml", baseConfig, true);
    final String config = AppDirectory.BIN_DIR + File.separator + "mobo_config.yml";
    CacheUtilities.moveAssetToDirectory(
      context.getResources(), preferences.getString(PreferenceKey.EMBEDDED_YML_FILENAME), config, true);
    CacheUtilities.setWifiPrivacyInterstitialPageIcon(context, true);

    // Each deprecated key is logged only when clearPreference returns true.
    if (preferences.clearPreference(PreferenceKey.DEPRECATED_USE_CHROME_DCP_FORWARDING)) {
      log.warn("Removed deprecated shared pref: "+ PreferenceKey.DEPRECATED_USE_CHROME_DCP_FORWARDING);
    }
    if (preferences.clearPreference(PreferenceKey.DEPRECATED_BYAPP)) {
      log.warn("Removed deprecated shared pref: "+ PreferenceKey.DEPRECATED_BYAPP);
    }
    if (preferences.clearPreference(PreferenceKey.DEPRECATED_USE_CHROME_DCP_FORWARDING_CELLULAR_ONLY)) {
      log.warn("Removed deprecated shared pref: "+ PreferenceKey.DEPRECATED_USE_CHROME_DCP_FORWARDING_CELLULAR_ONLY);
    }
    startServiceIfEnabled(context);
    heartbeatScheduler.reset();
  }

  /**
   * Static, so it uses the Preferences and delegate passed in rather than the injected fields.
   * ENABLED is written only when it reads false, and the LICENSES_CHANGE evaluation runs either
   * way.
   */
  public static void applyLicense(
          final Preferences preferences,
            final ServiceManagerDelegate changeNotifier) {
    if (!preferences.getBoolean(PreferenceKey.ENABLED)) {
      preferences.setBoolean(PreferenceKey.ENABLED, true);
    }
    changeNotifier.evaluateAndResume(NetworkEvents.EventType.LICENSES_CHANGE);
  }

  /**
   * Handles device boot: disables the proxy and starts the Service if enabled,
   * waiting for the user to be present when the device has several users.
   *
   * @param context
   */
  protected void handleBoot(final Context context) {
    log.warn("Device boot, disabling proxy");
    proxyManager.stop();
    // UserManager.getUserCount first exists at SDK 17, which matches the @TargetApi(17) on
    // handleUserCount. Older releases start the service directly.
    if (Build.VERSION.SDK_INT < 17) {
      startServiceIfEnabled(context);
    } else {
      handleUserCount(context);
    }

    // These three resets run on every boot, whether the service was started just now or deferred
    // until the user is present.
    heartbeatScheduler.reset();
    cacheCleaner.clearAll();
    cacheInitializer.clearSimRestriction();
  }

  /**
   * Doesn't start service if other users are present and sets pending boot enable instead.
   *
   * @param context
   */
  @TargetApi(17)
  protected void handleUserCount(final Context context) {
    // Example: with one user, getUserCount returns 1 and the service starts now. With two users,
    // pendingBootEnable is set and the start waits for the next ACTION_USER_PRESENT in onReceive.
    // Any RuntimeException, such as a failed cast or a null manager, falls back to starting now.
    try {
      final UserManager um = (UserManager)context.getSystemService(Context.USER_SERVICE);
      if (um.getUserCount() < 2) {
        // Only one user
        startServiceIfEnabled(context);
      } else {
        // If other users present will wait for user present
        pendingBootEnable = true;
      }
    } catch (RuntimeException e) {
      log.error("Can't check multiuser", e);
      // Just start when multi user check fails
      startServiceIfEnabled(context);
    }
  }

  private static void scheduleStartJob(Context context) {
    // Below Android O nothing is scheduled. The fixed job id 0 means each call replaces a pending
    // job with that id, and the job becomes runnable once any network is connected.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      JobInfo startService = new JobInfo.Builder(0, new ComponentName(context, StartServiceJob.class))
              .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build();
      JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
      jobScheduler.schedule(startService);
    }
  }

  /**
   * Starts service if enabled, first clearing a disable for excessive restarts.
   *
   * @param context
   */
  protected final void startServiceIfEnabled(final Context context) {
    // The excessive-restarts flag is cleared even when ENABLED is false. Once cleared, it no
    // longer lets forwardIfConfigured proceed on its own.
    if (preferences.getBoolean(PreferenceKey.DISABLED_EXCESSIVE_RESTARTS)) {
      log.warn("Re-enabling after disabled for excessive restarts");
      preferences.setBoolean(PreferenceKey.DISABLED_EXCESSIVE_RESTARTS, false);
    }

    final boolean isEnabled = preferences.getBoolean(PreferenceKey.ENABLED);
    if(isEnabled) {
      // This is reached when ENABLED reads true while hasPreference reports the key as unstored,
      // that is, a default value. The value is then written explicitly.
      if (!preferences.hasPreference(PreferenceKey.ENABLED)) {
        preferences.setBoolean(PreferenceKey.ENABLED, true);
      }
      log.error("onBoot: startService");
      // The start job is scheduled before resumeService is called. On releases before O, only
      // resumeService runs.
      scheduleStartJob(context);
      changeNotifier.resumeService();
    }
    
  }

  /**
   * Broadcasts command to self.
   */
  public static void sendCommand(final Context c, final int command) {
    // Every sender here builds the same ACTION_COMMAND intent, and receivers tell commands apart
    // by the "command" int extra. When that extra is missing, onReceive uses -1 and
    // ServiceManagerIntentService uses 500.
    BroadcastHelper.broadcastToPackage(
      c, new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", command));
  }

  /**
   * Broadcasts command to self with a string extra.
   */
  public static void sendCommandWithExtra(
      final Context c, final int command, final String extraName, final String extraValue) {
    // sendErrorCommand calls this with command 115 and the extra name "string". That is the same
    // key command 116 reads its app name from in the intent service.
    BroadcastHelper.broadcastToPackage(
      c,
      new Intent("com.velledex.cacheengine.ACTION_COMMAND")
          .putExtra("command", command)
          .putExtra(extraName, extraValue));
  }

  public static void sendCommandWithStringExtra(final Context c, final String extraName) {
    // Whatever extraName is given, the value stored under it is the int 511, and the command is
    // always 113.
    BroadcastHelper.broadcastToPackage(
      c,
      new Intent("com.velledex.cacheengine.ACTION_COMMAND")
          .putExtra("command", 113)
          .putExtra(extraName, 511));
  }
  
  public static void sendCommandWithParcelable(
	      final Context c, final String extraName, final Parcelable extraValue) {
	    // Command 516 is the refresh case in ServiceManagerIntentService, which reads a
	    // NetworkInfo from the "networkInfo" extra. Passing that name with a NetworkInfo spares it
	    // from querying the active network.
	    BroadcastHelper.broadcastToPackage(
	      c,
	      new Intent("com.velledex.cacheengine.ACTION_COMMAND")
	          .putExtra("command", 516)
	          .putExtra(extraName, extraValue));
	 }

  /**
   * Displays a notification that sends the given broadcast when clicked,
   * if the notification icon is enabled.
   *
   * @param ctx Context to use during the broadcast
   * @param contentText The message content in the notification
   * @param subtext The notification description
   * @param iconResourceId Resource ID of the icon to display on the bar
   * @param action The broadcast to send when clicked
   */
  public static void showNotification(
      final Context ctx,
      final String contentText,
      final String subtext,
      final int iconResourceId,
      final Intent action,
      final Preferences preferences) {
    // Nothing is posted unless GUI_NOTIFICATION_ICON_SHOW is true. Null or empty texts are
    // replaced by empty strings before reaching the builder.
    if (preferences.getBoolean(PreferenceKey.GUI_NOTIFICATION_ICON_SHOW)) {
      final NotificationManager notificationManager =
          (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      final String cText = StringUtils.defaultIfEmpty(contentText, "");
      final String cSubtext = StringUtils.defaultIfEmpty(subtext, "");
      final NotificationCompat.Builder notificationBuilder =
          NotificationOverlayManager.createBuilder(ctx)
              .setContentTitle(cText)
              .setContentText(cSubtext)
              .setSmallIcon(iconResourceId);
      int i = 0;
      i |= PendingIntent.FLAG_UPDATE_CURRENT;
      // The flags come to FLAG_UPDATE_CURRENT on every SDK level: i already holds it, and OR-ing
      // it again on 17 and above changes nothing. With request code 0, a later call whose intent
      // matches updates the extras of the existing PendingIntent.
      final PendingIntent intent = PendingIntent.getBroadcast(ctx, 0, action, (Build.VERSION.SDK_INT >= 17) ? PendingIntent.FLAG_UPDATE_CURRENT | i : i);
      notificationBuilder.setContentIntent(intent);

      final Notification note;
      // Both branches build the notification the same way. Only SDK 21 and above also set the
      // color to black.
      if (Build.VERSION.SDK_INT >= 16) {
        if (Build.VERSION.SDK_INT >= 21) {
          notificationBuilder.setColor(Color.BLACK);
        }
        note = notificationBuilder.build();
      } else {
        note = notificationBuilder.build();
      }

      // The id is fixed at 1, so each call replaces the notification this method posted before. A
      // showActivityNotification call with id 1 shares that slot.
      notificationManager.notify(1, note);
    }
  }

  /**
   * Same as showNotification, except that a click starts an activity through
   * PendingIntent.getActivity and the caller chooses the notification id.
   */
  @SuppressLint("NewApi")
  public static void showActivityNotification(
          final Context ctx,
          final int id,
          final String contentText,
          final String subtext,
          final int iconResourceId,
          final Intent action,
          final Preferences preferences
  ) {
    if (preferences.getBoolean(PreferenceKey.GUI_NOTIFICATION_ICON_SHOW)) {
      final NotificationManager notificationManager =
              (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      final String cText = StringUtils.defaultIfEmpty(contentText, "");
      final String cSubtext = StringUtils.defaultIfEmpty(subtext, "");
      final NotificationCompat.Builder notificationBuilder =
              NotificationOverlayManager.createBuilder(ctx)
                      .setContentTitle(cText)
                      .setContentText(cSubtext)
                      .setSmallIcon(iconResourceId);



      int i = 0;
      i |= PendingIntent.FLAG_UPDATE_CURRENT;
      final PendingIntent intent = PendingIntent.getActivity(
              ctx, 0,
              action, (Build.VERSION.SDK_INT >= 17)
                      ? PendingIntent.FLAG_UPDATE_CURRENT | i
                      : i
      );

      notificationBuilder.setContentIntent(intent);

      final Notification note;
      if (Build.VERSION.SDK_INT >= 16) {
        if (Build.VERSION.SDK_INT >= 21) {
          notificationBuilder.setColor(Color.BLACK);
        }
        note = notificationBuilder.build();
      } else {
        note = notificationBuilder.build();
      }

      notificationManager.notify(id, note);
    }
  }
  
  /**
   * Pass 1 to remove the notification from showNotification, or the id that was given to
   * showActivityNotification.
   */
  public static void cancelNotification (final Context context, final int notificationID) {

    NotificationManager notificationManager = (NotificationManager) context
        .getSystemService(Context.NOTIFICATION_SERVICE);

      notificationManager.cancel(notificationID);
  }

  public static void clearServiceStarted() {
    serviceStarted = false;
  }

  public static boolean isServiceStarted() {
    return serviceStarted;
  }

  public static void sendErrorCommand(final Context c, final String errorMsg) {
    sendCommandWithExtra(c, 115, "string", errorMsg);
  }

  public static void handleServiceException(final Context c, final Exception ex) {
    // Only messages containing "EMFILE" or "Cursor window allocation" are broadcast, each as
    // command 115 with the full message. A null message or any other text is dropped without a
    // broadcast.
    if (ex.getMessage() == null) {
      return;
    }
    if (ex.getMessage().contains("EMFILE")) {
      sendErrorCommand(c, ex.getMessage());
    } else if (ex.getMessage().contains("Cursor window allocation")) {
      sendErrorCommand(c, ex.getMessage());
    }
  }

}
