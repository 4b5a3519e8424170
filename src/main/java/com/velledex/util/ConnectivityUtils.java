/*
 * Wraps Android's ConnectivityManager, WifiManager, TelephonyManager and SubscriptionManager in
 * static helpers. They report which networks exist and are connected, find Network objects with
 * their interfaces, addresses and DNS servers, register network callbacks, and describe Wi-Fi,
 * carrier and signal details. Methods that use the shared ConnectivityManager first call
 * ensureConnectivityManager, which fills a static field once, and isTypeAvailable keeps a one-time
 * availability cache. Most lookups branch on Build.VERSION.SDK_INT, scanning getAllNetworks on
 * newer releases and using per-type legacy calls on older ones. Failures are mostly logged and
 * turned into false, NONE, null or empty results, while some methods throw WrappedException for
 * the caller to handle.
 */
package com.velledex.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.NetworkUtil;
import com.velledex.cacheengine.WifiSecurityUtils;
import com.velledex.cacheengine.manager.PermissionListener;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.WifiBondingConfig;
import com.velledex.cache2.ConnectionStateManager;
import com.velledex.core.Callback;
import com.velledex.core.Diagnostics;
import com.velledex.core.SecurityState;
import com.velledex.q.error.WrappedException;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.net.NetUtils;
import com.velledex.net.SocketConnector;
import com.velledex.resources.ResourceIds;
import com.velledex.nio.SocketManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

@SuppressWarnings("JavadocReference")
public class ConnectivityUtils
{
    private static final Logger logger = LoggerFactory2.INSTANCE.getLogger(ConnectivityUtils.class.getSimpleName());

    /**
     * Availability flags indexed by ConnectionType ordinal. The field stays null until
     * isTypeAvailable first runs cacheAvailability, and only the CELLULAR and WIFI slots are ever
     * written, so every other slot stays null and reads as false.
     */
    private static Boolean[] availableNetworks;
    /**
     * Lazily cached system service shared by every method that goes through
     * ensureConnectivityManager. Once set it is reused for all later calls, whichever Context
     * those calls pass.
     */
    private static ConnectivityManager connectivityManager;

    /**
     * Static-only helper; the private constructor keeps it from being instantiated.
     */
    private ConnectivityUtils()
    {
    }

    /**
     * Synchronized so that concurrent first calls don't race on the shared field. The assignment
     * sits inside the condition, so the service is looked up only while the field is null, and a
     * null lookup raises WrappedException. Callers that get past this call can therefore
     * dereference connectivityManager without a check.
     */
    private static synchronized void ensureConnectivityManager(@NonNull final Context context) throws WrappedException
    {
        if (connectivityManager == null &&
            (connectivityManager =
             (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)) == null)
        {
            throw new WrappedException("Unable to get CONNECTIVITY_SERVICE");
        }
    }

    /**
     * Maps the platform's active network to a ConnectionType, and roaming takes precedence over
     * the transport, so a roaming cellular network reports ROAMING. An active network that is not
     * connected still returns its type, with only a warning. Any exception lands in the empty
     * catch and the method returns NONE; this covers fromNetworkType rejecting a type other than
     * mobile or Wi-Fi, and a missing service.
     */
    @NonNull
    public static ConnectionType getActiveConnectionType(@NonNull final Context context)
    {
        try
        {
            ensureConnectivityManager(context);
            final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null)
            {
                final ConnectionType type = fromNetworkType(activeNetworkInfo.getType());
                if (!activeNetworkInfo.isConnected())
                {
                    logger.warn("Active network {} not connected", type);
                }
                if (activeNetworkInfo.isRoaming())
                {
                    return ConnectionType.ROAMING;
                }
                return type;
            }
        }
        catch (final Exception e)
        {
        }

