/*
 * Service that keeps checking a proxy. onCreate sets up file logging, injects preferences,
 * registers a broadcast receiver, builds the controller and sets a repeating alarm that sends a
 * keep-alive start to this service. Each start calls startHeartbeat, whose thread wakes once per
 * controller.currentInterval. It may resume after a paused foreground app leaves, then launches a
 * ProxyTestTask unless a pause or incompatible app is recorded. The task probes a status URL and
 * counts failures. On recovery it re-enables the proxy with a ReenableCallback; after five
 * failures in a row it asks the controller for status with a DisableCallback. StateListener turns
 * commands into edits of the same "ProxyManagerSvc" preferences that the heartbeat, task and
 * receiver read.
 */
package com.velledex.cacheengine.manager;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.widget.Toast;

import com.velledex.cacheengine.CacheHolder;
import com.velledex.cacheengine.CacheService;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.InjectionComponent;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.core.Callback;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.q.error.WrappedException;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.util.NotificationOverlayManager;
import com.velledex.util.ProxyProbeUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * This service keeps an eye on the traffic proxy, ensuring that it's always
 * alive and well.
 */
public class ProxyManager extends Service {
    private static final long heartbeatInterval = TimeUnit.SECONDS.toMillis(60);

    /**
     * Static copy of the injected Preferences, set by initConnJob. The test task and
     * DisableCallback read it for the developer-mode toast check.
     */
    static Preferences sharedSettings;

    @Inject
    protected Preferences settings;

    private CacheStateReceiver stateReceiver;

    private ProxyService controller;

    /**
     * The "ProxyManagerSvc" preferences. The field is assigned in startHeartbeat, and the test
     * task and DisableCallback reach the same store through it.
     */
    SharedPreferences prefs;

    Logger log = null;
    private Messenger messenger = new Messenger(new Handler());

    /**
     * Guards heartbeatRunning and heartbeatThread while startHeartbeat and stopHeartbeat change
     * them, so two concurrent starts cannot each spawn a thread.
     */
    private final Object lock = new Object();
    private boolean heartbeatRunning = false;
    private Thread heartbeatThread;
    /**
     * testPassed becomes true on a passing probe and is cleared only by DisableCallback. failCount
     * counts failed probes in a row and is reset by a pass or by reaching five.
     */
    boolean testPassed = false;
    int failCount = 0;

