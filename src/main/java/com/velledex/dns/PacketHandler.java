/*
 * Declares the operations a packet handler offers: creating DNS and UDP readers for a
 * client/server address pair, reporting local IPv4/IPv6 addresses, reacting to connectivity
 * changes, pausing and restarting, writing and capturing packets, and reporting DNS readiness and
 * the last TCP activity time. ValidAddress is the plain holder that the address queries return.
 */
package com.velledex.dns;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.q.error.WrappedException;
import com.velledex.packet.IpPacket;
import com.velledex.packet.IpPacketParser;
import com.velledex.packet.TcpSegment;
import com.velledex.proxyserver.ProxyServerContext;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

public interface PacketHandler {
    RelayListener createDNSReader(InetSocketAddress clientAddress, InetSocketAddress serverAddress);
    ChannelReader createUDPReader(InetSocketAddress clientAddress, InetSocketAddress serverAddress);
    ValidAddress getValidAddress(boolean force);

    ValidAddress getValidAddress(boolean force, ConnectionType connectionType);

    void handleIncompatibleForegroundApps(ProxyServerContext proxyServerContext);

    boolean hasValidAddress();

    void onConnectionChange(ConnectionType connectionType, boolean connected);

    void onConnectivity(ConnectionType connectionType);

    void onNoConnectivity(ConnectionType connectionType);

    void pause(boolean paused);

    void pause(boolean paused, boolean notify);

    void restart(String reason);

    void restart(String reason, long delayMs, boolean force, boolean notify);

    void restart(String reason, boolean force);

    long write(IpPacket ipPacket, ByteBuffer byteBuffer) throws IOException;

    void capture(IpPacketParser parser, TcpSegment segment);
    
    void capture(IpPacketParser parser, ByteBuffer payload);

    /**
     * Either field may stay null; hasIpv4 and hasIpv6 only test for null, so callers check them
     * before using an address, and toString prints null for a missing one.
     */
    public static final class ValidAddress {
        public Inet6Address ipv6Addr = null;
        public InetAddress ipv4Addr = null;

        public final boolean hasIpv4() {
            return this.ipv4Addr != null;
        }

        public final boolean hasIpv6() {
            return this.ipv6Addr != null;
        }

        @Override
        public final String toString() {
            return "ipv4Addr=" + this.ipv4Addr + " ipv6Addr=" + this.ipv6Addr;
        }
    }

    /**
     * Callers must be ready for WrappedException when asking about readiness.
     */
    boolean isSafeDnsReady() throws WrappedException;

    long getLastTcpActivityTimestamp();
}