        logger.warn("No active network");
        return ConnectionType.NONE;
    }

    /**
     * Checks whether a network is available for use.
     * @note a network may be connected but not currently available.
     *
     * @param context Application context
     * @param type type of connection to check
     * @return true if the connection type is currently available, false otherwise
     */
    public static boolean isTypeAvailable(@NonNull final Context context, @NonNull final ConnectionType type)
    {
        // On first call to this method, populate availableNetworks array. This information is cached.
        if (availableNetworks == null)
        {
            // Runs only while the cache is empty. After that the stored flags are returned without
            // asking the platform again, so a radio that appears later is not seen here.
            cacheAvailability(context);
        }

        // Slots that were never written hold null and yield false. For example, NONE and ROAMING
        // always answer false, because cacheAvailability sets only CELLULAR and WIFI.
        return (availableNetworks[type.ordinal()] != null) ? availableNetworks[type.ordinal()] : false;
    }

    /**
     * Builds the array in a local and publishes it with a single assignment, so readers never see
     * a partly filled array. A type counts as available when the platform returns any NetworkInfo
     * for it, whether or not that network is connected.
     */
    private static synchronized void cacheAvailability(@NonNull final Context context)
    {
        try
        {
            ensureConnectivityManager(context);

            final Boolean[] networks = new Boolean[ConnectionType.values().length];
            final NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            networks[ConnectionType.CELLULAR.ordinal()] = (info != null) ? true : false;
            final NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            networks[ConnectionType.WIFI.ordinal()] = (wifiInfo != null) ? true : false;
            availableNetworks = networks;
            logger.warn("Available networks: {}", Arrays.toString(availableNetworks));
        }
        catch (WrappedException e)
        {
            // On failure availableNetworks keeps its previous value.
            logger.warn("Error getting conn mgr: " + e.getMessage());
        }
    }

    /**
     * Converts the ConnectionType to a legacy network type and delegates. NONE, or any value
     * toNetworkType rejects, answers false. ROAMING is checked as plain mobile.
     */
    public static boolean isTypeConnected(@NonNull final Context context, @NonNull final ConnectionType type)
    {
        try
        {
            return isNetworkTypeConnected(context, toNetworkType(type));
        }
        catch (WrappedException e)
        {
            logger.warn("isNetworkConnected: Unknown connection type " + type);
            return false;
        }
    }

    /**
     * @note Careful with calls to this on the UI thread, held synchronized lock may cause ANR
     */
    public static boolean isNetworkTypeConnected(@NonNull final Context context, final int netType)
    {
        // On API 21 and later the lookup goes through findNetworkInfo, which also hands back the
        // matching network's capabilities. From API 22, netType must be TYPE_MOBILE or TYPE_WIFI,
        // because toTransportType raises IllegalStateException for other values and this method
        // catches only WrappedException. A network that can't be found ends in WrappedException
        // and false.
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                // One-element array used as an out parameter: findNetworkInfo writes the matched
                // capabilities into slot 0. It stays null on API 21, where the legacy lookup
                // supplies no capabilities.
                final NetworkCapabilities[] capabilities = new NetworkCapabilities[] { null };
                final NetworkInfo info = findNetworkInfo(context, netType, capabilities);

                boolean inForeground = true;
                // From API 28 a network must also carry NET_CAPABILITY_FOREGROUND to count as
                // connected. On earlier releases, or without capabilities, inForeground stays true
                // and isConnected alone decides.
                if (capabilities[0] != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                {
                    inForeground = capabilities[0].hasCapability(NetworkCapabilities.NET_CAPABILITY_FOREGROUND);
                }

                logger.info("{}: connected={} info={} caps={}",
                            netType, info.isConnected(), info, capabilities[0]);
                return info.isConnected() && inForeground;
            }
            else
            {
                // Below API 21, getNetworkInfoForType takes its legacy per-type branch.
                return getNetworkInfoForType(context, netType).isConnected();
            }
        }
        catch (WrappedException e)
        {
            return false;
        }
    }

    /**
     * Finds the NetworkInfo for a legacy network type and throws WrappedException when none
     * exists. On API 22 and later it scans all networks and returns the first one that has
     * Internet capability and matches either by transport or by legacy type, so the order from
     * getAllNetworks decides between two candidates. Pass null for capsArray when the capabilities
     * are not wanted.
     */
    private static NetworkInfo findNetworkInfo(@NonNull final Context context,
                                               final int netType,
                                               final NetworkCapabilities[] capsArray)
        throws WrappedException
    {
        ensureConnectivityManager(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            final Network[] networks = connectivityManager.getAllNetworks();
            for (final Network network : networks)
            {
                final NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(network);
                // Networks whose capabilities are unavailable or lack Internet are skipped before
                // their NetworkInfo is read.
                if (caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
                {
                    continue;
                }

                final NetworkInfo info = connectivityManager.getNetworkInfo(network);
                // Matching on transport or on legacy type lets a network match through either
                // field when the other one differs.
                if (info != null && (caps.hasTransport(toTransportType(netType)) || info.getType() == netType))
                {
                    if (capsArray != null)
                    {
                        capsArray[0] = caps;
                    }
                    return info;
                }
            }
        }
        else
        {
            // On API 21 and below the single legacy per-type call is used, and a null answer falls
            // through to the exception.
            final NetworkInfo info = connectivityManager.getNetworkInfo(netType);
            if (info != null)
            {
                return info;
            }
        }

        throw new WrappedException("Unable to find network: " + netType);
    }

    /**
     * Returns whatever the platform reports, which is null when no network is active. It throws
     * only when the service is missing.
     */
    public static NetworkInfo getActiveNetworkInfo(@NonNull final Context context) throws WrappedException
    {
        ensureConnectivityManager(context);
        return connectivityManager.getActiveNetworkInfo();
    }

    /**
     * From API 23 this goes through findNetworkInfo without capabilities, so a missing network
     * throws WrappedException. Below that it uses the legacy per-type call.
     */
    public static NetworkInfo getNetworkInfoForType(@NonNull final Context context, final int type)
        throws WrappedException
    {
        ensureConnectivityManager(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return findNetworkInfo(context, type, null);
        }
        else
        {
            return connectivityManager.getNetworkInfo(type);
        }
    }

    /**
     * Maps legacy ConnectivityManager types to NetworkCapabilities transports for findNetworkInfo.
     * Only mobile and Wi-Fi are known; anything else raises IllegalStateException rather than
     * WrappedException.
     */
    private static int toTransportType(final int netType)
    {
        switch (netType)
        {
            case ConnectivityManager.TYPE_MOBILE:
                return NetworkCapabilities.TRANSPORT_CELLULAR;
            case ConnectivityManager.TYPE_WIFI:
                return NetworkCapabilities.TRANSPORT_WIFI;
            default:
                throw new IllegalStateException("Invalid type " + netType);
        }
    }

    /**
     * CELLULAR and ROAMING both map to TYPE_MOBILE, so roaming is checked and searched as ordinary
     * mobile data. NONE, and any other value, raise WrappedException, which callers use to skip a
     * network or fail softly.
     */
    private static int toNetworkType(@NonNull final ConnectionType type) throws WrappedException
    {
        switch (type)
        {
            case CELLULAR:
            case ROAMING:
                return ConnectivityManager.TYPE_MOBILE;
            case WIFI:
                return ConnectivityManager.TYPE_WIFI;
            case NONE:
            default:
                throw new WrappedException("Invalid type: " + type);
        }
    }

    /**
     * Inverse of toNetworkType for the two legacy types it knows. It never yields ROAMING, which
     * getActiveConnectionType derives separately, and it throws WrappedException for any other
     * type.
     */
    @NonNull
    public static ConnectionType fromNetworkType(final int type) throws WrappedException
    {
        switch (type)
        {
            case ConnectivityManager.TYPE_MOBILE:
                return ConnectionType.CELLULAR;
            case ConnectivityManager.TYPE_WIFI:
                return ConnectionType.WIFI;
            default:
                throw new WrappedException("Invalid type: " + type);
        }
    }

    /**
     * For Wi-Fi, returns the string of the SecurityState that WifiSecurityUtils picks for the
     * connected network. For every other type, NONE and ROAMING included, NetworkUtil builds a
     * name from the telephony data state and network type.
     */
    @NonNull
    public static String getConnectionDetails(@NonNull final Context context,
                                              @NonNull final ConnectionType activeConnectionType)
    {
        if (activeConnectionType == ConnectionType.WIFI)
        {
            return WifiSecurityUtils.isConnectedWifiSecured(context) ? SecurityState.SECURED.toString()
                                                                     : SecurityState.NON_SECURED.toString();
        }

        final TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        final int dataState = telManager.getDataState();
        final int networkType = telManager.getNetworkType();
        return NetworkUtil.getNetworkTypeName(dataState, networkType);
    }

    /**
     * Checks a specific Network object rather than a type. A null NetworkInfo and a missing
     * service both answer false.
     */
    public static boolean isNetworkConnected(@NonNull final Context context,
                                             @NonNull final Network net)
    {
        try
        {
            ensureConnectivityManager(context);
            final NetworkInfo info = connectivityManager.getNetworkInfo(net);
            return info != null && info.isConnected();
        }
        catch (WrappedException e)
        {
            logger.warn("Error getting conn mgr: " + e.getMessage());
        }
        return false;
    }

    /**
     * Asks the platform for a network with Internet capability on the given transport and ties
     * callback to that request. Here type is a NetworkCapabilities transport constant such as
     * TRANSPORT_WIFI, not a legacy ConnectivityManager type. Returns true once the request is
     * filed, and false when the service is missing or the platform rejects a call with
     * IllegalArgumentException.
     */
    public static boolean requestNetworkCallback(@NonNull final Context context,
                                                 final int type,
                                                 @NonNull final ConnectivityManager.NetworkCallback callback,
                                                 final boolean reregister)
    {
        try
        {
            ensureConnectivityManager(context);

            // Unregistering first lets the same callback be requested again. reregister should
            // only be true for a callback that is currently registered. The platform raises
            // IllegalArgumentException for an unknown callback; that is caught below, so no
            // request is made and the method returns false.
            if (reregister)
            {
                connectivityManager.unregisterNetworkCallback(callback);
            }

            final NetworkRequest.Builder requestBuilder = new NetworkRequest.Builder();
            requestBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            requestBuilder.addTransportType(type);
            connectivityManager.requestNetwork(requestBuilder.build(), callback);
            return true;
        }
        catch (final IllegalArgumentException e)
        {
            logger.error("Error requesting network: {}", e.getMessage());
        }
        catch (final WrappedException e)
        {
            logger.warn("Error getting conn mgr: " + e.getMessage());
        }
        return false;
    }

    /**
     * Null callbacks are ignored. Unregistering a callback the platform does not know is tolerated
     * and only traced, so teardown code can call this without tracking registration.
     */
    public static void unregisterCallback(@NonNull final Context context,
                                          final ConnectivityManager.NetworkCallback callback)
    {
        try
        {
            ensureConnectivityManager(context);
            if (callback != null)
            {
                connectivityManager.unregisterNetworkCallback(callback);
            }
        }
        catch (final IllegalArgumentException e)
        {
            // Callback may not have been registered
            logger.trace("was callback previously registered? ", e);
        }
        catch (final WrappedException e)
        {
            logger.warn("Error getting conn mgr: " + e.getMessage());
        }
    }

    /**
     * Turns Wi-Fi on and returns the platform's answer to that request. With forceWifiReset set
     * and Wi-Fi already on, it first turns Wi-Fi off so the radio cycles. A failed disable is
     * logged and enabling proceeds anyway. A missing WifiManager returns false.
     */
    public static boolean setWifiEnabled(@NonNull final Context context, final boolean forceWifiReset)
    {
        final WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm != null && wm.isWifiEnabled())
        {
            if (forceWifiReset)
            {
                final boolean res = wm.setWifiEnabled(false);
                if (!res)
                {
                    logger.error("Unable to disable wifi, ignoring");
                }
            }
        }

        return wm != null ? wm.setWifiEnabled(true) : false;
    }

    /**
     * Uses the legacy per-type lookup even on newer releases; a missing NetworkInfo counts as not
     * connected.
     */
    public static boolean isWifiConnected(@NonNull final Context context)
    {
        try
        {
            ensureConnectivityManager(context);
            final NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return info != null && info.isConnected();
        }
        catch (WrappedException e)
        {
            logger.warn("Error getting conn mgr: " + e.getMessage());
        }
        return false;
    }

    /**
     * Checks whether the airplane mode setting is enabled
     *
     * @param context context
     * @return whether or not airplane mode is enabled
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static boolean isAirplaneModeOn(@NonNull final Context context)
    {
        // Reads the integer AIRPLANE_MODE_ON setting with a default of 0 when it is absent, so any
        // nonzero value means on. The SDK check chooses which settings table is read.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            return Settings.System.getInt(context.getContentResolver(),
                                          Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        }
        else
        {
            return Settings.Global.getInt(context.getContentResolver(),
                                          Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
        }
    }

    /**
     * Collects the java.net interfaces that carry the addresses of connected, Internet-capable
     * networks of the requested type. A null type is resolved through connMgr, so connMgr must be
     * non-null in that case. NONE matches no network and yields an empty list, while ROAMING
     * matches mobile. A network with several addresses on one interface adds that interface once
     * per address, so the list can hold duplicates. If the service is missing the empty list is
     * returned.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static List<NetworkInterface> getNetworkInterfaces(@NonNull final Context context,
                                                              ConnectionType type,
                                                              ConnectionStateManager connMgr) throws SocketException
    {
        // Before Lollipop MR1, fall back to the WiFi interface or all interfaces
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            return getFallbackNetworkInterfaces(context);
        }

        if (type == null)
        {
            type = connMgr.getConnectionType();
        }

        final List<NetworkInterface> networkInterfaces = new LinkedList<>();

        try
        {
            ensureConnectivityManager(context);
            final Network[] networks = connectivityManager.getAllNetworks();
            for (final Network network : networks)
            {
                final NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(network);
                if (caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
                {
                    continue;
                }

                final NetworkInfo info = connectivityManager.getNetworkInfo(network);
                if (info == null)
                {
                    continue;
                }

                try
                {
                    // toNetworkType is evaluated for each network; for NONE it throws every time,
                    // and the catch below skips that network.
                    if (info.getType() == toNetworkType(type))
                    {
                        if (info.isConnected())
                        {
                            final LinkProperties props = connectivityManager.getLinkProperties(network);
                            if (props != null)
                            {
                                final List<LinkAddress> LinkAddresses = props.getLinkAddresses();
                                for (final LinkAddress address : LinkAddresses)
                                {
                                    final InetAddress inetAddress = address.getAddress();

                                    // getByInetAddress returns null when no local interface holds
                                    // the address, and such addresses are dropped.
                                    final NetworkInterface networkInterface = NetworkInterface.getByInetAddress(inetAddress);
                                    if (networkInterface != null)
                                    {
                                        networkInterfaces.add(networkInterface);
                                    }
                                }
                            }
                        }
                    }
                }
                catch (final WrappedException e)
                {
                    // Connection types without a network type are skipped
                }
            }

            // The guard avoids building the array string when debug logging is off.
            if (logger.isDebugEnabled())
            {
                logger.debug("Network interfaces: {}", Arrays.toString(networkInterfaces.toArray(new NetworkInterface[0])));
            }
        }
        catch (WrappedException e)
        {
            logger.warn("Error getting conn mgr: " + e.getMessage());
        }

        return networkInterfaces;
    }

    /**
     * Used below API 22. It prefers the single interface holding the Wi-Fi IPv4 address and
     * otherwise returns every interface the JVM enumerates. Any error on the Wi-Fi side, including
     * a missing WifiInfo, is logged at debug level and leads to the full enumeration. If that
     * enumeration is null or fails, the result is empty.
     */
    private static List<NetworkInterface> getFallbackNetworkInterfaces(@NonNull final Context context)
    {
        final List<NetworkInterface> result = new LinkedList<>();
        NetworkInterface networkInterface = null;
        try
        {
            final WifiManager wifi = (WifiManager) context.getApplicationContext()
                                                          .getSystemService(Context.WIFI_SERVICE);
            final WifiInfo wifiInfo = (wifi != null) ? wifi.getConnectionInfo() : null;
            if (wifiInfo != null)
            {
                final int ipAddress = wifiInfo.getIpAddress();
                // WifiInfo packs the IPv4 address with the first octet in the lowest byte, so the
                // bytes are taken from low to high. For example, 0x0100A8C0 becomes C0, A8, 00,
                // 01, which is 192.168.0.1.
                final byte[] bytes = {(byte) (ipAddress & 0xff),
                                      (byte) ((ipAddress >> 8) & 0xff),
                                      (byte) ((ipAddress >> 16) & 0xff),
                                      (byte) ((ipAddress >> 24) & 0xff)};

                final InetAddress wifiInetAddress = InetAddress.getByAddress(bytes);
                networkInterface = NetworkInterface.getByInetAddress(wifiInetAddress);
                logger.debug("WiFi NetworkInterface");
            }
            else
            {
                // Thrown only to reach the shared catch, which sends control on to the enumeration
                // path.
                throw new WrappedException("WiFi not connected");
            }
        }
        catch (Exception e)
        {
            logger.debug("Error getting wifi interface", e);
        }

        if (networkInterface != null)
        {
            result.add(networkInterface);
        }
        else
        {
            logger.debug("Cellular NetworkInterfaces");
            try
            {
                final Enumeration<NetworkInterface> interfacesEnum = NetworkInterface.getNetworkInterfaces();
                if (interfacesEnum != null)
                {
                    // Returns the whole enumeration directly, so on this path the result list
                    // created at the top is not used.
                    final List<NetworkInterface> interfaces = Collections.list(interfacesEnum);
                    return interfaces;
                }
            }
            catch (Exception e)
            {
                logger.warn("Error getting network interfaces", e);
            }
        }
        return result;
    }

    /**
     * Lists every address on the network's LinkProperties, IPv4 and IPv6 alike, in platform order.
     * The list is empty below API 21, when the network has no properties, or when the service is
     * missing.
     */
    @NonNull
    public static List<InetAddress> getLinkAddresses(@NonNull final Context context, @NonNull final Network network)
    {
        final List<InetAddress> addresses = new ArrayList<>();
        try
        {
            ensureConnectivityManager(context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                final LinkProperties props = connectivityManager.getLinkProperties(network);
                if (props != null)
                {
                    for (final LinkAddress linkAddr : props.getLinkAddresses())
                    {
                        addresses.add(linkAddr.getAddress());
                    }
                }
            }
        }
        catch (WrappedException e)
        {
            logger.warn("Error getting conn mgr: " + e.getMessage());
        }
        return addresses;
    }

    /**
     * Reports through callback whether background data is restricted and, if so, whether the
     * configured test endpoint can still be reached. When no restriction applies the callback gets
     * false at once, with no network traffic. A null callback is logged and nothing runs. If the
     * connectivity service is missing the callback is never invoked, so callers should not wait on
     * it unconditionally.
     */
    public static void checkInternetReachable(@NonNull final Context context,
                                              final Callback<Boolean> callback,
                                              final SocketManager socketManager)
    {
        if (callback == null)
        {
            logger.error("isCellBlocked: called without test result handler");
            return;
        }

        try
        {
            ensureConnectivityManager(context);

            // Blocked means either a restrict-background status equal to 3 on API 24 and later, or
            // the legacy background-data setting being off. The SDK test comes first and
            // short-circuits, so getRestrictBackgroundStatus is never called below API 24.
            boolean cellBlocked = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                                   && connectivityManager.getRestrictBackgroundStatus() == 3) ||
                                   !connectivityManager.getBackgroundDataSetting();

            if (cellBlocked)
            {
                // Test address, port and timeout are read from the global Wi-Fi bonding config on
                // every call.
                final WifiBondingConfig config = MoboConfigInstance.get().getGlobal().getWifiBonding();

                NetUtils.checkConnectivity(
                    config.getConnectionTestAddress(),
                    config.getConnectionTestPort(),
                    config.getConnectionTestTimeoutMS(),
                    new SocketConnector.SocketResolver()
                    {
                        @Override
                        public InetSocketAddress createAddress(final Socket socket,
                                                               final String address,
                                                               final int port) throws UnknownHostException
                        {
                            // Each test socket goes to socketManager.protectSocket before the
                            // address is built. A failure there is logged and the test continues
                            // anyway. Without a SocketManager the socket is used as it is.
                            if (socketManager != null)
                            {
                                try
                                {
                                    socketManager.protectSocket(socket);
                                }
                                catch (Exception e)
                                {
                                    logger.error("Unable to protect socket", e);
                                }
                            }
                            // The InetSocketAddress constructor tries to resolve a host name, so a
                            // name here can trigger a DNS lookup.
                            return new InetSocketAddress(address, port);
                        }
                    },
                    callback
                );
            }
            else
            {
                callback.callback(false);
            }
        }
        catch (WrappedException e)
        {
            logger.warn("Error getting conn mgr: " + e.getMessage());
        }
    }

    /**
     * Logs the active network, the background restrictions and, from API 21, the LinkProperties of
     * every network, all at warn level. It does nothing unless the diagnostics config asks for
     * network properties or debug diagnostics are on. boundingState is logged verbatim before the
     * per-network lines.
     */
    public static void dumpNetworkProperties(@NonNull final Context context, final String boundingState)
    {
        if (!MoboConfigInstance.get().getGlobal().getDiagnosticsConfig().isLogNetworkProperties() &&
            !Diagnostics.isDebugEnabled())
        {
            return;
        }

        try
        {
            ensureConnectivityManager(context);
            final NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (activeNetwork != null)
            {
                // Below API 24 the status is not queried and 45 is logged in the restrictbg field.
                final int restrictBackgroundMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? connectivityManager.getRestrictBackgroundStatus() : 45;
                final String backgroundDataState = connectivityManager.getBackgroundDataSetting() ?
                    "allowed" : "blocked";
                final String msg = "Network: active={} restrictbg={}/{} details={}";
                logger.warn(msg, activeNetwork.getTypeName(), restrictBackgroundMode, backgroundDataState, activeNetwork);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                logger.warn(boundingState);

                final Network[] networks = connectivityManager.getAllNetworks();
                for (final Network network : networks)
                {
                    logger.warn("Network: {}: {}", network, connectivityManager.getLinkProperties(network));
                }
            }
            else
            {
                logger.warn("dumpNetworkProperties requires API 21 or above (current={})",
                            Build.VERSION.SDK_INT);
            }
        }
        catch (WrappedException e)
        {
            logger.warn("Error getting conn mgr: " + e.getMessage());
        }
    }

    /**
     * @return Network of the specified type which has Internet capability;
     * will never be null
     * @throws WrappedException if Network does not exist
     */
    @NonNull
    public static Network findNetworkOfType(@NonNull final Context context,
                                            @NonNull final ConnectionType type) throws WrappedException
    {
        // Returns the first network, in getAllNetworks order, whose legacy type matches and which
        // has Internet capability. Unlike findNetworkInfo it does not match on transport and does
        // not require the network to be connected. Below API 21, or for NONE, it always reaches
        // the final throw.
        ensureConnectivityManager(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            final Network[] networks = connectivityManager.getAllNetworks();
            for (final Network network : networks)
            {
                final NetworkInfo info = connectivityManager.getNetworkInfo(network);
                if (info != null)
                {
                    try
                    {
                        // The legacy type is compared before capabilities are fetched, so a
                        // network that doesn't match costs only the NetworkInfo lookup.
                        if (info.getType() != toNetworkType(type))
                        {
                            continue;
                        }

                        final NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(network);
                        if (caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
                        {
                            return network;
                        }
                    }
                    catch (final WrappedException e)
                    {
                        // Connection types without a network type are skipped
                    }
                }
            }
        }

        throw new WrappedException("Unable to get Network, type=" + type +
                                   " SDK version=" + Build.VERSION.SDK_INT);
    }

    /**
     * Resolves the carrier name without a telephony manager or permission listener.
     */
    public static String getCarrierName2(Context context)
    {
        // peerSafe false gives the plain display name; the TelephonyManager is obtained from
        // context whenever a branch needs it.
        return resolveCarrierName(context, null, null, false);
    }

    /**
     * This method attempts to retrieve the telephony carrier name from the Android OS. In order to be compatible with different OS versions it attempts to use the
     * most advanced method when possible and then 'fails over' to more basic capabilities.
     * <p>
     * If all methods fail then the returned value will be null. Callers should be aware of this possibility and provide an explicit default accordingly.
     *
     * @param context Android context used to resolve services.
     * @param manager The telephony manager for the device, or null.
     * @param listener A listener for the Android permission to make a note of when the permission is requested but not granted.
     * @param peerSafe whether to combine two names per subscription
     * @return The telephony carrier name reported by Android.
     */
    public static String resolveCarrierName(Context context, TelephonyManager manager, PermissionListener listener, boolean peerSafe)
    {
        // Stays null until a branch finds a name, and a null value here is what triggers the
        // TelephonyManager fallback at the end.
        String carrierName = null;

        // Below API 22 only the TelephonyManager is consulted. With peerSafe, the SIM operator
        // name is joined with the network operator's MCC+MNC digits, for example "Carrier 310260".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            if (manager == null)
            {
                manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            }

            if (manager != null)
            {
                if (peerSafe)
                {
                    carrierName = joinCarrierNames(manager.getSimOperatorName(), manager.getNetworkOperator());
                }
                else
                {
                    carrierName = manager.getSimOperatorName();
                }
            }

            logger.debug("getCarrierName() Version<LOLLIPOP_MR1, carrierName={}", carrierName);
        }
        else
        {
            // From API 22 subscriptions are used: the default data subscription first, then the
            // active list. Both calls run before any branch, so a SecurityException from either
            // one sends the whole lookup to the catch.
            final SubscriptionManager manager2 = SubscriptionManager.from(context);
            try
            {
                final SubscriptionInfo defaultInfo = getDefaultSubscriptionInfo(manager2);
                final List<SubscriptionInfo> activeSubscriptions = manager2.getActiveSubscriptionInfoList();

                if (defaultInfo != null)
                {
                    // With peerSafe the carrier and display names are joined; otherwise only the
                    // display name is used.
                    carrierName = peerSafe ? joinCarrierNames(defaultInfo.getCarrierName(), defaultInfo.getDisplayName())
                                           : defaultInfo.getDisplayName().toString();
                    logger.debug("getCarrierName() Found active subscription info, carrierName={}", carrierName);
                }
                else if (activeSubscriptions != null && activeSubscriptions.size() > 0)
                {
                    final int sCount2 = activeSubscriptions.size();

                    // One SIM, or any number of SIMs without peerSafe, takes the first
                    // subscription in the list, so without peerSafe a second SIM is ignored.
                    if (sCount2 == 1 || !peerSafe)
                    {
                        SubscriptionInfo subInfo = activeSubscriptions.get(0);
                        carrierName = peerSafe ? joinCarrierNames(subInfo.getCarrierName(), subInfo.getDisplayName()) : subInfo.getDisplayName().toString();
                        logger.warn("getCarrierName() Only 1 SIM, returning carrierName={}", carrierName);
                    }
                    else
                    { // >1 SIMs detected, combine the names of all of them
                        logger.debug("getCarrierName() Multiple SIMs detected! Cannot determine active carrier name!");
                        // Pairs are appended with no separator, so SIMs "A X" and "B Y" produce "A
                        // XB Y".
                        final StringBuilder slotSignatures = new StringBuilder();
                        for (SubscriptionInfo subInfo : activeSubscriptions)
                        {
                            slotSignatures.append(joinCarrierNames(subInfo.getCarrierName(), subInfo.getDisplayName()));
                        }
                        carrierName = slotSignatures.toString();
                    }
                }
                else
                {
                    logger.warn("getCarrierName() No valid subscription info");
                }

            }
            catch (SecurityException se)
            {
                // Just continue — if SubscriptionManager fails, then we'll fall back to the TelephonyManager method below
                if (listener != null)
                {
                    // The listener learns that READ_PHONE_STATE is needed, and a name is still
                    // produced by the fallback below.
                    listener.notifyPermissionNeeded(Manifest.permission.READ_PHONE_STATE);
                }
                logger.warn("getCarrierName() Unable to get subscription info: SecurityException");
            }
        }

        // Reached with null from either branch. The SIM operator name is preferred, and the
        // network operator code is used only when that name is null. An empty result is replaced
        // by the localized cellular string from resources. If no TelephonyManager can be obtained,
        // the method returns null.
        if (carrierName == null)
        {
            logger.warn("getCarrierName() Fallback to using telephony manager SIM/Network operator names");
            if (manager == null)
            {
                manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            }

            if (manager != null)
            {
                final String simOperator = manager.getSimOperatorName() == null ? manager.getNetworkOperator() : manager.getSimOperatorName();
                carrierName = simOperator.isEmpty() ? context.getString(ResourceIds.CellularStrings.cellular) : simOperator;
            }
        }

        return carrierName;
    }

    /**
     * Returns the subscription info of the default data subscription, or null
     */
    @SuppressLint("MissingPermission")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    private static SubscriptionInfo getDefaultSubscriptionInfo(SubscriptionManager subManager)
    {
        if (subManager == null)
        {
            return null;
        }

        // From API 24 the public static call supplies the default data subscription id. An invalid
        // id drops to the reflection path below instead of returning null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            // API to get default subscription id. Available on API level 24+
            final int mSubId = SubscriptionManager.getDefaultDataSubscriptionId();
            if (mSubId != SubscriptionManager.INVALID_SUBSCRIPTION_ID)
            {
                return subManager.getActiveSubscriptionInfo(mSubId);
            }
        }

        // Reflection path: looks up getDefaultDataSubId on the manager's runtime class and invokes
        // it. Any reflective failure is logged and gives null, which callers treat as no default
        // and then move on to the active list.
        try
        {
            @SuppressWarnings("rawtypes")
            final Class smClass = Class.forName(subManager.getClass().getName());
            try
            {
                @SuppressWarnings("unchecked")
                final Method smGetIdMethod = smClass.getMethod("getDefaultDataSubId");

                int subId;

                try
                {
                    subId = (Integer) smGetIdMethod.invoke(subManager);
                }
                catch (IllegalAccessException e)
                {
                    logger.error("AndroidTelephonyManager.getActiveSubscriptionInfo() IllegalAccessException", e);
                    return null;
                }
                catch (InvocationTargetException e)
                {
                    logger.error("AndroidTelephonyManager.getActiveSubscriptionInfo() InvocationTargetException", e);
                    return null;
                }

                // getActiveSubscriptionInfo returns null for an id with no active subscription, so
                // a null result still reaches callers.
                return subManager.getActiveSubscriptionInfo(subId);

            }
            catch (NoSuchMethodException e)
            {
                logger.error("AndroidTelephonyManager.getActiveSubscriptionInfo() NoSuchMethodException", e);
                return null;
            }
        }
        catch (ClassNotFoundException e)
        {
            logger.error("AndroidTelephonyManager.getActiveSubscriptionInfo() ClassNotFoundException", e);
            return null;
        }
    }

    /**
     * Returns MCC+MNC strings with the same precedence as resolveCarrierName: the default data
     * subscription, then a single active subscription, then one entry per subscription when there
     * are several. Below API 22 the list holds the TelephonyManager network operator, which may be
     * an empty string. The list is empty when nothing is found or on a permission failure, and in
     * that second case listener is told that READ_PHONE_STATE is needed.
     */
    public static List<String> getActiveMccMncs(Context context, TelephonyManager telMgr, PermissionListener listener)
    {
        List<String> mccMncs = new ArrayList<String>();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            if (telMgr == null)
            {
                telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            }

            if (telMgr != null)
            {
                mccMncs.add(telMgr.getNetworkOperator());
            }
        }
        else
        {
            // Version 22+ supports subscription info for all SIMs in dual SIM devices
            final SubscriptionManager subManager = SubscriptionManager.from(context);
            try
            {
                final SubscriptionInfo defaultInfo = getDefaultSubscriptionInfo(subManager);
                // Read before the default check, so a SecurityException from the list call also
                // discards the default subscription.
                final List<SubscriptionInfo> activeSubscriptions = subManager.getActiveSubscriptionInfoList();

                if (defaultInfo != null)
                {
                    String mccMnc = formatMccMnc(defaultInfo.getMcc(), defaultInfo.getMnc());
                    logger.warn("AndroidTelephonyManager.getActiveMccMncs() Found active subscription info: " + mccMnc);
                    mccMncs.add(mccMnc);
                }
                else if (activeSubscriptions != null && activeSubscriptions.size() == 1)
                {
                    final SubscriptionInfo subInfo = activeSubscriptions.get(0);
                    String mccMnc = formatMccMnc(subInfo.getMcc(), subInfo.getMnc());
                    logger.warn("AndroidTelephonyManager.getActiveMccMncs() Only 1 SIM, returning network operator " + mccMnc);
                    mccMncs.add(mccMnc);
                }
                else if (activeSubscriptions != null && activeSubscriptions.size() > 1)
                {
                    logger.warn("AndroidTelephonyManager.getActiveMccMncs() Multiple SIMs detected! Cannot determine active MCC/MNC!");
                    for (final SubscriptionInfo subInfo : activeSubscriptions)
                    {
                        String mccMnc = formatMccMnc(subInfo.getMcc(), subInfo.getMnc());
                        mccMncs.add(mccMnc);
                    }
                }
                else
                {
                    logger.warn("AndroidTelephonyManager.getActiveMccMncs() No valid subscription info");
                }

            }
            catch (SecurityException se)
            {
                if (listener != null)
                {
                    listener.notifyPermissionNeeded(Manifest.permission.READ_PHONE_STATE);
                }
                logger.warn("AndroidTelephonyManager.getActiveMccMncs() Unable to get subscription info: " + se.getMessage());
                // Clearing keeps the result empty on a permission failure.
                mccMncs.clear();
            }
        }

        return mccMncs;
    }

    /** Joins the two names with a space */
    private static String joinCarrierNames(final CharSequence carrier, final CharSequence displayName)
    {
        // String.format renders a null argument as "null", so a missing display name gives
        // "Carrier null".
        return String.format("%s %s", carrier, displayName);
    }

    @SuppressLint("DefaultLocale")
    private static String formatMccMnc(final int mcc, final int mnc)
    {
        // Pads MCC to three digits and MNC to at least two. For example, 310 and 4 give "31004", 1
        // and 1 give "00101", and 310 and 260 give "310260".
        return String.format("%03d%02d", mcc, mnc);
    }

    /**
     * Throws WrappedException when there is no WifiManager or no WifiInfo; otherwise returns the
     * platform's BSSID unchanged.
     */
    public static String getWifiBssid(Context context) throws WrappedException
    {
        final WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final WifiInfo wifiInfo = wm != null ? wm.getConnectionInfo() : null;
        if (wifiInfo == null)
        {
            throw new WrappedException("Unable to get WifiInfo, maybe WiFi not connected");
        }

        return wifiInfo.getBSSID();
    }

    private static String stripQuotes(String str)
    {
        // Removes every double quote, not only enclosing ones, so "\"Home\"" becomes Home. Null is
        // returned unchanged.
        return str != null ? str.replace("\"", "") : str;
    }

    /**
     * Looks up the Wi-Fi service on the given context itself, unlike the other helpers here, which
     * use the application context.
     */
    public static boolean isWifiEnabled2(@NonNull Context context)
    {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wm.isWifiEnabled();
    }

    /**
     * Returns the current SSID without quotes, or null when there is no WifiInfo. When the
     * platform answers with the "<unknown ssid>" placeholder, resolveSsidFromConfigs is tried
     * instead, and it may return an empty string.
     */
    @SuppressLint("MissingPermission")
    public static String getWifiSsid(Context context)
    {
        final WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final WifiInfo wifiInfo = wm != null
            ? wm.getConnectionInfo()
            : null;

        String ssid = wifiInfo != null ? ConnectivityUtils.stripQuotes(wifiInfo.getSSID())
                : null;

        // The comparison ignores case and happens after the quotes are stripped; a null ssid never
        // matches.
        if ("<unknown ssid>".equalsIgnoreCase(ssid))
        {
            ssid = resolveSsidFromConfigs(context, wifiInfo);
        }

        return ssid;
    }

    /**
     * Builds a user-facing label. No SSID gives "Wi-Fi", and an SSID not already ending in wifi or
     * wi-fi, in any case, gets " Wi-Fi" appended: "Home" becomes "Home Wi-Fi", while "CafeWiFi"
     * stays as it is. An empty SSID from the config lookup becomes " Wi-Fi".
     */
    public static String getWifiDisplayName(Context context)
    {
        final String ssid = getWifiSsid(context);
        if (ssid == null || ssid.equalsIgnoreCase("<unknown ssid>"))
        { // SSID not available
            return "Wi-Fi";
        }
        else if (!ssid.toLowerCase().endsWith("wifi") && !ssid.toLowerCase().endsWith("wi-fi"))
        {
            return ssid + " Wi-Fi";
        }
        return ssid;
    }

    @SuppressLint("MissingPermission")
    private static String resolveSsidFromConfigs(Context context, WifiInfo wifiInfo)
    {
        // Starts empty rather than null, so a lookup that finds nothing returns an empty string.
        String ssid = "";
        List<WifiConfiguration> wifiConfigs = null;

        try
        {
            ensureConnectivityManager(context);

            // First source: the active network's extra info, used only when that network is
            // connected and is Wi-Fi.
            final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()
                && networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                && networkInfo.getExtraInfo() != null)
            {
                ssid = stripQuotes(networkInfo.getExtraInfo());
            }

            // Second source, tried only when the first gave nothing: the saved configuration whose
            // networkId equals the connected network's id, where the first match wins.
            if ((ssid == null || ssid.isEmpty()) && wifiInfo != null)
            {
                final WifiManager wm = (WifiManager) context.getApplicationContext()
                                                            .getSystemService(Context.WIFI_SERVICE);
                wifiConfigs = wm != null ? wm.getConfiguredNetworks() : null;

                if (wifiConfigs != null)
                {
                    for (WifiConfiguration config : wifiConfigs)
                    {
                        if (config.networkId == wifiInfo.getNetworkId())
                        {
                            ssid = stripQuotes(config.SSID);
                            break;
                        }
                    }
                }
            }
        }
        catch (WrappedException e)
        {
            // After logging, the catch path repeats the same two lookups.
            logger.warn("Error getting conn mgr: " + e.getMessage());

            final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()
                && networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                && networkInfo.getExtraInfo() != null)
            {
                ssid = stripQuotes(networkInfo.getExtraInfo());
            }

            if ((ssid == null || ssid.isEmpty()) && wifiInfo != null)
            {
                final WifiManager wm = (WifiManager) context.getApplicationContext()
                                                            .getSystemService(Context.WIFI_SERVICE);
                wifiConfigs = wm.getConfiguredNetworks();

                if (wifiConfigs != null)
                {
                    for (WifiConfiguration config : wifiConfigs)
                    {
                        if (config.networkId == wifiInfo.getNetworkId())
                        {
                            ssid = stripQuotes(config.SSID);
                            break;
                        }
                    }
                }
            }
        }

        return ssid;
    }

    /**
     * Maps a SignalStrength to a level from 0 to 4. From API 23 the platform's own getLevel is
     * used; below that, CDMA/EVDO and GSM readings are bucketed here. Unknown GSM strength, and
     * any unexpected error including a null signalStrength, end in WrappedException.
     */
    public static int getSignalLevel(@Nullable SignalStrength signalStrength) throws WrappedException
    {
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                return signalStrength.getLevel();
            }
            else
            {
                if (!signalStrength.isGsm())
                {
                    int evdoSnr = signalStrength.getEvdoSnr();
                    int evdoDbm = signalStrength.getCdmaDbm();
                    int evdoEcio = signalStrength.getCdmaEcio();

                    int levelDbm;
                    int levelEcio;

                    // When the EVDO SNR is -1, the level comes from the dBm and Ec/Io buckets,
                    // taking the weaker one. For example, -80 dBm gives 3 and Ec/Io -120 gives 2,
                    // so the result is 2.
                    if (evdoSnr == -1)
                    {
                        // Use Ecio for signal strength
                        if (evdoDbm >= -75)
                        {
                            levelDbm = 4;
                        }
                        else if (evdoDbm >= -85)
                        {
                            levelDbm = 3;
                        }
                        else if (evdoDbm >= -95)
                        {
                            levelDbm = 2;
                        }
                        else if (evdoDbm >= -100)
                        {
                            levelDbm = 1;
                        }
                        else
                        {
                            levelDbm = 0;
                        }

                        if (evdoEcio >= -90)
                        {
                            levelEcio = 4;
                        }
                        else if (evdoEcio >= -110)
                        {
                            levelEcio = 3;
                        }
                        else if (evdoEcio >= -130)
                        {
                            levelEcio = 2;
                        }
                        else if (evdoEcio >= -150)
                        {
                            levelEcio = 1;
                        }
                        else
                        {
                            levelEcio = 0;
                        }

                        return (levelDbm < levelEcio ? levelDbm : levelEcio);
                    }
                    else
                    {
                        // Otherwise the SNR alone decides: 7 and above gives 4, 5 or 6 gives 3, 3
                        // or 4 gives 2, 1 or 2 gives 1, and 0 or any other value gives 0.
                        if (evdoSnr >= 7)
                        {
                            return 4;
                        }
                        else if (evdoSnr == 5 || evdoSnr == 6)
                        {
                            return 3;
                        }
                        else if (evdoSnr == 3 || evdoSnr == 4)
                        {
                            return 2;
                        }
                        else if (evdoSnr == 1 || evdoSnr == 2)
                        {
                            return 1;
                        }
                        else
                        {
                            return 0;
                        }
                    }
                }
                else
                {
                    // A GSM strength of 99 is rejected as unknown. It is logged here, so the
                    // rethrow below adds no second log line.
                    if (signalStrength.getGsmSignalStrength() == 99)
                    {
                        logger.warn("Unknown/unsupported signal strength: {}", signalStrength.toString());
                        throw new WrappedException("Unknown/unsupported signal strength");
                    }
                    else
                    {
                        int asu = signalStrength.getGsmSignalStrength();
                        // Scales ASU to a percentage of 31 and then to a bucket. ASU 20 gives 64,
                        // and (64 - 1) / 25 = 2. ASU 31 gives 100 and then 3. ASU 0 gives (0 - 1)
                        // / 25, which integer division truncates to 0, so this path stays within 0
                        // to 3.
                        int level = (int) (((float) asu / 31.0) * 100);
                        return (level - 1) / 25;
                    }
                }
            }
        }
        catch (final WrappedException e)
        {
            // Unsupported strength was already logged
            throw e;
        }
        catch (Exception e)
        {
            // Anything else, such as a NullPointerException from a null argument, is logged and
            // converted, so callers only handle WrappedException.
            logger.error("Error getting signal strength: " + e.getMessage());
            throw new WrappedException("Unknown/unsupported signal strength");
        }
    }

    /**
     * Prefers the DNS list from the active network's LinkProperties and falls back to system
     * properties only when that list is null. An empty list from LinkProperties is returned as it
     * is.
     */
    @NonNull
    public static List<String> getDnsServers(@NonNull final Context context)
    {
        final List<String> dns = getDnsServersFromLinkProperties(context);

        return dns == null ? getDnsServersFromSystemProperties() : dns;
    }

    @Nullable
    @SuppressLint("MissingPermission")
    private static List<String> getDnsServersFromLinkProperties(@NonNull final Context context)
    {
        // Uses its own ConnectivityManager lookup rather than the shared field. It returns null
        // below API 23 or without the service, so the caller falls back.
        final ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMan == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return null;
        }

        final Network activeNet = conMan.getActiveNetwork();
        final LinkProperties props = conMan.getLinkProperties(activeNet);
        if (props != null)
        {
            final List<String> dnsList = new ArrayList<>();
            final List<InetAddress> addresses = props.getDnsServers();
            for (final InetAddress address : addresses)
            {
                final String dns = address.getHostAddress();
                logger.debug("Adding dns: {}", dns);
                dnsList.add(dns);
            }

            return dnsList;
        }
        else
        {
            logger.warn("No network props {}", activeNet);
            return null;
        }
    }

    @NonNull
    private static List<String> getDnsServersFromSystemProperties()
    {
        final List<String> dns = new ArrayList<>();
        try
        {
            // android.os.SystemProperties is reached through reflection, and its static
            // get(String) is invoked with a null receiver.
            final Class SystemPropertiesClass = Class.forName("android.os.SystemProperties");
            final Method method = SystemPropertiesClass.getMethod("get", new Class[] {String.class});
            final String[] namesToTry = new String[] {"net.dns1", "net.dns2", "net.dns3", "net.dns4"};
            for (final String name : namesToTry)
            {
                final String value = (String) method.invoke(null, name);
                if (value != null && !"".equals(value) && !dns.contains(value))
                {
                    dns.add(value);
                }
            }
        }
        catch (final Exception e)
        {
            logger.error("getDns() error " + e);
        }

        return dns;
    }

    /**
     * Logs one line describing info, at debug level when debug is requested and enabled and at
     * warn level otherwise. Each call resolves the DNS servers through getDnsServers, and the caps
     * field is always logged as null. A null info logs nothing.
     */
    public static void logNetworkInfo(final boolean debug,
                                      final String prefixLbl,
                                      @NonNull final Context context,
                                      final NetworkInfo info)
    {
        if (info != null)
        {
            if (debug && logger.isDebugEnabled())
            {
                logger.debug("{} {}: state={} dns: {} networkInfo: {} caps: {}",
                             prefixLbl,
                             info.getTypeName(),
                             info.getDetailedState(),
                             getDnsServers(context),
                             info,
                             null);
            }
            else
            {
                logger.warn("{} {}: state={} dns: {} networkInfo: {} caps: {}",
                            prefixLbl,
                            info.getTypeName(),
                            info.getDetailedState(),
                            getDnsServers(context),
                            info,
                            null);
            }
        }
    }
}