    /**
     * Start heartbeat thread if necessary. If it's already running, this does
     * nothing.
     */
    final void startHeartbeat() {
        synchronized (lock) {
            if (!heartbeatRunning) {
                log.warn("startHeartbeat");

                // restore heartbeat values
                prefs = getSharedPreferences("ProxyManagerSvc", MODE_PRIVATE);
                // A fresh start seeds the disable counter with 1, so one DisableCallback takes it
                // to 0 and may stop the heartbeat.
                prefs.edit().putInt("heartbeatDisableCount", 1).apply();

                // A thread still referenced here is only logged; the field is replaced by the new
                // thread below.
                if (heartbeatThread != null) {
                    log.warn("heartbeat thread current state: {}", heartbeatThread.getState());
                } else {
                    log.warn("starting heartbeat thread");
                }

                // Set before the thread starts, so the loop condition holds on its first check.
                heartbeatRunning = true;
                heartbeatThread = new Thread(new Runnable() {
                    @Override
                    public final void run() {
                        try {
                            while (heartbeatRunning) {
                                try {
                                    // perform actual heartbeat
                                    log.debug("onHeartbeat");
                                    // Read at the top of every round, so an interval change from
                                    // the screen on or off commands (30 and 31) takes effect at
                                    // the next sleep.
                                    long hb = controller.currentInterval;

                                    Context ctx = getApplicationContext();
                                    long now = System.currentTimeMillis();
                                    long lastHb = prefs.getLong("lastHeartbeat", 0);
                                    // The timestamp is stored before the comparison. With an
                                    // interval of 60000 ms, a wake 30000 ms after the last one
                                    // gives delta 30000 < 60000, so only the pause check is
                                    // skipped. The first run reads 0 and never counts as a double.
                                    prefs.edit().putLong("lastHeartbeat", now).apply();
                                    boolean resume = false;
                                    String paused = prefs.getString(PreferenceKey.PAUSE_APP.key, null);
                                    boolean appIncompatible = prefs.getBoolean("incompatible_app_installed", false);

                                    long delta = now - lastHb;
                                    if (delta < controller.currentInterval) {
                                        if (log.isDebugEnabled()) {
                                            log.warn("Double heartbeat, ignoring: {}", delta);
                                        }

                                    } else if (paused != null) {
                                        try {
                                            // Throws WrappedException on Lollipop and later
                                            // without system permissions. The pause then stays and
                                            // no test runs this round.
                                            String g = getForegroundApp(ctx);
                                            log.info("Paused for {}, foreground: {}", paused, g);

                                            // Once the paused package is no longer in the
                                            // foreground, the pause key is removed and the local
                                            // value is cleared. A start command is sent and a test
                                            // still runs in this same round.
                                            if (!paused.equals(g)) {
                                                // resume!
                                                log.warn("Pausing app no longer foreground: " + paused);

                                                prefs.edit().remove(PreferenceKey.PAUSE_APP.key).apply();
                                                paused = null;
                                                resume = true;
                                            }

                                        } catch (WrappedException e) {
                                            log.error("Unable to resume after pausing app: " + e.getMessage());
                                        }
                                    }

                                    if (resume) {
                                        ProxyService.sendStartCommand(ctx);
                                    }

                                    // The test runs on the AsyncTask executor, not on this thread,
                                    // so the sleep below is not delayed by the probe.
                                    if (paused == null && !appIncompatible) {
                                        new ProxyTestTask().execute(new Context[] {
                                            ctx
                                        });
                                    }

                                    Thread.sleep(hb);

                                } catch (InterruptedException ie) {
                                    log.warn("heartbeat thread interrupted.");

                                } catch (Exception e) {
                                    // Catching everything here keeps the heartbeat thread alive
                                    // after an unexpected error; the loop continues with the next
                                    // round.
                                    log.error("Unexpected error", e);
                                }
                            }

                        } finally {
                            log.warn("Exiting: run={}", heartbeatRunning);
                        }
                    }
                });
                heartbeatThread.setName("MarcoPolo");
                heartbeatThread.start();

            } else {
                log.warn("startHeartbeat: already running, skipping");
            }
        }
    }

    /** Tests the proxy and disables it after repeated failures */
    final class ProxyTestTask extends AsyncTask<Context, Void, Void> {

        // outer service, reached by the test callbacks
        final ProxyManager owner = ProxyManager.this;

        /**
         * Runs on the AsyncTask background thread; the caller passes the Context to use as the
         * only parameter.
         */
        @Override
        protected final Void doInBackground(Context... params) {
            return testProxy(params);
        }

