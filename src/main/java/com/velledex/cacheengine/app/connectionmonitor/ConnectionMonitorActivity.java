/*
 * Shows a live diagnostics screen of the device's WiFi, cellular, call and user-activity state,
 * plus wlan0 byte, packet, drop and error counters. onCreate injects the activity tracker, loads
 * resources and asks for phone permissions. onResume registers a WiFi broadcast receiver, starts
 * user-activity updates and starts a thread that reads the counters once a second and posts the
 * text to the main thread. onPause undoes each of these. The telephony callbacks run only once
 * READ_PHONE_STATE and ACCESS_COARSE_LOCATION are both granted, and they share cached
 * service-state and network-type strings so that either callback can rebuild the combined cell
 * label.
 */
package com.velledex.cacheengine.app.connectionmonitor;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheHolder;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.NetworkUtil;
import com.velledex.cacheengine.ProxyController;
import com.velledex.cacheengine.SignalLevels;
import com.velledex.cacheengine.WifiSecurityUtils;
import com.velledex.q.error.WrappedException;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.resources.R;
import com.velledex.user.activity.ActivityRecognitionManager;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Displays network information to the screen.
 */
public class ConnectionMonitorActivity
    extends Activity
    implements ActivityCompat.OnRequestPermissionsResultCallback
{
	//Lifecycle======================================================================================
	protected static final Logger logger = LoggerFactory2.INSTANCE.getLogger(ConnectionMonitorActivity.class.getSimpleName());

	/**
	 * Package-private so that ConnectionMonitorInjector, in the same package, can assign it. It is
	 * null until the inject call in onCreate, and onResume dereferences it.
	 */
	@Inject
	ActivityRecognitionManager userActivityTracker;
    @Override
    protected void onCreate (Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        // Keeps the display awake while this window is visible, so the readings can be watched
        // without the screen sleeping.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    	((CacheEngineComponent)CacheHolder.INSTANCE.getCache(this.getApplicationContext()).load()).inject(this);
        // The injection on the line above must come before onResume uses userActivityTracker. The
        // layout is set before any update path calls findViewById.
        setContentView(R.layout.activity_connection_monitor);
        //Resources
        signalLevelNames = getResources().getStringArray(R.array.signal_level_names);
        // Ask for permissions.
        requestPhonePermissions();

        // Built once and reused by every onResume and onPause pair to enable and disable
        // user-activity updates.
        userActivityReceiver = new UserActivityReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This flag is the loop condition of the stats thread created below, and onPause clears
        // it.
        running = true;

        // Ask for permissions.
        requestPhonePermissions();

        //Register Wifi Listener
        updateWifiState(this, null);
        // The receiver below splits these four actions three ways: an RSSI change updates only the
        // signal display, a WiFi on/off change clears it, and both supplicant actions recompute
        // the connection label.
        IntentFilter filter = new IntentFilter(WifiManager.RSSI_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        wifiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (!WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)
                 && !WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION.equals(action)
                 && !WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
                    if (WifiManager.RSSI_CHANGED_ACTION.equals(action)) {
                         // If the broadcast lacks the extra, 0 is used and shown as "0 dBm".
                         int newRssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, 0);
                         showWifiRssi(newRssi);
                    } else {
                        logger.error("Unexpected action: ", action);
                    }
                } else {
                    if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                        //Wifi state changed. Reset the signal display.
                        ((TextView)findViewById(R.id.wifi_signal_level_name)).setText("");
                        ((ProgressBar)findViewById(R.id.wifi_signal_level_progressBar)).setProgress(0);
                    } else {
                        // getParcelableExtra returns null when the intent carries no network info.
                        // updateWifiState treats null as a request to query WifiManager directly.
                        updateWifiState(context, (NetworkInfo)intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO));
                    }
                }
            }
        };
        // A new receiver object is registered on every resume. onPause unregisters it and drops
        // the reference.
        registerReceiver(this.wifiReceiver, filter);

        //Register Activity Listener
        if(userActivityTracker.enableUpdates(this, userActivityReceiver, 10000L) == false) {
            // enableUpdates reported failure, so the label shows an error text instead of waiting
            // for an activity broadcast.
            showUserActivity("ERROR, NOT CONNECTED");
        }

        //Update network stats on a background thread
        final Handler handler = new Handler(Looper.getMainLooper());
        // Views may only be touched on the main thread. Each pass therefore builds its text on
        // this thread and hands it to the main-looper Handler created above.
        statsThread = new Thread() {

            // Returns the first line of the file. If the file is empty it returns "?", and if the
            // read throws IOException it returns the first ten characters of the exception
            // message.
            private String readFirstLine(String path) {
                String info = "?";
                RandomAccessFile reader = null;
                try {
                    reader = new RandomAccessFile(path, "r");
                    String line = reader.readLine();
                    if (line != null) {
                        info = line;
                    }
                } catch (IOException ex) {
                    info = ex.getMessage().substring(0, 10);
                } finally {
                    // Closing in finally releases the file handle whether the read succeeded or
                    // threw.
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException ex) {
                            // Ignore; can't do anything about this.
                        }
                    }
                }
                return info;
            }

            @Override
            public void run() {
                // Loops until onPause clears running. Each pass reads eight counter files and puts
                // transmit before receive on each line, for example "Bytes: <tx> / <rx>".
                while (running) {
                    final StringBuilder builder = new StringBuilder();
                    builder.append("Bytes: ")
                            .append(readFirstLine("/sys/class/net/wlan0/statistics/tx_bytes"))
                            .append(" / ")
                            .append(readFirstLine("/sys/class/net/wlan0/statistics/rx_bytes"))
                            .append('\n')
                            .append("Packets: ")
                            .append(readFirstLine("/sys/class/net/wlan0/statistics/tx_packets"))
                            .append(" / ")
                            .append(readFirstLine("/sys/class/net/wlan0/statistics/rx_packets"))
                            .append('\n')
                            .append("Dropped: ")
                            .append(readFirstLine("/sys/class/net/wlan0/statistics/tx_dropped"))
                            .append(" / ")
                            .append(readFirstLine("/sys/class/net/wlan0/statistics/rx_dropped"))
                            .append('\n')
                            .append("Errors: ")
                            .append(readFirstLine("/sys/class/net/wlan0/statistics/tx_errors"))
                            .append(" / ")
                            .append(readFirstLine("/sys/class/net/wlan0/statistics/rx_errors"))
                            .append('\n');
                    // A new builder is made on each pass and not touched after posting, so the
                    // Runnable reads a finished string on the main thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ((TextView)findViewById(R.id.net_stats_name))
                                .setText(builder.toString());
                        }
                    });
                    try {
                        // An interrupt from onPause ends this sleep early. The exception is
                        // swallowed, and the while condition then decides whether another pass
                        // runs.
                        sleep(1000);
                    } catch (InterruptedException ex) {
                        // Ignore; can't do anything about this?
                    }
                }
            }
        };
        statsThread.start();
    }
    @Override
    protected void onPause() {
        // running is cleared before the interrupt, so that when the interrupt wakes the sleeping
        // thread, the loop condition is false and the thread exits.
        running = false;
        try {
            // interrupt can throw SecurityException from the thread access check. It is ignored
            // here because the loop still stops once it reads running as false.
            statsThread.interrupt();
        } catch (SecurityException ex) {
            // Ignore; can't do anything about this?
        }
        //Unregister Activity Listener
        userActivityTracker.disableUpdates(this, userActivityReceiver);
        // Unregister Wifi Listener.
        CacheUtilities.safeUnregisterReceiver(this, wifiReceiver);
        // Cleared so that only the receiver created by the next onResume is held.
        wifiReceiver = null;
        //Unregister Phone Cell Listener
        unregisterPhoneListener();
        super.onPause();
    }
    @Override
    protected void onDestroy() {
        // Unsubscribes the telephony listener before destruction. Passing LISTEN_NONE stops all
        // callbacks to it.
        unregisterPhoneListener();
        super.onDestroy();
    }
	
	
	//State=============================================
	
		private UserActivityReceiver userActivityReceiver;
	    /**
	     * Recreated in each onResume and set to null in onPause.
	     */
	    private BroadcastReceiver wifiReceiver;
	    /**
	     * Written on the main thread and read by the stats thread as its loop condition.
	     */
	    private boolean running = false;
	    private String[] signalLevelNames;
	    /**
	     * Replaced by a new thread on each resume. onPause interrupts only the latest one.
	     */
	    private Thread statsThread;

	    /**
	     * Updates the UI when connected WiFi signal changes.
	     * @param rssi is the latest signal RSSI in dBm
	     */
	    private void showWifiRssi(int rssi) {
	    	// The text shows the raw dBm value, while the progress bar gets the percentage from
	    	// WifiSecurityUtils.rssiToPercent.
	    	final String signalLevel = rssi + " dBm";
	        ((TextView)findViewById(R.id.wifi_signal_level_name)).setText(signalLevel);
	        int level = WifiSecurityUtils.rssiToPercent(rssi);
	        ((ProgressBar)findViewById(R.id.wifi_signal_level_progressBar)).setProgress(level);
	    }
	    /**
	     * Builds a space-separated list of SignalStrength's own declared fields by reflection. On
	     * a GSM reading it keeps fields whose names contain Gsm or Lte, otherwise those containing
	     * Cdma or Evdo.
	     */
	    private static String describeSignalStrength(SignalStrength signalStrength) {
	        StringBuilder msg = new StringBuilder();
	        boolean isGsm = signalStrength.isGsm();
	        for (Field field : signalStrength.getClass().getDeclaredFields()) {
	            boolean skip = isGsm
	                ? !field.getName().contains("Gsm") && !field.getName().contains("Lte")
	                : !field.getName().contains("Cdma") && !field.getName().contains("Evdo");
	            if (skip) {
	                continue;
	            }
	            // setAccessible allows private fields to be read. Field.get boxes int fields to
	            // Integer, so only int or Integer fields pass the check below, and fields such as
	            // booleans or arrays are skipped.
	            field.setAccessible(true);
	            try {
	                Object value = field.get(signalStrength);
	                if (!(value instanceof Integer)) {
	                    continue;
	                }
	                msg.append(field.get(signalStrength)).append(' ');
	            } catch ( IllegalAccessException ex) {
	            	// Skip fields that cannot be read.
	            }
	        }
	        // Returns an empty string when no matching integer field exists.
	        return msg.toString();
	    }

	//Wifi=============================================================================================
	/**
     * Reacts to WiFi connectivity. If the active network corresponds to
     * a WiFi connection, we get its SSID and security type.
     * @param context is an Android context
     * @param networkInfo is the reported NetworkInfo, or null
     */
    @SuppressWarnings("deprecation")
    final void updateWifiState(Context context, NetworkInfo networkInfo) {
        // Stays "UNKNOWN" when the reported network is not a connected WiFi network, for example a
        // mobile network or a WiFi network that is still connecting.
        String msg = "UNKNOWN";
        // A null networkInfo, as passed from onResume, skips the type check and goes straight to
        // querying WifiManager.
        if ((networkInfo == null)
         || (networkInfo.getType() == ConnectivityManager.TYPE_WIFI
            && networkInfo.isConnected())) {
            Context appContext = ConnectionMonitorActivity.this.getApplicationContext();
            WifiManager wifiManager = (WifiManager)appContext.getSystemService(Context.WIFI_SERVICE);
            // The connection is queried only when the radio is enabled. Otherwise the label reads
            // "NOT ENABLED" and the signal display is left unchanged.
            if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                // Any supplicant state other than COMPLETED gives "NOT CONNECTED", but the RSSI is
                // still shown below in either case.
                if (connectionInfo.getSupplicantState() == SupplicantState.COMPLETED) {
                    String wifiSecurityType = String.valueOf(WifiSecurityUtils.getWifiSecurityType(
                            context, ConnectionType.WIFI, false));
                    msg = connectionInfo.getSSID() + " / " + wifiSecurityType;
                } else {
                    msg = "NOT CONNECTED";
                }
                showWifiRssi(connectionInfo.getRssi());
            } else {
                msg = "NOT ENABLED";
            }
        }
        ((TextView)findViewById(R.id.wifi_state_name)).setText(msg);
    }

    //Cell Phone=================================================================================================
    private String cellState = "";
    /**
     * Holds the last state passed to onDataConnectionStateChanged.
     */
    private int dataConnectionState;
    /**
     * Both cached strings start empty, so until a data connection is reported the label reads, for
     * example, "IN SERVICE / " with nothing after the slash.
     */
    private String cellNetworkType = "";

    /**
     * Telephony callbacks that write straight into views. The listener is registered only once
     * both phone permissions are granted, for the events listed in registerPhoneListener.
     */
    private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public final void onServiceStateChanged(ServiceState serviceState) {
            final String serviceState2;
            // Any state value not listed here maps to "UNKNOWN".
            switch (serviceState.getState()) {
                case ServiceState.STATE_IN_SERVICE:
                    serviceState2 = "IN SERVICE";
                    break;
                case ServiceState.STATE_OUT_OF_SERVICE:
                    serviceState2 = "OUT OF SERVICE";
                    break;
                case ServiceState.STATE_EMERGENCY_ONLY:
                    serviceState2 = "EMERGENCY ONLY";
                    break;
                case ServiceState.STATE_POWER_OFF:
                    serviceState2 = "POWER OFF";
                    break;
                default:
                    serviceState2 = "UNKNOWN";
                    break;
            }
            // Cached so that onDataConnectionStateChanged can rebuild the combined label without a
            // ServiceState.
            cellState = serviceState2;
            //Show the cell state name / cell network type
            ((TextView)findViewById(R.id.cell_state_name)).setText(cellState + " / "+ cellNetworkType);
            //Reset display until connected/new telemetry returned from network
            ((TextView)findViewById(R.id.cell_signal_details)).setText("");
            //Reset progress bar
            ((ProgressBar)ConnectionMonitorActivity.this.findViewById(R.id.cell_signal_level_progressBar)).setProgress(0);

            super.onServiceStateChanged(serviceState);
        }

        @Override
        public final void onDataConnectionStateChanged(int state, int networkType) {
            dataConnectionState = state;
            //If connected show the cell state name / cell network type
            if(state == TelephonyManager.DATA_CONNECTED) {
                // The network type name is refreshed only while data is connected. On a disconnect
                // the label keeps the last type.
                cellNetworkType = NetworkUtil.getNetworkTypeName(state, networkType);
                //Show the cell state name / cell network type
                ((TextView)findViewById(R.id.cell_state_name)).setText(cellState + " / "+ cellNetworkType);
            }
            super.onDataConnectionStateChanged(state, networkType);
        }

        @Override
        public final void onSignalStrengthsChanged(SignalStrength signalStrength) {
            // SignalLevels supplies the value, limit and unit, and the info's toString is the
            // level text shown below.
            SignalLevels.SignalLevelInfo signalLevelInfo = SignalLevels.getSignalLevelInfo(ConnectionMonitorActivity.this.getApplicationContext(), signalStrength);
            String signalDetails = describeSignalStrength(signalStrength);

            ((TextView)findViewById(R.id.cell_signal_details)).setText(signalDetails);
            ((TextView)findViewById(R.id.cell_signal_level_name)).setText(signalLevelInfo.toString());

            double signalVal;
            // The dBm branch gives a log scale, which needs a negative limit. With value -70 and
            // limit -120 the bar gets ln(50)*100/ln(120), about 81.7. The linear branch maps value
            // 3 and limit 4 to 75.
            if(signalLevelInfo.unit == SignalLevels.SignalLevelInfo.SignalUnit.DBM) {
                //Logarithmic scale for dBm readings
                signalVal = (Math.log(signalLevelInfo.value + -signalLevelInfo.limit) * 100.0) / Math.log(-signalLevelInfo.limit);

            } else
                //Linear scale for other units
                signalVal = ((float)signalLevelInfo.value / signalLevelInfo.limit) * 100.0F;

            // The cast truncates toward zero, so 81.7 becomes 81.
            int level = (int)signalVal;
            ((ProgressBar)ConnectionMonitorActivity.this.findViewById(R.id.cell_signal_level_progressBar)).setProgress(level);

            super.onSignalStrengthsChanged(signalStrength);

        }

        // Shows the data direction name and the ProxyController.currentApp value as it reads at
        // callback time.
        @Override
        public final void onDataActivity(int direction) {
            ((TextView)ConnectionMonitorActivity.this.findViewById(R.id.data_activity_name)).setText(NetworkUtil.getDataActivityName(direction));
            ((TextView)ConnectionMonitorActivity.this.findViewById(R.id.data_activity_domain)).setText("Opening domain: "+ ProxyController.currentApp);
            super.onDataActivity(direction);

        }

        @Override
        public final void onCallStateChanged(int state, String incomingNumber) {
            TextView view = (TextView)ConnectionMonitorActivity.this.findViewById(R.id.call_state_name);
            String displayNumber;
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    // The ringing case shows the caller number that the callback supplies.
                    displayNumber = "RINGING (" + incomingNumber + ")";
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    displayNumber = "OFF HOOK";
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    displayNumber = "IDLE";
                    break;
                default:
                    displayNumber = "UNKNOWN";
            }
            view.setText(displayNumber);

            super.onCallStateChanged(state, incomingNumber);
        }

        // Displays the location's toString output as is.
        @Override
        public final void onCellLocationChanged(CellLocation location) {
            ((TextView)ConnectionMonitorActivity.this.findViewById(R.id.location_name)).setText(location.toString());
            super.onCellLocationChanged(location);
        }
    };


	//Permissions===============================================================================
	private void registerPhoneListener() {
		// Subscribes phoneStateListener to the OR'ed event mask below. unregisterPhoneListener
		// clears the subscription by passing LISTEN_NONE.
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        //Listen for service, call, cell and data changes
        telephonyManager.listen(phoneStateListener,
            PhoneStateListener.LISTEN_CALL_FORWARDING_INDICATOR
                | PhoneStateListener.LISTEN_MESSAGE_WAITING_INDICATOR
                | PhoneStateListener.LISTEN_CALL_STATE
                | PhoneStateListener.LISTEN_CELL_LOCATION
                | PhoneStateListener.LISTEN_CELL_INFO
                | PhoneStateListener.LISTEN_DATA_ACTIVITY
                | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
                | PhoneStateListener.LISTEN_SERVICE_STATE
                | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

	}
    /**
     * @return true if the necessary privacy permissions have been granted
     */
    private boolean hasPhonePermissions() {
        //Google's managed compat library provides us this method
    	return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * Make sure we have permission to get cellular network information.
     */
    private void requestPhonePermissions() {
        // When both permissions are granted, the listener is registered at once. Otherwise each
        // missing permission is requested separately, with codes 124 and 123.
        if (hasPhonePermissions()) {
            registerPhoneListener();
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 124);
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 123);
        }
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode, String[] permissions, int[] grantResults) {
        // Request codes and results are not examined. Both permissions are rechecked, so the
        // listener is registered only after the second grant arrives.
        if (hasPhonePermissions()) {
            registerPhoneListener();
        }
    }

    private void unregisterPhoneListener() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

	//Activity========================================================================================
    /**
     * Updates the UI when the user's activity changes.
     * @param userActivityDescription describes the user's current activity
     */
    private void showUserActivity(String userActivityDescription) {
    	((TextView)findViewById(R.id.user_activity_name))
    		.setText(userActivityDescription);
    }
	

    /**
     * Reports on the user's current activity.
     */
    final class UserActivityReceiver
        extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            // This default is shown when describeActivities throws WrappedException.
            String userActivity = "NONE";
        	try {
                userActivity = ActivityRecognitionManager.describeActivities(intent);
        	} catch(WrappedException e) {
        		//lets use the default.
        	}
        	showUserActivity(userActivity);
        }
    }
}
