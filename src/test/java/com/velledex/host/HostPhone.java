package com.velledex.host;

import com.velledex.cacheengine.vpn.BaseVpnCacheService;
import com.velledex.packet.IpPacketParser;
import com.velledex.packet.TcpPacket;
import com.velledex.packet.TcpSynPacket;
import com.velledex.packet.UdpPacket;

import org.robolectric.shadows.ShadowLooper;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Type;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * What the phone's network stack does with the tunnel, done by the host: it writes a device's
 * packets (built with the project's own packet classes) into the tun stand-in and reads the app's
 * answers out of it. The device has the tunnel's address, 10.8.0.1.
 */
public final class HostPhone {

    private static final int SYN = 2;
    private static final int ACK = 16;
    private static final int FIN = 1;
    private static final int TIMEOUT_MILLIS = 10000;

    private final HostTun tun;
    private final InetAddress device;
    private int nextPort = 40000;

    public HostPhone(HostTun tun) throws IOException {
        this.tun = tun;
        this.device = InetAddress.getByName(BaseVpnCacheService.VPN_ADDRESSv4);
    }

    /**
     * The done check of the tunnel job, as the README's start prints it: a DNS query and two GETs
     * of the origin's cacheable URL through the tunnel, with the answers and the origin's count.
     */
    public static void printTraffic() throws Exception {
        final Exception[] failure = new Exception[1];
        Thread traffic = new Thread(() -> {
            try {
                exchange();
            } catch (Exception e) {
                failure[0] = e;
            }
        }, "host-phone");
        traffic.start();
        // the app's main thread runs meanwhile, as on the phone
        while (traffic.isAlive()) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    private static void exchange() throws IOException {
        HostTun tun = HostTun.current();
        System.out.println("== tunnel: established " + HostTun.establishCount() + " time(s), addresses "
                + HostVpn.addresses + ", DNS servers " + HostVpn.dnsServers);
        HostPhone phone = new HostPhone(tun);
        InetAddress dnsServer = InetAddress.getByName(HostVpn.dnsServers.get(0));
        Message answer = phone.dnsQuery(dnsServer, HostServers.DNS_PORT, "origin.host.test");
        System.out.println("== DNS answer from " + dnsServer.getHostAddress() + ":" + HostServers.DNS_PORT + ": "
                + (answer == null ? "none" : java.util.Arrays.toString(answer.getSectionArray(1))));
        InetAddress origin = InetAddress.getLoopbackAddress();
        String host = origin.getHostAddress() + ":" + HostServers.ORIGIN_PORT;
        for (int i = 1; i <= 2; i++) {
            String http = phone.httpGet(origin, 80, host, HostServers.ORIGIN_PATH);
            System.out.println("== HTTP answer " + i + " to GET http://" + host + HostServers.ORIGIN_PATH + ":\n"
                    + (http == null ? "none" : http.replaceAll("(?s)\r\n\r\n(.{0,80}).*", "\r\n\r\n$1...")));
        }
        System.out.println("== origin requests: " + HostServers.originRequests.get());
    }

    /** Sends a DNS query for an A record over UDP and gives back the answer, or null. */
    public Message dnsQuery(InetAddress server, int port, String name) throws IOException {
        int sourcePort = nextPort++;
        Message query = Message.newQuery(Record.newRecord(Name.fromString(name, Name.root), Type.A, DClass.IN));
        ByteBuffer payload = ByteBuffer.wrap(query.toWire());
        UdpPacket packet = new UdpPacket(device, server);
        packet.build(new InetSocketAddress(device, sourcePort), new InetSocketAddress(server, port), payload, false);
        tun.write(packet.getBuffer(), payload);
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (System.currentTimeMillis() < end) {
            ByteBuffer in = tun.read(TIMEOUT_MILLIS);
            if (in == null) {
                break;
            }
            IpPacketParser ip = new IpPacketParser(in);
            int l4 = ip.getHeaderLength();
            if (ip.getProtocol() == 17 && (in.getShort(l4 + 2) & 0xffff) == sourcePort) {
                return new Message(java.util.Arrays.copyOfRange(in.array(), l4 + 8, in.limit()));
            }
        }
        return null;
    }

    /** Sends the SYN of a new connection and gives back the flags of the app's answer, or -1. */
    public int connect(InetAddress server, int port) throws IOException {
        return handshake(server, port, nextPort++, 1000L) == null ? -1 : SYN | ACK;
    }

    /**
     * Opens a TCP connection, sends an HTTP GET and reads the answer until its body is complete or
     * the app closes, then closes the connection. Gives back the whole answer as text.
     */
    public String httpGet(InetAddress server, int port, String host, String path) throws IOException {
        int sourcePort = nextPort++;
        long seq = 1000L;
        long[] synAck = handshake(server, port, sourcePort, seq);
        if (synAck == null) {
            return null;
        }
        seq++;
        long ack = synAck[0] + 1;
        send(server, port, sourcePort, seq, ack, ACK, null);
        byte[] request = ("GET " + path + " HTTP/1.1\r\nHost: " + host + "\r\nUser-Agent: Mozilla/5.0 (host)\r\n"
                + "Accept: */*\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
        send(server, port, sourcePort, seq, ack, ACK, request);
        seq += request.length;
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        boolean closed = false;
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (!closed && !complete(answer) && System.currentTimeMillis() < end) {
            long[] segment = readTcp(sourcePort);
            if (segment == null) {
                break;
            }
            int length = (int) segment[3];
            if (segment[0] == ack && length > 0) {
                answer.write(segment[4] == 0 ? new byte[0] : java.util.Arrays.copyOfRange(lastPacket.array(),
                        (int) segment[4], (int) segment[4] + length));
                ack += length;
            }
            if ((segment[2] & FIN) != 0) {
                ack++;
                closed = true;
            }
            send(server, port, sourcePort, seq, ack, ACK, null);
        }
        send(server, port, sourcePort, seq, ack, FIN | ACK, null);
        return answer.toString(StandardCharsets.ISO_8859_1.name());
    }

    private long[] handshake(InetAddress server, int port, int sourcePort, long seq) throws IOException {
        TcpSynPacket syn = new TcpSynPacket(device, sourcePort, server, port);
        syn.setWindow(65535);
        syn.fillChecksum(seq, 0, SYN);
        tun.write(syn.getBuffer());
        long[] segment = readTcp(sourcePort);
        return segment != null && (segment[2] & (SYN | ACK)) == (SYN | ACK) ? segment : null;
    }

    private void send(InetAddress server, int port, int sourcePort, long seq, long ack, int flags, byte[] data)
            throws IOException {
        TcpPacket packet = new TcpPacket(device, sourcePort, server, port);
        packet.setWindow(65535);
        if (data == null) {
            packet.fillChecksum(seq, ack, flags);
            tun.write(packet.getBuffer());
        } else {
            packet.fillChecksumWithPayload(seq, ack, ByteBuffer.wrap(data));
            tun.write(packet.getBuffer(), ByteBuffer.wrap(data));
        }
    }

    private ByteBuffer lastPacket;

    /** The next TCP segment to the port: {seq, ack, flags, data length, data offset}, or null. */
    private long[] readTcp(int sourcePort) throws IOException {
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (System.currentTimeMillis() < end) {
            ByteBuffer in = tun.read(TIMEOUT_MILLIS);
            if (in == null) {
                return null;
            }
            IpPacketParser ip = new IpPacketParser(in);
            int l4 = ip.getHeaderLength();
            if (ip.getProtocol() == 6 && (in.getShort(l4 + 2) & 0xffff) == sourcePort) {
                lastPacket = in;
                System.out.println("DBG tcp in flags=" + (in.get(l4 + 13) & 0x3f) + " len=" + in.limit() + " " + com.google.common.io.BaseEncoding.base16().encode(in.array(), 0, Math.min(in.limit(), 100))); // DEBUG-ONLY
                int dataOffset = l4 + ((in.get(l4 + 12) & 0xf0) >> 2);
                return new long[] {in.getInt(l4 + 4) & 0xffffffffL, in.getInt(l4 + 8) & 0xffffffffL,
                        in.get(l4 + 13) & 0x3f, in.limit() - dataOffset, dataOffset};
            }
        }
        return null;
    }

    /** True once the answer's headers are in and as many body bytes as Content-Length says. */
    private static boolean complete(ByteArrayOutputStream answer) {
        String text = answer.toString();
        int headersEnd = text.indexOf("\r\n\r\n");
        if (headersEnd < 0) {
            return false;
        }
        java.util.regex.Matcher length = java.util.regex.Pattern.compile("(?im)^content-length:\\s*(\\d+)")
                .matcher(text.substring(0, headersEnd));
        int bodyLength = length.find() ? Integer.parseInt(length.group(1)) : 0;
        return answer.size() >= headersEnd + 4 + bodyLength;
    }
}