        private Void testProxy(Context... params) {
            try {
                Context ctx = params[0];

                // The probe URL comes from the controller's stored status. alive is the result the
                // last state change saved, and it is compared with this probe below.
                String cloudAppUrl = controller.getStatusFromPrefs(prefs);
                boolean alive = prefs.getBoolean("proxyAlive", false);

                HttpURLConnection conn = null;
                String msg = null;
                boolean passed = false;

                try {
                    try {
                        URL url = new URL(cloudAppUrl);
                        conn = ProxyProbeUtils.openProbeConnection(url, (int) controller.currentInterval, (int) controller.currentInterval);

                        if (log.isDebugEnabled()) {
                            log.debug("TestProxy URL: " + String.valueOf(cloudAppUrl));
                        }

                        // getInputStream makes the request. For an error status, HttpURLConnection
                        // throws an IOException here, so passed stays false and msg stays null.
                        conn.getInputStream();
                        int resp = conn.getResponseCode();
                        msg = conn.getResponseMessage();

                        // Passing needs HTTP 200 and the header check in ProxyProbeUtils; a 200
                        // without that header counts as a failure.
                        passed = resp == HttpURLConnection.HTTP_OK && ProxyProbeUtils.hasPoloHeader(conn);

                    } catch (IOException e) {
                        // Either error connecting to proxy or timed out.
                        log.warn("ERROR {}: {}", cloudAppUrl, e.getMessage());
                    }

                    if (passed) {
                        testPassed = true;
                        failCount = 0;
                        log.debug("MarcoPolo passed: alive={} result={} url={}", alive, passed, cloudAppUrl);

                    } else {
                        // Failures add up across heartbeat rounds. Any pass sets failCount back to
                        // 0, so only five failures in a row reach the status check below.
                        failCount++;
                        log.error("MarcoPolo failed {}: alive={} url={} response={}", failCount, alive, cloudAppUrl, msg);
                        if (sharedSettings.isDeveloperMode()) {
                            NotificationOverlayManager.toast(ctx, "MarcoPolo failed", Toast.LENGTH_SHORT);
                        }
                    }

                    // Every failure enters this block, and so does a pass whose stored flag was
                    // false. Example: alive=false with passed=true saves true and re-enables;
                    // alive=true with passed=true does nothing.
                    if (passed != alive || !passed) {
                        prefs.edit().putBoolean("proxyAlive", passed).apply();

                        if (passed) {
                            log.warn("PROXY is alive, Reenabling proxy...");

                            // Re-enables with the saved port and exclusions. ReenableCallback
                            // starts the heartbeat again when the controller reports true.
                            controller.sendCommandWithData(
                                    ctx,
                                    ProxyService.getProxyPort2(prefs), prefs.getString("exclusions", null),
                                    new ReenableCallback(this));

                        } else if (failCount >= 5) {
                            // Reset before the status check, so another five failed probes are
                            // needed before the next one.
                            failCount = 0;
                            log.error(controller.getStatusText(ctx));
                            // DisableCallback decides whether to stop the heartbeat and which
                            // restart command to send.
                            controller.checkStatus(ctx, new DisableCallback(this, ctx));
                        }
                    }

                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }

            } catch (Throwable e) {
                // Catching Throwable keeps any error from leaving doInBackground; the task then
                // just returns null.
                log.warn("Unexpected error, ignoring", e);
            }

            return null;
        }
    }

