package com.velledex.dns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.manager.CacheManager;
import com.velledex.common.config.GlobalConfig;
import com.velledex.core.Preferences;
import com.velledex.nio.SocketManager;
import com.velledex.nio.TaskScheduler;
import com.velledex.packet.IpPacket;
import com.velledex.packet.IpPacketParser;
import com.velledex.packet.OnesComplementChecksum;
import com.velledex.packet.TcpSegment;
import com.velledex.proxyserver.ProxyBuffer;
import com.velledex.proxyserver.ByteBufferPool;
import com.velledex.proxyserver.ProxyConnectionFactory;
import com.velledex.proxyserver.ProxyConnectionManager;
import com.velledex.proxyserver.ProxyRequestListener;
import com.velledex.proxyserver.ProxyServerContext;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * A SYN from the tun goes through the packet manager and is answered with a SYN-ACK; UDP from the
 * tun goes out through a reader made for its own sender.
 */
public class TcpHandshakeTest {

    /** An interface whose methods return the given value for a name, else null/0/false. */
    @SuppressWarnings("unchecked")
    static <T> T fake(Class<T> type, java.util.function.BiFunction<String, Object[], Object> answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, args) -> {
            Object v = answer.apply(m.getName(), args);
            if (v != null || !m.getReturnType().isPrimitive()) return v;
            if (m.getReturnType() == boolean.class) return false;
            if (m.getReturnType() == void.class) return null;
            if (m.getReturnType() == long.class) return 0L;
            return m.getReturnType() == int.class ? (Object) 0 : (Object) 0.0;
        });
    }

    @Test
    public void synIsAnsweredWithSynAckWithValidChecksums() throws Exception {
        GlobalConfig config = new GlobalConfig();
        ByteBufferPool.INSTANCE.config = config.getByteBufferPoolConfig(); // as the VPN service does at start
        List<ByteBuffer> written = new ArrayList<>();
        ProxyRequestListener settings = fake(ProxyRequestListener.class, (n, a) -> null);
        // THROW_RUNTIME_EXCEPTION on, so that a fault in the packet path fails the test.
        Preferences prefs = fake(Preferences.class, (n, a) -> n.equals("getBoolean") ? true : null);
        ProxyServerContext context = fake(ProxyServerContext.class, (n, a) -> n.equals("getConnectionType") ? ConnectionType.WIFI
                : n.equals("getSettings") ? settings : n.equals("getDnsSettings") ? prefs : null);
        PacketHandler tun = fake(PacketHandler.class, (n, a) -> {
            if (n.equals("write")) written.add(((IpPacket) a[0]).getBuffer().duplicate());
            return null;
        });
        TcpHandlerPool pool = new TcpHandlerPool(fake(SocketManager.class, (n, a) -> null), context, tun,
                fake(ProxyConnectionFactory.class, (n, a) -> null), fake(TaskScheduler.class, (n, a) -> null),
                config, fake(ProxyConnectionManager.class, (n, a) -> null), fake(CacheManager.class, (n, a) -> null));
        pool.start();

        // 10.0.0.2:50000 -> 127.0.0.1:80, SYN seq 0x80000001 with an MSS option; checksums left zero.
        byte[] syn = hex("4500 0030 0001 0000 4006 0000 0a00 0002 7f00 0001"
                + "c350 0050 8000 0001 0000 0000 7002 ffff 0000 0000 0204 05b4 0101 0402");
        pool.handlePacket(new ProxyBuffer(1, syn));

        assertEquals(1, written.size());
        byte[] bytes = new byte[written.get(0).limit()];
        ((ByteBuffer) written.get(0).position(0)).get(bytes);
        ProxyBuffer buffer = new ProxyBuffer(2, bytes);
        ByteBuffer reply = buffer.data;
        IpPacketParser ip = new IpPacketParser(reply);
        assertEquals(InetAddress.getByName("127.0.0.1"), ip.getSource());
        assertEquals(InetAddress.getByName("10.0.0.2"), ip.getDestination());
        TcpSegment tcp = new TcpSegment(buffer, ip.getHeaderLength(), ip.getPayloadLength());
        assertEquals(80, tcp.getSourcePort());
        assertEquals(50000, tcp.getDestinationPort());
        assertEquals(0x12, tcp.getFlags());
        assertEquals(0x80000002L, tcp.getAckNumber());
        // Receiver's sums over the IP header and the TCP segment with its pseudo-header.
        int hl = ip.getHeaderLength();
        assertEquals(0xffff, OnesComplementChecksum.INSTANCE.accumulate(0, reply, 0, hl));
        long pseudo = OnesComplementChecksum.INSTANCE.accumulate(6 + ip.getPayloadLength(), reply, 12, 8);
        assertEquals(0xffff, OnesComplementChecksum.INSTANCE.accumulate(pseudo, reply, hl, ip.getPayloadLength()));
        assertNotNull(pool.ipv4Handlers.get(50000));
    }

    @Test
    public void udpFromTwoAppsToOneServerGoesThroughEachAppsOwnReader() throws Exception {
        List<String> sent = new ArrayList<>();
        ProxyRequestListener settings = fake(ProxyRequestListener.class, (n, a) -> n.equals("findNames") ? new String[] {"app"} : null);
        Preferences prefs = fake(Preferences.class, (n, a) -> n.equals("getBoolean") ? true : null);
        ProxyServerContext context = fake(ProxyServerContext.class, (n, a) -> n.equals("getConnectionType") ? ConnectionType.WIFI
                : n.equals("getSettings") ? settings : n.equals("getDnsSettings") ? prefs : null);
        // Each reader records the sender it was made for, whose port its replies go back to.
        PacketHandler tun = fake(PacketHandler.class, (n, a) -> n.equals("createUDPReader") ? fake(ChannelReader.class, (m, b) -> {
            if (m.equals("send")) sent.add(a[0] + ">" + a[1]);
            return null;
        }) : null);
        TcpHandlerPool pool = new TcpHandlerPool(fake(SocketManager.class, (n, a) -> null), context, tun,
                fake(ProxyConnectionFactory.class, (n, a) -> null), fake(TaskScheduler.class, (n, a) -> null),
                new GlobalConfig(), fake(ProxyConnectionManager.class, (n, a) -> null), fake(CacheManager.class, (n, a) -> null));

        // 10.0.0.2:50000, then 10.0.0.2:50001, to 127.0.0.1:5000 with one payload byte.
        pool.handlePacket(new ProxyBuffer(1, hex("4500 001d 0001 0000 4011 0000 0a00 0002 7f00 0001 c350 1388 0009 0000 61")));
        pool.handlePacket(new ProxyBuffer(2, hex("4500 001d 0002 0000 4011 0000 0a00 0002 7f00 0001 c351 1388 0009 0000 62")));

        assertEquals(Arrays.asList("/10.0.0.2:50000>/127.0.0.1:5000", "/10.0.0.2:50001>/127.0.0.1:5000"), sent);
    }

    static byte[] hex(String s) {
        s = s.replace(" ", "");
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) out[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return out;
    }
}
