/*
 * Processes, on the IntentService worker thread, the intents that ServiceManager.onReceive wraps
 * in a "nestedIntent" extra. Connectivity and Wi-Fi changes go to the delegate's onNetworkEvent,
 * after repeated VPN disconnects are filtered using the static lastVpnDisconnectTime.
 * ACTION_COMMAND intents branch on their "command" int, and Wi-Fi hotspot and scan-result
 * broadcasts are mapped to delegate calls. onCreate starts the foreground notifier before
 * injecting the fields that onHandleIntent needs. Command 505 hands the token to FcmTokenTask on a
 * separate thread, which writes prefs back.
 */
package com.velledex.cacheengine.manager;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.velledex.cacheengine.CacheHolder;
import com.velledex.cacheengine.InjectionComponent;
import com.velledex.cacheengine.WifiScanResultCache;
import com.velledex.mmcclient.ManagementConsoleClient;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.cache2.ConnectionContext;
import com.velledex.cache2.ConnectionStateManager;
import com.velledex.core.NetworkCallbacks;
import com.velledex.core.NetworkEvents;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.core.ServiceState2;
import com.velledex.q.error.WrappedException;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.proxyserver.ProxyConnectionManager;
import com.velledex.util.ConnectivityUtils;
import com.velledex.util.ForegroundNotifier;
import com.velledex.util.ServiceStarter;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Handles the intents passed on by {@link ServiceManager} on a worker thread.
 */
public class ServiceManagerIntentService extends IntentService {
  protected static final Logger log = LoggerFactory2.INSTANCE.getLogger(ServiceManagerIntentService.class.getSimpleName());
  // Time of the last unexpected VPN disconnect, or 0
  private static long lastVpnDisconnectTime = 0;
  /**
   * Filled by injectServiceManagerIntentService at the end of onCreate. FcmTokenTask reads prefs
   * and dataStore from another thread and replaces prefs when it finishes.
   */
  protected @Inject ConnectionStateManager connectionStateProvider;
  protected @Inject Preferences prefs;
  protected @Inject ClientManager alarmScheduler;
  protected @Inject ConnectionContext dcpConfigProvider;
  protected @Inject NetworkCallbacks dcpSettings;
  protected @Inject NetworkProbe commonSettings;
  protected @Inject ServiceManagerDelegate changeNotifier;
  protected @Inject ServiceStateChecker serviceLauncher;
  protected @Inject ManagementConsoleClient dataStore;
  protected @Inject ProxyConnectionManager proxyServerState;
  protected ForegroundNotifier intentProcessor;


  public ServiceManagerIntentService() {
    // IntentService uses this name for its worker thread.
    super(ServiceManagerIntentService.class.getSimpleName());
  }

