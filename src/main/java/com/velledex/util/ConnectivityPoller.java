/*
 * Central receiver for network changes. It keeps static state about the current network type and
 * wifi SSID, decides whether each broadcast marks a real change, and if so sends the active
 * NetworkInfo to the service via ServiceManager. initialize creates one registered instance,
 * installs an M+ NetworkRequest callback whose PendingIntent broadcasts NETWORK_CHANGE_ACTION back
 * here, and starts a 60-second heartbeat alarm. Each onReceive then re-registers that callback, or
 * unregisters it when the SpinDetector's isAllowed returns true, and may trigger a captive portal
 * check. Static fields are shared by every instance, and ConnectivityJob also writes
 * lastNetworkType.
 */
package com.velledex.util;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

import com.velledex.cache4.AgentSettings;
import com.velledex.cacheengine.CacheHolder;
import com.velledex.cacheengine.InjectionComponent;
import com.velledex.cacheengine.manager.CaptivePortalCheckTaskService;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.cacheengine.manager.ServiceStateChecker;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.core.Diagnostics;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.core.SpinDetector;
import com.velledex.q.error.WrappedException;
import com.velledex.core.logging.LoggerFactory2;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Receiver for network change notifications.
 */
public class ConnectivityPoller extends BroadcastReceiver {
	private static final Logger log = LoggerFactory2.INSTANCE.getLogger(ConnectivityPoller.class.getSimpleName());

	private static final String HEARTBEAT_ACTION = ConnectivityPoller.class.getName() + ".HEARTBEAT";
	private static final String NETWORK_CHANGE_ACTION = ConnectivityPoller.class.getName() + ".NETWORK_CHANGE";
	public static final String PATH_MANAGER_ACTION = ConnectivityPoller.class.getName() + ".PATHMGR";

	private static final String EXTRA_SOURCE = ConnectivityPoller.class.getName() + ".EXTRA_SOURCE";

	/**
	 * The instance created and registered by initialize; its presence makes later initialize calls
	 * no-ops.
	 */
	private static ConnectivityPoller instance;
	private static ConnectivityManager connectivityManager;
	private static AlarmManager alarmManager;
	private static SpinDetector spinDetector;
	private static Preferences cachedSettings;

	/**
	 * The SSID recorded when wifi became the active type; it is set to null after a switch to a
	 * non-wifi type.
	 */
	private static String lastWifiSsid;

	// The network type we're on -- ConnectivityManager.TYPE_WIFI/TYPE_MOBILE/-1(none)
	// This is used to determine a change.
	static volatile int lastNetworkType = -1;
	/**
	 * Tri-state: null until initialize runs, then whether the NetworkRequest callback is currently
	 * registered; isRegistered throws while it is still null.
	 */
	private static Boolean registered = null;

	/**
	 * onReceive passes this false value to registerNetworkCallbacks, while initialize always
	 * passes true.
	 */
	private static boolean forceMobile = false;

    @Inject protected Preferences settings;
    @Inject protected AgentSettings prefs;
    @Inject protected ServiceStateChecker captivePortalChecker;
	@Inject protected NetworkProbe appState;

	// Sends the current network info to the service.
	public static void notifyNetworkChange(Context context, NetworkInfo info) {
	    // info may be null, as when onReceive finds no active network or ConnectivityJob reports a
	    // lost one.
	    log.warn("onNetworkChange: sending REFRESH_NETWORKINFO {}", info);

        ServiceManager.sendCommandWithParcelable(context, "networkInfo", info);
	}

