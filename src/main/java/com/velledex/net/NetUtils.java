/*
 * Static network helpers. They resolve a host to its first IPv4 or IPv6 address, classify an
 * address as broadcast or multicast, test reachability on a background thread, reduce an address
 * and CIDR prefix to a network address, and filter addresses against allow lists. The only shared
 * state is the IPv4 broadcast address, built once in the static initializer and read by
 * isBroadcastOrMulticast.
 */
package com.velledex.net;

import org.apache.commons.net.util.SubnetUtils;
import com.velledex.core.Callback;
import com.velledex.core.logging.LoggerFactory2;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

import org.slf4j.Logger;

public class NetUtils {
    private static final Logger logger = LoggerFactory2.INSTANCE.getLogger(NetUtils.class.getSimpleName());

    private static InetAddress broadcastAddress;

    static {
        // A literal address is parsed without a DNS lookup. If construction did fail,
        // broadcastAddress would stay null.
        try {
            broadcastAddress = Inet4Address.getByName("255.255.255.255");
        } catch (UnknownHostException ignored) {
        }
    }

    /**
     * Get an IPv6 address for a hostname.
     */
    public static Inet6Address resolveIpv6(String host) throws UnknownHostException {
        // Returns the first IPv6 address in the order getAllByName gives. A failed lookup, or an
        // answer with only IPv4 addresses such as an IPv4 literal, ends in UnknownHostException.
        InetAddress[] addresses = InetAddress.getAllByName(host);
        for (InetAddress address : addresses) {
            if (address instanceof Inet6Address) {
                return (Inet6Address) address;
            }
        }
        throw new UnknownHostException("Unable to get IPv6 address for " + host);
    }

    /**
     * Get an IPv4 address for a hostname.
     */
    public static Inet4Address resolveIpv4(String host) throws UnknownHostException {
        // Mirror of resolveIpv6: the first IPv4 address wins, and a host with only IPv6 addresses
        // throws UnknownHostException.
        InetAddress[] addresses = InetAddress.getAllByName(host);
        for (InetAddress address : addresses) {
            if (address instanceof Inet4Address) {
                return (Inet4Address) address;
            }
        }
        throw new UnknownHostException("Unable to get IPv4 address for " + host);
    }

    /**
     * Determines if address is IPv4 broadcast address (255.255.255.255) or any IPv6 multicast address.
     */
    public static boolean isBroadcastOrMulticast(InetAddress inetAddress) {
        if (inetAddress instanceof Inet4Address) {
            return broadcastAddress.equals(inetAddress);
        } else {
            return inetAddress.isMulticastAddress();
        }
    }