  @Override
  public void onCreate() {
    super.onCreate();
    intentProcessor = new ForegroundNotifier(this);
    // This call runs with a null intent before injection. onHandleIntent calls it again with each
    // incoming intent.
    intentProcessor.startForegroundIfNeeded((Intent)null);
    ((InjectionComponent) CacheHolder.INSTANCE.getCache(getApplicationContext()).load()).injectServiceManagerIntentService(this);
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    // This comes before the null checks, so even an intent that is dropped below still reaches
    // startForegroundIfNeeded.
    intentProcessor.startForegroundIfNeeded(intent);
    if (intent == null) {
      return;
    }
    // Intents started without the "nestedIntent" extra that ServiceManager.onReceive adds are
    // ignored.
    final Intent nestedIntent = intent.getParcelableExtra("nestedIntent");
    if (nestedIntent == null) {
      return;
    }
    final String action = nestedIntent.getAction();
    log.info("Action: {}", action);
    // Like the checks below, this calls equals on the constant, so a nested intent without an
    // action matches none of them.
    if ("com.velledex.cacheengine.CANCEL_MOBO_HEADSUP_NOTIFICATION".equals(action)) {
      changeNotifier.onEventData(nestedIntent);
      return;
    } else if ("android.net.conn.RESTRICT_BACKGROUND_CHANGED".equals(action)) {
      changeNotifier.startRestrictionWatch();
      return;
    } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)
            || WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION.equals(action)
            || WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)
            || WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)
            || WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)
    ) {
      // The extra may be absent. In that case the VPN check below is false and the event is still
      // forwarded with a null NetworkInfo.
      final NetworkInfo networkInfo = nestedIntent.getParcelableExtra("networkInfo");
      ConnectivityUtils.logNetworkInfo(true, "conn change", getApplicationContext(), networkInfo);
      // Worked example: the first VPN DISCONNECTED stores the time and passes. One 30 s later is
      // dropped without updating the time. One 90 s later resets the time to 0 and passes, so the
      // next one counts as first again. The time is static and persists while the process lives.
      if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_VPN &&
              networkInfo.getState() == NetworkInfo.State.DISCONNECTED) {
        if (lastVpnDisconnectTime == 0) {
          log.warn("Unexpected VPN disconnect {}", networkInfo);
          lastVpnDisconnectTime = System.currentTimeMillis();
        } else {
          // Skip VPN disconnects that follow within a minute
          if (System.currentTimeMillis() - lastVpnDisconnectTime < 60000) {
            log.debug("Ignoring excessive VPN disconnect {}", networkInfo);
            return;
          } else {
            lastVpnDisconnectTime = 0;
          }
        }
      }
      // Only a BondingPathManager with a non-null listener receives the raw NetworkInfo, and it
      // gets it before changeNotifier sees the event.
      if (proxyServerState instanceof BondingPathManager) {
        final BondingPathManager btManager = (BondingPathManager) proxyServerState;
        if (btManager.listener != null) {
          btManager.listener.onNetworkInfo(networkInfo);
        }
      }
      changeNotifier.onNetworkEvent(nestedIntent);
    }
    else if ("com.velledex.cacheengine.ACTION_COMMAND".equals(action)) {
      // The default of 500 means an ACTION_COMMAND without a "command" extra resumes the service.
      final int command = nestedIntent.getIntExtra("command", 500);
      log.warn("Command: {}", Integer.valueOf(command));
      // Commands 513 and 512 only set the captive flag on proxyServerState and return. Every other
      // command ends after the chain below.
      if (command == 513) {
        proxyServerState.setCaptive(true);
        return;
      }
      if (command == 512) {
        proxyServerState.setCaptive(false);
        return;
      }
      if (command == 500) {
        changeNotifier.resumeService();
      } else if (command == 501) {
        changeNotifier.pauseService();
      } else if (command == 16) {
        changeNotifier.onNetworkEvent(null);
        // onNetworkEvent receives null here. The "int" extra defaults to 1, so only an explicit 0
        // turns scanning on, and nothing in this branch turns it off.
        final int start = nestedIntent.getIntExtra("int", 1);
        if (start == 0) {
          if (!WifiScanResultCache.INSTANCE.scanEnabled) {
            WifiScanResultCache.INSTANCE.scanEnabled = true;
          }
        }
      } else if (command == 502) {
        final Context context = getApplicationContext();
        if (prefs.getBoolean(PreferenceKey.ENABLED)) {
          log.warn("startService: enabled, starting service");
          // The delegate's getServiceClass decides which service is started. When ENABLED is
          // false, nothing is started.
          ServiceStarter.startServiceCompat(context, new Intent(context, changeNotifier.getServiceClass()), serviceLauncher);
        } else {
          log.warn("startService: Not enabled, not starting service");
        }
      } else if (command == 122) {
        changeNotifier.setDozeMode(true);
      } else if (command == 123) {
        changeNotifier.setDozeMode(false);
      } else if (command == 125) {
        changeNotifier.setPowerSaveMode(true);
      } else if (command == 126) {
        changeNotifier.setPowerSaveMode(false);
      } else if ("com.velledex.cacheengine.ACTION_COMMAND".equals(action) && command == 118) {
        changeNotifier.setCaptivePortal(true);
      } else if ("com.velledex.cacheengine.ACTION_COMMAND".equals(action) && command == 116) {
        // Reads the "string" extra, the key that ServiceManager.sendCommandWithExtra fills.
        // ServiceManager clears PAUSE_APP again on command 117.
        final String foregroundApp = nestedIntent.getStringExtra("string");
        if (foregroundApp != null) {
          log.warn("Pausing for f/g app: {}", foregroundApp);
          prefs.setString(PreferenceKey.PAUSE_APP, foregroundApp);
          changeNotifier.evaluateAndResume(NetworkEvents.EventType.APPS_CHANGED);
        } else {
          log.warn("INCOMPATIBLE_FOREGROUND_APP: No pausing app specified");
        }
      } else if (command == 400) {
        changeNotifier.setState(ServiceState2.STARTING);
        changeNotifier.evaluateAndResume(NetworkEvents.EventType.DCP_CHANGE);
      } else if (command == 505) {
        final String fcmToken = nestedIntent.getStringExtra(PreferenceKey.FCM_TOKEN.key);
        // Each 505 starts its own thread, so this worker does not wait for the send, and two close
        // commands can send at the same time.
        new Thread(new FcmTokenTask(this, fcmToken)).start();
      } else if (command == 509) {
        changeNotifier.evaluateAndResume(NetworkEvents.EventType.APP_PERMISSIONS_CHANGE);
      } else if (command == 510) {
        changeNotifier.evaluateAndResume(NetworkEvents.EventType.SERVICE_CHANGE);
      } else if (command == 516) {
        NetworkInfo networkInfo = nestedIntent.getParcelableExtra("networkInfo");
        // When the extra is missing, the active network is queried. A WrappedException or no
        // active network leaves it null, and onNetworkEvent then gets an intent without a
        // "networkInfo" extra.
        if (networkInfo == null) {
          try {
            networkInfo = ConnectivityUtils.getActiveNetworkInfo(getApplicationContext());
          } catch (WrappedException e) {
            // Treated as no network below
          }
        }
        if (networkInfo == null) {
          log.warn("No network: intent={}", nestedIntent);
        } else {
          ConnectivityUtils.logNetworkInfo(true, "Refresh", getApplicationContext(), networkInfo);
        }
        final Intent networkIntent = new Intent();
        if (networkInfo != null) {
          networkIntent.putExtra("networkInfo", networkInfo);
        }
        changeNotifier.onNetworkEvent(networkIntent);
      }
    } else if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {
      final int intExtra = nestedIntent.getIntExtra("wifi_state", 0);
      // The state is taken modulo 10 and compared with 3, so 3 and 13 both give true and 11 gives
      // false. A missing extra defaults to 0 and gives false.
      final boolean isWifiAP = 3 == intExtra%10;
      log.warn("Wifi state changed: {} wifiManager.isWifiAP={}", Integer.valueOf(intExtra), isWifiAP);
      changeNotifier.setWifiApOn(isWifiAP);
    } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
      // Scan results trigger the same CONNECTION_CHANGE event type that forwardIfConfigured uses
      // in ServiceManager, but through evaluateAndResume rather than evaluateAndPause.
      changeNotifier.evaluateAndResume(NetworkEvents.EventType.CONNECTION_CHANGE);
    }
  }

}