	/**
	 * Every action is handled the same way after its own step: compare the active network with the
	 * stored state, re-register or drop callbacks, log, notify on change and check for a captive
	 * portal.
	 */
	@SuppressLint("MissingPermission")
	@Override
	public void onReceive(Context context, Intent intent) {
		boolean networkChanged = false;

		try {
			// Ensure initialized
			ensureInitialized(context);
		}
		catch (WrappedException e) {
			// Initialization failure is only logged and processing continues; a null
			// connectivityManager is treated below as no active network.
			log.error("Unable to get Connectivity Manager: " + e.getMessage());
		}


		String action = intent.getAction();
		String source = intent.getStringExtra(EXTRA_SOURCE);

		if (action == null) {
			// A null action is relabelled so the log line later prints UNKNOWN.
			action = ".UNKNOWN";
			log.warn("ConnJob no action: " + action);
		}
		else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
		}
		else if (action.equals(ConnectivityPoller.HEARTBEAT_ACTION)) {
			// Each heartbeat schedules the next one, so the alarm chain continues only while
			// heartbeats keep arriving and scheduleHeartbeat does not return early.
			scheduleHeartbeat(context, "onReceive");
		}
		else if (action.equals(ConnectivityPoller.NETWORK_CHANGE_ACTION)) {
			Network network = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK);
			if (network != null && connectivityManager != null) {
				NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
			}
		}
		else {
			// Validate action
			int lastDot = action.lastIndexOf('.');
			if (lastDot < 0 || (lastDot >= action.length() - 1)) {
				log.warn("ConnJob unexpected action: " + action);
				// An action without a dot, or ending in one, gets a ".?" prefix so the logging
				// below has a suffix to print; for example foo becomes .?foo and logs as ?foo.
				action = ".?" + action;
			}
		}

		NetworkInfo activeNetwork = null;

		// Catch up state.
		int interestingNetwork = ConnectivityPoller.lastNetworkType;
		// interestingNetwork and lastWifi snapshot the state before this broadcast updates it, so
		// the log below shows the old state beside the new.
		String lastWifi = ConnectivityPoller.lastWifiSsid;

	    activeNetwork = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
		// Losing the active network changes the type to -1, a different type stores the new type
		// (and SSID on wifi), and the same wifi type compares the stored SSID with
		// prefs.getHost(); for example lastNetworkType -1 with wifi now active stores TYPE_WIFI
		// and the SSID and sets networkChanged.
		if (activeNetwork == null) {
			if (ConnectivityPoller.lastNetworkType == -1) {
				// no change
			}
			else {
				ConnectivityPoller.lastNetworkType = -1;
				networkChanged = true;
			}
		}
		else if (activeNetwork.getType() != ConnectivityPoller.lastNetworkType) {
			ConnectivityPoller.lastNetworkType = activeNetwork.getType();
			if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
				ConnectivityPoller.lastWifiSsid = ConnectivityUtils.getWifiSsid(context);
			}
			else {
				ConnectivityPoller.lastWifiSsid = null;
			}

			networkChanged = true;
		}
		else {
			// If we are on wifi confirm the ssid
			if (ConnectivityPoller.lastWifiSsid != null &&
					activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
				// Verify ssid
				String currentSSID = prefs.getHost();
				// A null host never counts as a change but still overwrites the stored SSID, after
				// which the comparison is skipped until wifi becomes the active type again.
				if (currentSSID != null &&
						! ConnectivityPoller.lastWifiSsid.equals(currentSSID)) {
					networkChanged = true;
				}
				ConnectivityPoller.lastWifiSsid = currentSSID;
			}
		}

		// Try to detect and limit spinning
		int[] count = { -1 };
		// count is an out-array the detector may fill; it starts at -1, and if left so, -1 % 10 is
		// -1 and the periodic log below runs only with debug enabled.
		boolean spinning = spinDetector.isAllowed(networkChanged, count);
		// When isAllowed returns true the NETWORK_CHANGE callback is unregistered and registered
		// becomes FALSE; otherwise the callback is registered again from the current network
		// state.
		if (spinning) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				try {
					PendingIntent p = createPendingIntent(context, NETWORK_CHANGE_ACTION, source);
					connectivityManager.unregisterNetworkCallback(p);
				} catch (Exception e) {
					log.error("ConnJob: unexpected error", e);

				}
			}
			registered = Boolean.FALSE;
			log.error("ConnJob spinning, unregistering: {}", count[0]);
		}
		else {
			// Do we need to register?
			registered = registerNetworkCallbacks(context, "onReceive", forceMobile);
		}

		// Log some debugging info. Conditionally on debug.
		if (Diagnostics.isDebugEnabled() || (count[0] % 10) == 0) {
			// The line reads like "ConnJob: type=NETWORK_CHANGE/onReceive active=WIFI/1/ssid
			// connected=true last=-1/ pid=…", taking the text of the action after its last dot.
			StringBuilder message = new StringBuilder("ConnJob: type=");
			int lastDot = action.lastIndexOf('.');
			message.append(action.substring(lastDot + 1, action.length()));
			message.append('/');
			if (source == null) source = "?";
			message.append(source);

			if (activeNetwork == null) {
				message.append(" network=NONE");
			}
			else {
				message.append(" active=");
				message.append(activeNetwork.getTypeName());
				message.append('/');
				message.append(activeNetwork.getType());
				message.append('/');
				if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
					if (ConnectivityPoller.lastWifiSsid == null ||
							ConnectivityPoller.lastWifiSsid.length() == 0) {
						message.append("?");
					}
					else {
						message.append(ConnectivityPoller.lastWifiSsid);
					}
				}

				message.append(" connected=");
				message.append(activeNetwork.isConnected());
			}

			message.append(" last=");
			message.append(interestingNetwork);
			message.append('/');
			if (interestingNetwork == ConnectivityManager.TYPE_WIFI) {
				if (lastWifi == null || lastWifi.length() == 0) lastWifi = "?";
			}
			else {
				lastWifi = "";
			}
			message.append(lastWifi);

			message.append(" pid=");
			message.append(android.os.Process.myPid());

			log.warn(message.toString());
		}

		if (networkChanged) {
			// activeNetwork is null here when the change was losing the network, so the service
			// then receives a null info.
			notifyNetworkChange(context.getApplicationContext(), activeNetwork);
		}
		// Runs on every broadcast, whether or not the network changed.
		checkCaptivePortal(context);
	}

	/**
	 * Injection runs on every call because each receiver instance needs its own fields, but the
	 * static settings, ConnectivityManager and SpinDetector are set once and then shared; a
	 * missing connectivity service throws and leaves connectivityManager null.
	 */
	private synchronized void ensureInitialized(Context context) throws WrappedException {
        ((InjectionComponent) CacheHolder.INSTANCE.getCache(context.getApplicationContext()).load())
                .injectConnectivityPoller(this);

	    if (cachedSettings == null) {
			log.warn("ConnJob: initializing...");
	        // cachedSettings lets static methods such as scheduleHeartbeat use settings injected
	        // into some instance.
	        cachedSettings = settings;
		}
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                throw new WrappedException("Unable to get CONNECTIVITY_SERVICE");
            }
        }
        if (spinDetector == null) {
			spinDetector = new SpinDetector("ConnJob", 40L, 5000L, 2000L);
		}
	}

    /**
     * Initialize.
     *
     * Registers this receiver, registers network callbacks on M+ devices
     * and schedules a heartbeat alarm.
     *
     * @return true if callbacks have been registered
     */
    public static synchronized boolean initialize(Context context) {
		if (instance == null) {
			// Later calls return false even when the callback is registered; isRegistered gives
			// the current state.
			instance = new ConnectivityPoller();

			// Register some things
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityPoller.HEARTBEAT_ACTION);
			filter.addAction(ConnectivityPoller.NETWORK_CHANGE_ACTION);
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			context.getApplicationContext().registerReceiver(instance, filter);
			// forceMobile true here means that with wifi active the mobile transport is always
			// requested.
			registered = instance.registerNetworkCallbacks(context, "scheduleMe", true);

			// Generate a heartbeat
			ConnectivityPoller.scheduleHeartbeat(context, "scheduleMe");

			log.warn("ConnJob: initialized");
			return registered;
		}

		log.info("ConnJob: already initialized");
		return false;
	}

	/**
	 * True once the poller is initialized and its network callbacks are registered; never throws.
	 */
	public static boolean isPollingEnabled(Context context) {
		return instance != null && Boolean.TRUE.equals(registered);
	}

	/**
	 * Has the Network Callback been registered?
	 * @return current state
	 */
	public static boolean isRegistered() {
		if (registered == null) {
			throw new IllegalStateException("Not initialized");
		}
		return registered;
	}

	/**
	 * On M+ devices, use a NetworkRequest.  This version will cause an onReceive() when
	 * a network meeting the desired capabilities comes up.
	 *
	 * @return true if registered (called on M+), false if not
	 */
	@SuppressLint("MissingPermission")
	private boolean registerNetworkCallbacks(final Context context,
			String source, boolean forceMobile) {
		// Transports follow the active network: none or an unfamiliar type watches mobile and
		// wifi, mobile watches wifi, and wifi watches mobile unless mobile is already connected
		// and forceMobile is false, in which case nothing is registered and false is returned.
		// Below M nothing is done and false is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// This registration will cause the onReceive() method to get called

			try {
				ensureInitialized(context);
			} catch (WrappedException e) {
				log.error("Unable to register for connectivity change: " + e.getMessage());
				return false;
			}

			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

			// Get network types to register for.
			Set<Integer> networkTypes = new HashSet<>();
			Set<String> activeTypes = new HashSet<>();

			if(networkInfo == null) {
				networkTypes.add(ConnectivityManager.TYPE_MOBILE);
				networkTypes.add(ConnectivityManager.TYPE_WIFI);
			}
			else {
				activeTypes.add(networkInfo.getTypeName());
				switch (networkInfo.getType()) {
				case ConnectivityManager.TYPE_WIFI:
					if (ConnectivityUtils.isNetworkTypeConnected(context, ConnectivityManager.TYPE_MOBILE)
							&& ! forceMobile) {
						activeTypes.add("MOBILE");
						if (cachedSettings.isDeveloperMode()) {
							log.warn("ConnJob: cell enabled while wifi active, can't register");
						}
						else {
							log.info("ConnJob: cell enabled while wifi active, can't register");
						}
					} else {
						networkTypes.add(ConnectivityManager.TYPE_MOBILE);
					}
					break;

				case ConnectivityManager.TYPE_MOBILE:
					networkTypes.add(ConnectivityManager.TYPE_WIFI);
					break;

				default:
					log.warn("ConnJob no network, registering ALL");
					networkTypes.add(ConnectivityManager.TYPE_MOBILE);
					networkTypes.add(ConnectivityManager.TYPE_WIFI);
					break;
				}
			}

			if (networkTypes.isEmpty()) {
				if (cachedSettings.isDeveloperMode()) {
					log.warn("ConnJob: no networks to register, active={}", activeTypes.toString());
				}
				else {
					log.info("ConnJob: no networks to register, active={}", activeTypes.toString());
				}
				return false;
			}

			NetworkRequest.Builder builder = new NetworkRequest.Builder();
			for (Integer network : networkTypes) {
				// All chosen transports go into one request with INTERNET and VALIDATED
				// capabilities, so a network of any listed transport with both capabilities
				// matches.
				builder
						.addTransportType(network)
						.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
						.addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
				;

				// For android P
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
					builder.addCapability(NetworkCapabilities.NET_CAPABILITY_FOREGROUND);
			}

			log.warn("ConnJob register for: {} active={} forcemobile={}",
					networkTypes, networkInfo != null ? networkInfo.getType() : -1,
					forceMobile);

			final NetworkRequest request = builder.build();
			// The PendingIntent broadcasts NETWORK_CHANGE_ACTION to this class, so network
			// callbacks arrive through onReceive.
			PendingIntent operation = createPendingIntent(context, NETWORK_CHANGE_ACTION, source);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				try {
					try {
						// Dropping an earlier registration with a matching PendingIntent first
						// keeps a single request active; a failure here is logged and registration
						// still goes ahead.
						connectivityManager.unregisterNetworkCallback(operation);
					} catch (Exception e) {
						log.error("ConnJob unregister failed: " +
								e.getClass().getSimpleName() +
								" reason: " + e.getMessage(), e);
					}
					connectivityManager.registerNetworkCallback(request, operation);
					return true;
				} catch (Exception e) {
					log.error("ConnJob register failed: " +
							e.getClass().getSimpleName() +
							" reason: " + e.getMessage(), e);
				}
			}
			return true;
		}

		return false;
	}

	/**
	 * Create Intent
	 * @param action may be null
	 */
	public static Intent createIntent(Context context, String action, String extraSource) {
		Intent intent = new Intent(context, ConnectivityPoller.class)
			.putExtra(EXTRA_SOURCE, extraSource);
		// Without an action the intent still targets this receiver explicitly by class.
		if (action != null) intent.setAction(action);
		return intent;
	}

	/**
	 * Request code 0 with FLAG_CANCEL_CURRENT cancels any existing PendingIntent for a matching
	 * intent and returns a new one; the source extra does not take part in intent matching.
	 */
	private static PendingIntent createPendingIntent(Context context, String action,
			String source) {
		Intent intent = createIntent(context, action, source);

		PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 0,
				intent, PendingIntent.FLAG_CANCEL_CURRENT);
		return pendingIntent;
	}

	/** Schedule a pending heartbeat */
	private static void scheduleHeartbeat(Context context, String source) {
		// Heartbeats stop once the callback is registered and the CONNPOLLER_ALARM_INTERVAL
		// setting is zero or less; otherwise a one-shot RTC_WAKEUP alarm fires 60000 ms from now,
		// whatever the setting holds.
		if (ConnectivityPoller.registered
				&& cachedSettings.getInt(PreferenceKey.CONNPOLLER_ALARM_INTERVAL) <= 0) {
			return;
		}

		if (alarmManager == null) {
			alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		}

		// Installing the alarm cancels the previous alarm -- no cleanup needed
		PendingIntent operation = createPendingIntent(context, ConnectivityPoller.HEARTBEAT_ACTION, source);
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000L, operation);
	}

	//Broadcast intent to trigger check for captive portal
	private boolean checkCaptivePortal(Context context) {
		// Only while mobile is the stored type: if wifi is in a detailed state from CONNECTING
		// through CONNECTED, which includes AUTHENTICATING and OBTAINING_IPADDR, a captive portal
		// check is triggered and true is returned; a WrappedException from the wifi lookup is
		// logged as no wifi.
		boolean needToVerify = false;
		if(lastNetworkType == ConnectivityManager.TYPE_MOBILE) {
			try {
				//Check if newly found network is captive
				NetworkInfo wifi = ConnectivityUtils.getNetworkInfoForType(context,
						ConnectivityManager.TYPE_WIFI);
				ConnectivityUtils.logNetworkInfo(false,"mobile active, wifi captive?",context,wifi);
				if(wifi.getDetailedState().ordinal() >= NetworkInfo.DetailedState.CONNECTING.ordinal() &&
						wifi.getDetailedState().ordinal() <= NetworkInfo.DetailedState.CONNECTED.ordinal()) {
					CaptivePortalCheckTaskService.triggerCheck(context, captivePortalChecker, appState, "ConnJob");
					needToVerify = true;
				}
			} catch (WrappedException e) {
				log.info("No wifi");
			}
		}
		return needToVerify;
	}
}
