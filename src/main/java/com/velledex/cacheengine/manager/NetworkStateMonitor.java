/*
 * Captures the active NetworkInfo, the WifiInfo and its supplicant state once in the constructor
 * and answers most queries from those values. isWifiEnabled, the telephony half of isRoaming and
 * isWifiApEnabled ask the system services at call time instead. An Intent passed as extra is kept
 * for the VPN checks, which read the broadcast's own network info rather than the captured one.
 * The hotspot check goes through a method looked up by reflection, and any failure is reported as
 * false.
 */
package com.velledex.cacheengine.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.core.logging.LoggerFactory2;

import java.lang.reflect.Method;

import org.slf4j.Logger;

/**
 * Snapshot of the device's network, Wi-Fi and telephony state, taken when the instance is created.
 */
public class NetworkStateMonitor implements NetworkState {
    private static final Logger log = LoggerFactory2.INSTANCE.getLogger( NetworkStateMonitor.class.getSimpleName() );

    private final ConnectivityManager connectivityManager;
    private final android.net.NetworkInfo networkInfo;
    private final WifiManager wifiManager;
    private final WifiInfo wifiInfo;
    private final TelephonyManager telephonyManager;
    private final android.net.wifi.SupplicantState supplicantState;
    private Method wifiApMethod;
    private Intent intent;

    @SuppressLint("MissingPermission")
    public NetworkStateMonitor(Context context, Object extra) {
        // Connectivity and Wi-Fi services come from the application context; telephony comes from
        // the context as passed.
        connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active; hasActiveNetwork reports exactly that, and most other
        // checks treat null as not connected.
        networkInfo = connectivityManager.getActiveNetworkInfo();
        wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiInfo = wifiManager.getConnectionInfo();
        telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        supplicantState = wifiInfo.getSupplicantState();

        // Any other extra, including null, leaves intent null, so hasIntent and both intent checks
        // return false.
        if (extra instanceof Intent) {
            intent = (Intent) extra;
        }

        // soft fail if method does not exist
        try {
            // When the lookup fails, wifiApMethod stays null; isWifiApEnabled then fails inside
            // its try and returns false.
            wifiApMethod = WifiManager.class.getMethod("isWifiApEnabled");
        } catch (NoSuchMethodException e) {
            log.error("Unable to get WifiManager.isWifiApEnabled method", e);
        }
    }

    // Whether the active network is a connected Wi-Fi network.
    @Override
    public final boolean isWifi() {
        // Needs a captured network that is of Wi-Fi type and connected; a Wi-Fi network that is
        // still connecting gives false.
        return networkInfo != null
               && networkInfo.getType() == ConnectivityManager.TYPE_WIFI
               && networkInfo.isConnected();
    }

    /**
     * Asks WifiManager at call time, so the result can differ from the captured state.
     */
    @Override
    public final boolean isWifiEnabled() { return wifiManager.isWifiEnabled(); }

    @Override
    public final boolean hasActiveNetwork() {
        return networkInfo != null;
    }

    @Override
    public final boolean isConnected() {
        return networkInfo != null && networkInfo.isConnected();
    }

    @Override
    public final boolean isRoaming() {
        // True if either the captured network or the live telephony state reports roaming.
        return (networkInfo != null && networkInfo.isRoaming())
                || (telephonyManager != null && telephonyManager.isNetworkRoaming());
    }

    @Override
    public final int getNetworkType() {
        if (networkInfo == null) {
            // -1 is returned when no network was captured, and getConnectionType maps it to NONE.
            return -1;
        } else {
            return networkInfo.getType();
        }
    }

    @Override
    public final String getNetworkTypeName() {
        // Needs a captured network; toString checks for null before calling this.
        return networkInfo.getTypeName();
    }

    @Override
    public final ConnectionType getConnectionType() {
        // Only Wi-Fi and mobile are mapped; no network and any other type, such as Ethernet or
        // VPN, give NONE, as ConnectivityUtils.getActiveConnectionType does.
        switch (networkInfo == null ? -1 : getNetworkType()) {
            case ConnectivityManager.TYPE_WIFI:
                return ConnectionType.WIFI;

            case ConnectivityManager.TYPE_MOBILE:
                return ConnectionType.CELLULAR;

            case -1:
                return ConnectionType.NONE;

            default:
                return ConnectionType.NONE;
        }
    }

    @Override
    public final boolean isWifiApEnabled() {
        // use reflection to see if Wifi Access Point (personal hotspot) is enabled
        try {
            // Any exception, including from a missing method or a null result, is logged and
            // reported as false.
            return (Boolean) wifiApMethod.invoke(wifiManager);
        } catch (Exception e) {
            log.warn("Can't get wifi ap state", e);
            return false;
        }
    }

    @Override
    public final boolean isSupplicantUninitialized() {
        // Compared with the supplicant state captured at construction.
        return supplicantState == SupplicantState.UNINITIALIZED;
    }

    @Override
    public final boolean isBlocked() {
        // Only the BLOCKED detailed state counts, and no network gives false.
        return networkInfo != null
                && networkInfo.getDetailedState() == NetworkInfo.DetailedState.BLOCKED;
    }

    @Override
    public final boolean isSupplicantCompleted() {
        return supplicantState == SupplicantState.COMPLETED;
    }

    @Override
    public final String getSupplicantStateName() {
        // Gives the enum constant's name, such as COMPLETED.
        return supplicantState.toString();
    }

    @Override
    public final boolean isSupplicantAssociated() {
        return supplicantState == SupplicantState.ASSOCIATED;
    }

    @Override
    public final boolean hasIntent() {
        return intent != null;
    }

    @Override
    public final boolean isIntentNetworkVpn() {
        // Matches only when the broadcast's network is a VPN.
        if (intent != null) {
            // Read from the broadcast's EXTRA_NETWORK_INFO, not from the captured network.
            final NetworkInfo info =
                    intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (info != null && info.getType() == ConnectivityManager.TYPE_VPN) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final boolean isIntentNetworkDisconnected() {
        if (intent != null) {
            final NetworkInfo info =
                    intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            // True only for a VPN network in the DISCONNECTED state; a disconnected Wi-Fi network
            // gives false.
            if (info != null && info.getType() == ConnectivityManager.TYPE_VPN
                    && info.getState() == NetworkInfo.State.DISCONNECTED) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        // Prints UNKNOWN as the type when no network was captured, so getNetworkTypeName is never
        // called on null.
        return "networkState[ type="
               + (networkInfo == null ? "UNKNOWN" : getNetworkTypeName())
               + " active=" + hasActiveNetwork()
               + " connected=" + isConnected()
               + " blocked=" + isBlocked()
               + " networkInfo=" + networkInfo
               + "]";
    }
}