    /**
     * Tries a connection on a new thread; the callback receives true when the attempt failed.
     */
    public static void checkConnectivity(final String host, final int port, final long timeout, final SocketConnector.SocketResolver socketResolver, final Callback<Boolean> callback) {

        // Returns at once, because each call starts a new thread for the attempt and the callback.
        // The socket is closed right after it connects, and only an IOException marks the attempt
        // as failed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean failed = false;
                try {
                    SocketConnector.connect(host, port, false, (int) timeout, (int) timeout, socketResolver).close();
                    logger.debug("ConnTest: Network has connectivity");
                } catch (IOException e) {
                    logger.error("ConnTest: No connectivity", e);
                    failed = true;
                } finally {
                    if (callback != null) {
                        callback.callback(failed);
                    }
                }
            }
        }).start();
    }

    public static String normalizeCidr(String cidr) throws UnknownHostException {
        String[] split = cidr.split("/");
        String ipAddress = split[0];
        int cidrValue;
        // Without a "/n" suffix the prefix is 0; a non-numeric suffix throws
        // NumberFormatException.
        if (split.length < 2) {
            cidrValue = 0;
        } else {
            cidrValue = Integer.parseInt(split[1]);
        }

        // A host name here is resolved, which may mean a DNS lookup; a literal address is parsed
        // directly.
        InetAddress inetAddress = InetAddress.getByName(ipAddress);

        if (inetAddress instanceof Inet4Address) {
            String address = ((Inet4Address) inetAddress).getHostAddress();
            // Builds the netmask from the prefix. For 24, 0xFFFFFFFF << 8 is 0xFFFFFF00, which the
            // bytes below turn into 255.255.255.0.
            int maskAddress = 0xFFFFFFFF << (32 - cidrValue); // mask is a 32-bit number
            InetAddress maskAddr = InetAddress.getByAddress(new byte[]{
                    (byte) ((maskAddress >>> 24) & 0xff),
                    (byte) ((maskAddress >> 16) & 0xff),
                    (byte) ((maskAddress >> 8) & 0xff),
                    (byte) (maskAddress & 0xff)});
            return new SubnetUtils(address, maskAddr.getHostAddress()).getInfo().getNetworkAddress();
        } else {
            int cidrPrefix = cidrValue;

            byte[] address = ((Inet6Address) inetAddress).getAddress();
            if (address == null || address.length != 16) {
                throw new UnknownHostException("Invalid address given: " + Arrays.toString(address));
            }

            /*
              Convert address to string representation
             */
            StringBuffer str = new StringBuffer(40);
            // Joins the 16 bytes as eight hex groups, with no leading zeros and no :: shortening,
            // so 2001:0db8::1 becomes 2001:db8:0:0:0:0:0:1.
            for (int i = 0; i < 16; i += 2) {
                int val = ((address[i] & 0xff) << 8) | (address[i + 1] & 0xff);
                if (i > 0) {
                    str.append(':');
                }
                str.append(Integer.toHexString(val));
            }
            String[] mask = str.toString().split(":");
            if (mask.length != 8) {
                throw new UnknownHostException("Unsupported address: " + inetAddress);
            } else if (cidrPrefix % 16 != 0) {
                throw new UnknownHostException("Unsupported CIDR " + cidrPrefix);
            }

            /*
              Convert user specified CIDR prefix to IPv6 CIDR mask
             */
            int mask16bit = cidrPrefix / 16;
            StringBuilder cidrString = new StringBuilder();

            // Keeps the first prefix/16 groups and writes 0 for the rest, each followed by a
            // colon. 2001:db8:abcd:12::1 with /48 gives 2001:db8:abcd:0:0:0:0:0, after the
            // trailing colon is removed below.
            for (int i = 0; i < 8; i++) {
                if (mask16bit > i) {
                    cidrString.append(mask[i]);
                } else {
                    cidrString.append('0');
                }
                cidrString.append(':');
            }
            // Remove trailing : separator
            if (cidrString.toString().endsWith(":")) {
                cidrString.deleteCharAt(cidrString.toString().length() - 1);
            }
            return cidrString.toString();
        }
    }

    /**
     * Returns true for an address that is not local and matches none of the listed addresses or prefixes.
     * Only the first two entries of each list are checked.
     */
    public static boolean isAllowedAddress(InetAddress ipAddress, String[] allowedAddresses, String[] allowedPrefixes) {
        // Wildcard, link-local and loopback addresses are refused before either list is read. Both
        // arrays need at least two non-null entries, or the loops throw
        // ArrayIndexOutOfBoundsException or NullPointerException.
        if (ipAddress.isAnyLocalAddress() || ipAddress.isLinkLocalAddress() || ipAddress.isLoopbackAddress()) {
            return false;
        }

        // Check explicit addresses
        String currentlocalAddr = ipAddress.getHostAddress();
        boolean matched = false;
        // An exact match, ignoring case, refuses the address.
        for (int i = 0; i < 2; i += 1) {
            if (allowedAddresses[i].equalsIgnoreCase(currentlocalAddr)) {
                matched = true;
                break;
            }
        }
        if (!matched) {
            // Check prefixes
            String hostAddr = ipAddress.getHostAddress().toLowerCase();
            for (int i = 0; i < 2; i += 1) {
                if (hostAddr.startsWith(allowedPrefixes[i].toLowerCase())) {
                    matched = true;
                    break;
                }
            }
            return !matched;
        }

        return false;
    }

}
