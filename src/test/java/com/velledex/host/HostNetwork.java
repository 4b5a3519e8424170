package com.velledex.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;

/**
 * The phone's network, which Robolectric doesn't give: a connected cellular (LTE) network with
 * the Internet capability whose link address is this machine's, and whose DNS server is this
 * machine (127.0.0.1). Cellular, as the app caches only off Wi-Fi (ProxyRequestRouter); or an
 * open Wi-Fi network that the phone has joined.
 */
public final class HostNetwork {

    private HostNetwork() {
    }

    /** Connects the cellular network and gives back the machine's address it carries. */
    public static InetAddress connect(Context context) throws SocketException {
        return connect(context, null);
    }

    /**
     * Connects the network, the open Wi-Fi network of that name when one is given (its
     * configuration has no key), and gives back the machine's address it carries.
     */
    public static InetAddress connect(Context context, String openWifi) throws SocketException {
        // Keeps the first up IPv4 address that is neither loopback nor link-local, across all
        // interfaces in their listed order. Later matches are skipped, so the same machine gives
        // the same address on every call.
        InterfaceAddress machine = null;
        NetworkInterface machineInterface = null;
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InterfaceAddress address : ni.getInterfaceAddresses()) {
                InetAddress ip = address.getAddress();
                if (machine == null && ni.isUp() && ip instanceof Inet4Address
                        && !ip.isLoopbackAddress() && !ip.isLinkLocalAddress()) {
                    machine = address;
                    machineInterface = ni;
                }
            }
        }
        // With no such address the network cannot carry one, so nothing is set up on the shadow.
        if (machine == null) {
            throw new SocketException("This machine has no IPv4 address besides loopback");
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager shadow = shadowOf(cm);
        NetworkInfo active = openWifi == null
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
                        TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED)
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                        0, true, NetworkInfo.State.CONNECTED);
        // Clears networks from an earlier call, so the active info set below is the one the app
        // finds. Wi-Fi info by type is emptied on both paths.
        shadow.clearAllNetworks();
        shadow.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadow.setActiveNetworkInfo(active);
        // Read only after the active info is set, so the capabilities and link properties below
        // attach to the network that info describes.
        Network network = cm.getActiveNetwork();
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(openWifi == null
                ? NetworkCapabilities.TRANSPORT_CELLULAR : NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_FOREGROUND);
        shadow.setNetworkCapabilities(network, caps);
        LinkProperties link = new LinkProperties();
        link.setInterfaceName(machineInterface.getName());
        link.addLinkAddress(new LinkAddress(machine.getAddress(), machine.getNetworkPrefixLength()));
        // Loopback as the DNS server, so the app's lookups on this network go to a server on this
        // machine.
        link.addDnsServer(InetAddress.getLoopbackAddress());
        shadow.setLinkProperties(network, link);
        if (openWifi != null) {
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiConfiguration open = new WifiConfiguration();
            // WifiConfiguration holds an ASCII SSID in double quotes, while WifiInfo below takes
            // the bare name.
            open.SSID = "\"" + openWifi + "\"";
            // KeyMgmt.NONE alone makes the configuration an open network.
            open.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            WifiInfo joined = ShadowWifiInfo.newInstance();
            shadowOf(joined).setSSID(openWifi);
            shadowOf(joined).setBSSID("02:00:00:00:00:01");
            // The network id links the joined WifiInfo to the configuration just added.
            shadowOf(joined).setNetworkId(wifi.addNetwork(open));
            shadowOf(wifi).setConnectionInfo(joined);
        }
        // the system's connectivity broadcast is sticky: a receiver registered later gets it at once
        context.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, active));
        return machine.getAddress();
    }

    /**
     * The phone's per-network name lookup (Network.getAllByName and getByName), which calls a
     * resolver of the phone's libcore that this machine's Java lacks: this machine's resolver.
     */
    @Implements(Network.class)
    public static class NetworkShadow extends ShadowNetwork {
        /**
         * Lookups go to this machine's resolver, not to the DNS server in the link properties.
         */
        @Implementation
        protected InetAddress[] getAllByName(String host) throws UnknownHostException {
            return InetAddress.getAllByName(host);
        }

        @Implementation
        protected InetAddress getByName(String host) throws UnknownHostException {
            return InetAddress.getByName(host);
        }
    }
}