    /** Stop heartbeat thread if it's running. If not, this does nothing. */
    final void stopHeartbeat() {
        log.warn("stopping heartbeat thread");
        // The alarm is cancelled first because each alarm delivery reaches onStartCommand, which
        // would start the heartbeat again.
        cancelAlarm(getApplicationContext());

        synchronized (lock) {
            // Cleared before the interrupt, so the woken loop sees false and exits.
            heartbeatRunning = false;
            if (heartbeatThread != null) {
                heartbeatThread.interrupt();

                try {
                    // Waits at most one currentInterval while still holding lock, so a concurrent
                    // startHeartbeat waits for this to finish.
                    heartbeatThread.join(controller.currentInterval);
                    if (heartbeatThread.isAlive()) {
                        log.error("heartbeatThread still alive");
                    }

                } catch (InterruptedException ignored) {
                    log.warn("InterruptedException ", ignored);

                } finally {
                    // The reference is dropped even if the thread is still alive, so the next
                    // startHeartbeat creates a new one.
                    heartbeatThread = null;
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CacheUtilities.initApplication(getApplication());
        de.mindpipe.android.logging.log4j.LogConfigurator cfg = new de.mindpipe.android.logging.log4j.LogConfigurator();
        cfg.setFileName(CacheUtilities.getLogFileName(this, "proxymanager.log"));
        cfg.setFilePattern("%d{ISO8601} %p %c{1} (%t) - %x%m%n");
        // 5 * 1024 * 1024 = 5,242,880 bytes per log file; the number of backups comes from global
        // config.
        cfg.setMaxFileSize(5 * 1024 * 1024);
        cfg.setImmediateFlush(true);
        cfg.setMaxBackupSize(MoboConfigInstance.get().getGlobal().getMaxLogFiles());
        cfg.setRootLevel(org.apache.log4j.Level.WARN);
        cfg.configure();

        log = LoggerFactory2.INSTANCE.getLogger(ProxyManager.class.getSimpleName());
        log.warn("onCreate");

        // Injects settings and fills sharedSettings, which the test task and DisableCallback read
        // for the developer-mode check.
        initConnJob(this);

        // Every intent is first stored as StateListener.lastIntent. Connectivity changes are
        // handled here; all other actions go to CacheStateReceiver's own onReceive.
        stateReceiver = new CacheStateReceiver(new StateListener()) {
            @Override
            public final void onReceive(final Context ctx, final Intent intent) {
                ((StateListener) listener).lastIntent = intent;

                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                    SharedPreferences prefs = ctx.getSharedPreferences("ProxyManagerSvc", Context.MODE_PRIVATE);
                    // Acts only when useGlobal is false (command 4 sets that). Example: on Wi-Fi
                    // with proxyEnabled true, a test runs. With proxyEnabled false, proxyParams
                    // gets the stored port. A non-Wi-Fi network does nothing.
                    if (!prefs.getBoolean("useGlobal", true)) {
                        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo info = cm.getActiveNetworkInfo();

                        log.info("Active network: " + String.valueOf(info));

                        if (info != null) {
                            int port = ProxyService.getProxyPort2(prefs);
                            boolean running = prefs.getBoolean("proxyEnabled", false);
                            boolean connecting = info.isConnectedOrConnecting();

                            boolean wifi = info.getType() == ConnectivityManager.TYPE_WIFI;
                            boolean doProxy = wifi && connecting;

                            if (doProxy) {
                                log.info("CF running: {}", running);
                                if (running) {
                                    new ProxyTestTask().execute(new Context[] {
                                        ctx
                                    });

                                } else {
                                    controller.proxyParams(ctx, port);
                                }
                            }
                        }
                    }

                } else {
                    super.onReceive(ctx, intent);
                }
            }
        };

        // Supplicant and HEARTBEAT actions fall through to the superclass path in onReceive above.
        stateReceiver.stateFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        stateReceiver.stateFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        stateReceiver.stateFilter.addAction("com.velledex.cacheengine.HEARTBEAT");

        registerReceiver(stateReceiver, stateReceiver.stateFilter);

        // Until this assignment, StateListener.onCommand logs an error and ignores each command.
        controller = createController();
        ((StateListener) stateReceiver.listener).controller = controller;

        long interval = MoboConfigInstance.get().getGlobal().getProxyManagerAlarmInterval();
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent svcIntent = new Intent(ProxyManager.this, ProxyManager.this.getClass());
        svcIntent.putExtra("command", "cache_service_keep_alive");
        // Request code 9376 and this component match the PendingIntent in cancelAlarm.
        // FLAG_CANCEL_CURRENT replaces a pending intent that is already registered.
        PendingIntent pendingIntent = PendingIntent.getService(
                ProxyManager.this, 9376, svcIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // RTC alarms do not wake the device. The first delivery comes one interval from now, then
        // one per interval.
        am.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + interval,
                interval, pendingIntent);
        log.warn("Started cache service alarm, interval: " + controller.currentInterval);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Alarm deliveries also arrive here; startHeartbeat does nothing if the thread is already
        // running. START_STICKY asks the system to recreate the service after it is killed.
        startHeartbeat();
        return START_STICKY;
    }

    private void cancelAlarm(Context ctx) {
        AlarmManager am = (AlarmManager) ctx.getSystemService(ALARM_SERVICE);

        Intent svcIntent = new Intent(ctx, ProxyManager.this.getClass());
        // PendingIntent matching ignores extras, so this intent without the "command" extra still
        // matches the one set in onCreate and cancels that alarm.
        PendingIntent pendingIntent = PendingIntent.getService(ctx, 9376, svcIntent, 0);
        am.cancel(pendingIntent);
        log.warn("Stopped cache service alarm ");
    }

    @Override
    public void onDestroy() {
        log.warn("onDestroy");

        super.onDestroy();
        // The receiver is removed before the heartbeat stops, so no broadcast or command can start
        // a new test or heartbeat during shutdown.
        CacheUtilities.safeUnregisterReceiver(this, stateReceiver);

        stopHeartbeat();
        cancelAlarm(ProxyManager.this);
        // Status is checked once more during destruction; its result is not used.
        controller.checkStatus(this, new Callback() {
            @Override
            public final void callback(final Object arg1) {
            }
        });
    }

    @Override
    public void onLowMemory() {
        log.warn("onLowMemory");
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Bound clients get a Messenger on a plain Handler, which does nothing with the messages
        // it receives.
        return messenger.getBinder();
    }

    /**
     * Subclasses can override this to supply another ProxyService; the default works on the same
     * "ProxyManagerSvc" preferences.
     */
    protected ProxyService createController() {
        return new PreferenceProxyController("ProxyManagerSvc");
    }

    @SuppressLint("NewApi")
    public static String getForegroundApp(final Context ctx)
            throws WrappedException {
        // On Lollipop and later, this needs system permissions or it throws. Earlier versions skip
        // the check and read getRunningTasks(1), the top task, and return its base activity's
        // package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && !CacheUtilities.hasSystemPermissions(ctx)) {
            throw new WrappedException("Unable to see f/g app");
        }

        ActivityManager tm = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> recentTaskInfo = tm.getRunningTasks(1);
        ActivityManager.RunningTaskInfo activity = recentTaskInfo.get(0);
        return activity.baseActivity.getPackageName();
    }

    /**
     * Implementation of CommandCallback which reacts to ProxyManager events
     */
    final class StateListener implements CommandCallback {
        /**
         * lastIntent is written by the receiver in onCreate; controller is assigned there after
         * the receiver is registered.
         */
        Intent lastIntent;
        ProxyService controller;

        @Override
        public final void onStateChanged(final Context arg0, final int arg1) {
        }

        @Override
        public final void onCommand(Context ctx, int command, int port, final String data) {
            log.warn("onCommand: command={}", command);
            if (controller == null) {
                log.error("ProxyController not configured! " + "ProxyManager.StateListener ignoring command=" + command);
                return;
            }

            final SharedPreferences prefs = ctx.getSharedPreferences("ProxyManagerSvc", Context.MODE_PRIVATE);
            SharedPreferences.Editor e = prefs.edit();
            boolean apply = true;

            switch (command) {
                // The pause package is saved only after the controller reports success, inside the
                // callback, so it bypasses the batched editor.
                case 3:
                    log.warn("PROXY_PAUSE");
                    controller.sendCommand(ctx,
                            ProxyService.getProxyPort2(prefs),
                            new Callback() {
                                @Override
                                public final void callback(final Object arg0) {
                                    if ((Boolean) arg0) {
                                        prefs.edit().putString(PreferenceKey.PAUSE_APP.key, data).apply();

                                    } else {
                                        log.error("Can't unset proxy");
                                    }
                                }
                            });
                    apply = false;
                    break;

                case 504:
                    log.warn("PROXY_ENABLE");
                    e.putInt("port", port);
                    e.putString("exclusions", data);

                    // OK to test if we're not paused for f/g app
                    if (!prefs.contains(PreferenceKey.PAUSE_APP.key)) {
                        new ProxyTestTask().execute(new Context[] {
                            ctx
                        });
                    }

                    startHeartbeat();
                    break;

                case 119:
                    log.warn("CAPTIVE_PORTAL_LOGGED_IN");
                    // With the pause cleared, the next heartbeat runs its test without sending a
                    // resume start command.
                    e.remove(PreferenceKey.PAUSE_APP.key);
                    break;

                // app in the foreground
                case 116:
                    log.warn("f/g app: app=" + data);
                    // The heartbeat compares this package with the foreground app and resumes once
                    // they differ.
                    e.putString(PreferenceKey.PAUSE_APP.key, data);
                    break;

                case 5:
                    log.warn("Using global proxy");
                    // useGlobal is read by the connectivity branch of the receiver; only false
                    // enables that Wi-Fi handling.
                    e.putBoolean("useGlobal", true);
                    break;

                case 4:
                    log.warn("Using apn proxy");
                    e.putBoolean("useGlobal", false);
                    break;

                case 2:
                    log.debug("PROXY_DISABLE");
                    controller.checkStatus(ctx, new Callback() {
                        @Override
                        public final void callback(final Object retval) {
                            if ((Boolean) retval) {
                                // The heartbeat stops only if the status callback receives true.
                                stopHeartbeat();
                            }
                        }
                    });
                    apply = false;
                    break;

                case 40:
                    log.warn("Pausing proxy, incompatible app installed: " + data);
                    controller.sendCommand(ctx,
                            ProxyService.getProxyPort2(prefs),
                            new Callback() {
                                @Override
                                public final void callback(final Object arg0) {
                                    if ((Boolean) arg0) {
                                        // Set only after the controller confirms; while it is set,
                                        // the heartbeat launches no tests.
                                        prefs.edit().putBoolean("incompatible_app_installed", true).apply();

                                    } else {
                                        log.error("Can't unset proxy");
                                    }
                                }
                            });
                    apply = false;
                    break;

                case 41:
                    log.warn("Incompatible app uninstalled: " + data);
                    boolean otherApp = false;
                    // Example: with two flagged apps installed and one removed, the other is found
                    // here, so the flag stays and nothing is applied.
                    for (PackageInfo pi : ctx.getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA)) {
                        if (CacheService.isIncompatible(pi.packageName)) {
                            log.warn("Incompatible app still installed: " + pi.packageName);
                            otherApp = true;
                            break;
                        }
                    }
                    // only clear flag if no other incompatible apps installed
                    if (!otherApp) {
                        log.warn("No more incompatible apps installed");
                        e.remove("incompatible_app_installed");

                    } else {
                        apply = false;
                    }
                    break;

                case 42:
                    log.warn("Clearing incompatible apps installed");
                    // Removes the flag without checking installed packages.
                    e.remove("incompatible_app_installed");
                    break;

                // screen on
                case 30:
                    // The enabled guard keeps repeated screen-on broadcasts from resetting the
                    // interval again. currentInterval also sets the probe arguments and the
                    // stopHeartbeat join wait.
                    if (!controller.enabled) {
                        controller.enabled = true;
                        controller.currentInterval = ProxyService.screenOnInterval;
                        log.info("The screen is ON ");
                    }
                    apply = false;
                    break;

                // screen off
                case 31:
                    if (controller.enabled) {
                        controller.enabled = false;
                        controller.currentInterval = ProxyService.screenOffInterval;
                        log.info("The screen is OFF ");
                    }
                    apply = false;
                    break;

                default:
                    apply = false;
            }

            if (apply) {
                e.apply();
            }
        }
    }

    /**
     * Synchronized injection fills settings. sharedSettings is static and set only while null, so
     * later instances keep the first injected Preferences.
     */
    private synchronized void initConnJob(final Context context) {
        ((InjectionComponent) CacheHolder.INSTANCE.getCache(context.getApplicationContext()).load())
                .injectProxyManager(this);

        if (sharedSettings == null) {
            log.warn("ConnJob: initializing...");
            sharedSettings = settings;
        }
    }
}
