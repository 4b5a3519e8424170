/*
 * Static Android network helpers. One decides whether the app may bring up its VPN while another
 * tunnel may be active, using the platform level, a global config flag, the current interfaces and
 * the service state. The rest turn TelephonyManager integer codes into short text labels.
 */
package com.velledex.cacheengine;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.core.ServiceState2;

import org.slf4j.Logger;

public final class NetworkUtil {
    /**
     * The four checks short-circuit from left to right. The ConnectivityManager is fetched and the
     * interfaces scanned only on API 21 or later with the config flag off. A STARTED state alone
     * allows the connection, even while a tun interface exists.
     */
    public static boolean isVpnConnectionAllowed(Context context, Logger log, ServiceState2 state) {
        // returns true if it is safe to connect to the VPN
        return (!isLollipopOrNewer() ||
                MoboConfigInstance.get().getGlobal().isTakeOverAnotherActiveVpn() ||
                isTunDeviceGone((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE), log) ||
                (state == ServiceState2.STARTED));
    }

    private static boolean isLollipopOrNewer() {
        return Build.VERSION.SDK_INT >= 21;
    }

    /**
     * Returns false before API 21, since getAllNetworks needs that level, although
     * isVpnConnectionAllowed never reaches this call on such devices. Example: interfaces wlan0
     * and tun0 give false when tun0 is reached, while wlan0 alone, a null array or no networks
     * give true. Any name beginning with tun counts, and networks with no link properties or no
     * interface name are skipped.
     */
    public static boolean isTunDeviceGone(ConnectivityManager cm, Logger log) {
        if (!isLollipopOrNewer()) {
            return false;
        }

        // enumerate all connected interfaces and check for tunnel device
        Network[] networks = cm.getAllNetworks();
        if (networks != null) {
            for (Network network : networks) {
                LinkProperties props = cm.getLinkProperties(network);

                if (props != null) {
                    String tunnelName = props.getInterfaceName();

                    log.debug("tunDeviceGone: interface name: {}", tunnelName);

                    if (tunnelName != null && tunnelName.startsWith("tun")) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    public static String getNetworkTypeName(int id, int type) {

        // Any id other than 2 yields an empty string without looking at the type, not UNKNOWN.
        if (id != 2) {
            return "";
        }

        switch (type) {
        case TelephonyManager.NETWORK_TYPE_1xRTT:
            return "1xRTT";
        case TelephonyManager.NETWORK_TYPE_CDMA:
            return "CDMA";
        case TelephonyManager.NETWORK_TYPE_EDGE:
            return "EDGE";
        case TelephonyManager.NETWORK_TYPE_EHRPD:
            return "EHRPD";
        case TelephonyManager.NETWORK_TYPE_EVDO_0:
            return "EVDO_0";
        case TelephonyManager.NETWORK_TYPE_EVDO_A:
            return "EVDO_A";
        case TelephonyManager.NETWORK_TYPE_EVDO_B:
            return "EVDO_B";
        case TelephonyManager.NETWORK_TYPE_GPRS:
            return "GPRS";
        case TelephonyManager.NETWORK_TYPE_HSDPA:
            return "HSDPA";
        case TelephonyManager.NETWORK_TYPE_HSPA:
            return "HSPA";
        case TelephonyManager.NETWORK_TYPE_HSPAP:
            return "HSPAP";
        case TelephonyManager.NETWORK_TYPE_HSUPA:
            return "HSUPA";
        case TelephonyManager.NETWORK_TYPE_IDEN:
            return "IDEN";
        case TelephonyManager.NETWORK_TYPE_LTE:
            return "LTE";
        case TelephonyManager.NETWORK_TYPE_UMTS:
            return "UMTS";
        case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            return "UNKNOWN";
        default:
            // A code not listed here gets a label carrying the raw number, for example 99 gives
            // OTHER=99.
            return "OTHER=" + type;

        }
    }

    public static String getDataActivityName(int type) {
        switch (type) {
        case TelephonyManager.DATA_ACTIVITY_DORMANT:
            return "DORMANT";
        case TelephonyManager.DATA_ACTIVITY_IN:
            return "IN";
        case TelephonyManager.DATA_ACTIVITY_INOUT:
            return "INOUT";
        case TelephonyManager.DATA_ACTIVITY_NONE:
            return "NONE";
        case TelephonyManager.DATA_ACTIVITY_OUT:
            return "OUT";
        // An unlisted code gives UNKNOWN with no number appended, unlike getNetworkTypeName.
        default:
            return "UNKNOWN";
        }

    }

    public static String getPhoneTypeName(int type) {
        switch (type) {
        case TelephonyManager.PHONE_TYPE_CDMA:
            return "CDMA";
        case TelephonyManager.PHONE_TYPE_GSM:
            return "GSM";
        case TelephonyManager.PHONE_TYPE_SIP:
            return "SIP";
        case TelephonyManager.PHONE_TYPE_NONE:
            return "NONE";
        // A code not matched above, including any value added to later platform releases, is
        // reported as UNKNOWN.
        default:
            return "UNKNOWN";
        }
    }
}
