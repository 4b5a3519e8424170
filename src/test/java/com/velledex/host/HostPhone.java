package com.velledex.host;

import com.velledex.cacheengine.vpn.BaseVpnCacheService;
import com.velledex.cacheengine.vpn.VpnCacheService;
import com.velledex.packet.IpPacketParser;
import com.velledex.packet.TcpPacket;
import com.velledex.packet.TcpSynPacket;
import com.velledex.packet.UdpPacket;

import org.robolectric.shadows.ShadowLooper;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the phone's network stack does with the tunnel, done by the host: it writes a device's
 * packets (built with the project's own packet classes) into the tun stand-in and reads the app's
 * answers out of it. The device has the tunnel's address, 10.8.0.1.
 */
public final class HostPhone {

    /**
     * TCP header flag bits: FIN 0x01, SYN 0x02, ACK 0x10.
     */
    private static final int SYN = 2;
    private static final int ACK = 16;
    private static final int FIN = 1;
    private static final int TIMEOUT_MILLIS = 10000;
    /**
     * Shorter than TIMEOUT_MILLIS so the three SYN attempts end within about 9 s.
     */
    private static final int SYN_TIMEOUT_MILLIS = 3000;

    private final HostTun tun;
    private final InetAddress device;
    /** The phone's source ports, one for each connection of every HostPhone, as the phone's stack gives them. */
    private static int nextPort = 40000;

    public HostPhone(HostTun tun) throws IOException {
        this.tun = tun;
        this.device = InetAddress.getByName(BaseVpnCacheService.VPN_ADDRESSv4);
    }

    /**
     * The done check of the tunnel job, as the README's start prints it: a DNS query and two GETs
     * of the origin's cacheable URL through the tunnel, then the origin's request count and the
     * bytes the engine recorded as served from its cache. The app's main thread runs meanwhile.
     */
    public static void printTraffic(VpnCacheService service) throws Exception {
        whileAppRuns(() -> {
            exchange();
            return null;
        });
        System.out.println("== origin requests: " + HostServers.originRequests.get());
        System.out.println("== engine: bytes served from cache " + HostVpn.bytesServedFromCache(service));
    }

    /** Runs the phone's part on its own thread, while the app's main thread runs as on the phone. */
    public static <T> T whileAppRuns(Callable<T> phone) throws Exception {
        // Slot 0 holds the phone's value, slot 1 its exception. An Error ends the thread with both
        // empty, so null is returned.
        final Object[] result = new Object[2];
        Thread traffic = new Thread(() -> {
            try {
                result[0] = phone.call();
            } catch (Exception e) {
                result[1] = e;
            }
        }, "host-phone");
        traffic.start();
        // The main looper is idled while the phone thread waits on tunnel reads, so main-thread
        // work they depend on still runs. The 50 ms sleep keeps the loop from spinning.
        while (traffic.isAlive()) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        if (result[1] != null) {
            throw (Exception) result[1];
        }
        @SuppressWarnings("unchecked")
        T value = (T) result[0];
        return value;
    }

    private static void exchange() throws IOException {
        HostTun tun = HostTun.current();
        if (tun == null || !tun.isOpen()) {
            System.out.println("== tunnel: none");
            return;
        }
        System.out.println("== tunnel: established " + HostTun.establishCount() + " time(s), addresses "
                + HostVpn.addresses + ", DNS servers " + HostVpn.dnsServers);
        HostPhone phone = new HostPhone(tun);
        InetAddress dnsServer = InetAddress.getByName(HostVpn.dnsServers.get(0));
        Message answer = phone.dnsQuery(dnsServer, HostServers.DNS_PORT, "origin.host.test");
        System.out.println("== DNS answer from " + dnsServer.getHostAddress() + ":" + HostServers.DNS_PORT + ": "
                + (answer == null ? "none" : Arrays.toString(answer.getSectionArray(Section.ANSWER))));
        // With no DNS answer the GETs go to loopback. The first answer record must be an A record,
        // or the cast fails.
        InetAddress origin = answer == null ? InetAddress.getLoopbackAddress()
                : ((ARecord) answer.getSectionArray(Section.ANSWER)[0]).getAddress();
        String host = origin.getHostAddress() + ":" + HostServers.ORIGIN_PORT;
        for (int i = 1; i <= 2; i++) {
            // to port 80, where the app's proxy takes HTTP; the Host header names the origin
            String http = phone.httpGet(origin, 80, host, HostServers.ORIGIN_PATH);
            // The body size is the text length minus headers and the blank line, e.g. 500 chars
            // with headers ending at 120 gives 376.
            int headersEnd = http == null ? -1 : http.indexOf("\r\n\r\n");
            System.out.println("== HTTP answer " + i + " to GET http://" + host + HostServers.ORIGIN_PATH + ": "
                    + (headersEnd < 0 ? "none" : http.substring(0, headersEnd).replace("\r\n", " | ")
                    + " | [body " + (http.length() - headersEnd - 4) + " bytes]"));
        }
    }

    /** Sends a DNS query for an A record over UDP and gives back the answer, or null. */
    public Message dnsQuery(InetAddress server, int port, String name) throws IOException {
        // Each query and connection takes the next shared port (40000, 40001, ...), so replies are
        // matched to it by destination port alone.
        int sourcePort = nextPort++;
        Message query = Message.newQuery(Record.newRecord(Name.fromString(name, Name.root), Type.A, DClass.IN));
        ByteBuffer payload = ByteBuffer.wrap(query.toWire());
        UdpPacket packet = new UdpPacket(device, server);
        packet.build(new InetSocketAddress(device, sourcePort), new InetSocketAddress(server, port), payload, false);
        tun.write(packet.getBuffer(), payload);
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (System.currentTimeMillis() < end) {
            // Each read may wait the full timeout, while `end` bounds the whole loop. Packets to
            // other ports are dropped.
            ByteBuffer in = tun.read(TIMEOUT_MILLIS);
            if (in == null) {
                break;
            }
            IpPacketParser ip = new IpPacketParser(in);
            int l4 = ip.getHeaderLength();
            // Protocol 17 is UDP, its destination port sits 2 bytes in, and the DNS message
            // follows the 8-byte header. The buffer's array must start at the packet's first byte.
            if (ip.getProtocol() == 17 && (in.getShort(l4 + 2) & 0xffff) == sourcePort) {
                return new Message(Arrays.copyOfRange(in.array(), l4 + 8, in.limit()));
            }
        }
        return null;
    }

    /**
     * Opens a TCP connection, sends an HTTP GET and reads the answer until its body is complete or
     * the app closes, then closes the connection. Gives back the whole answer as text.
     */
    public String httpGet(InetAddress server, int port, String host, String path) throws IOException {
        return httpGet(server, port, host, path, "");
    }

    /** The same GET with more header lines, each ending in CRLF. */
    public String httpGet(InetAddress server, int port, String host, String path, String headers)
            throws IOException {
        int sourcePort = nextPort++;
        // A fixed initial sequence number. The SYN takes one, so the request starts at 1001.
        long seq = 1000L;
        Segment synAck = handshake(server, port, sourcePort, seq);
        if (synAck == null) {
            return null;
        }
        seq++;
        // The app's SYN also takes one sequence number.
        long ack = synAck.seq + 1;
        send(server, port, sourcePort, seq, ack, ACK, null);
        byte[] request = ("GET " + path + " HTTP/1.1\r\nHost: " + host + "\r\nUser-Agent: Mozilla/5.0 (host)\r\n"
                + "Accept: */*\r\n" + headers + "\r\n").getBytes(StandardCharsets.US_ASCII);
        send(server, port, sourcePort, seq, ack, ACK, request);
        seq += request.length;
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        boolean closed = false;
        while (!closed && !complete(answer)) {
            Segment segment = readTcp(sourcePort);
            if (segment == null) {
                break;
            }
            // Only the segment at the expected sequence is kept. Any other is dropped and the same
            // ack is sent again, so the app resends.
            if (segment.seq == ack && segment.data.length > 0) {
                answer.write(segment.data);
                ack += segment.data.length;
            }
            if ((segment.flags & FIN) != 0) {
                // A FIN takes one sequence number.
                ack++;
                closed = true;
            }
            send(server, port, sourcePort, seq, ack, ACK, null);
        }
        // The FIN is sent without waiting for the app's ACK.
        send(server, port, sourcePort, seq, ack, FIN | ACK, null);
        // ISO-8859-1 maps each byte to one char, so the text length equals the byte count.
        return answer.toString(StandardCharsets.ISO_8859_1.name());
    }

    private Segment handshake(InetAddress server, int port, int sourcePort, long seq) throws IOException {
        // as a phone's TCP does, the SYN is sent again when no answer comes in time
        for (int attempt = 0; attempt < 3; attempt++) {
            TcpSynPacket syn = new TcpSynPacket(device, sourcePort, server, port);
            syn.setWindow(65535);
            syn.fillChecksum(seq, 0, SYN);
            tun.write(syn.getBuffer());
            Segment segment = readTcp(sourcePort, SYN_TIMEOUT_MILLIS);
            if (segment != null) {
                // An answer without SYN and ACK ends the handshake without another attempt.
                return (segment.flags & (SYN | ACK)) == (SYN | ACK) ? segment : null;
            }
        }
        return null;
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

    /** A TCP segment the app wrote to the device. */
    private static final class Segment {
        long seq;
        int flags;
        byte[] data;
    }

    /** The next TCP segment to the device's port, or null when none comes in time. */
    private Segment readTcp(int sourcePort) throws IOException {
        return readTcp(sourcePort, TIMEOUT_MILLIS);
    }

    private Segment readTcp(int sourcePort, int timeoutMillis) throws IOException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            ByteBuffer in = tun.read(timeoutMillis);
            if (in == null) {
                return null;
            }
            IpPacketParser ip = new IpPacketParser(in);
            int l4 = ip.getHeaderLength();
            if (ip.getProtocol() == 6 && (in.getShort(l4 + 2) & 0xffff) == sourcePort) {
                Segment segment = new Segment();
                // The sequence is read unsigned. The flags are the low six bits of byte 13. The
                // data offset is the high nibble of byte 12 in 32-bit words, so 0x50 >> 2 gives 20
                // bytes.
                segment.seq = in.getInt(l4 + 4) & 0xffffffffL;
                segment.flags = in.get(l4 + 13) & 0x3f;
                segment.data = Arrays.copyOfRange(in.array(), l4 + ((in.get(l4 + 12) & 0xf0) >> 2), in.limit());
                return segment;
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
        // Case-insensitive and multiline, so ^ matches at each header line.
        Matcher length = Pattern.compile("(?im)^content-length:\\s*(\\d+)")
                .matcher(text.substring(0, headersEnd));
        // Without Content-Length the answer is complete once its headers are in.
        int bodyLength = length.find() ? Integer.parseInt(length.group(1)) : 0;
        // For example, headers ending at 100 with Content-Length 50 need 154 bytes.
        return answer.size() >= headersEnd + 4 + bodyLength;
    }
}
