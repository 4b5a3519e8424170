package com.velledex.host;

import com.sun.net.httpserver.HttpServer;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Section;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The servers the host runs for the tunnel's traffic: a DNS responder on 127.0.0.1 UDP port 15353
 * that answers every A query with 127.0.0.1, and an HTTP origin on 127.0.0.1:18090 whose answers
 * may be cached for an hour, except on NO_STORE_PATH. Both run until the JVM ends.
 */
public final class HostServers {

    public static final int DNS_PORT = 15353;
    public static final int ORIGIN_PORT = 18090;
    public static final String ORIGIN_PATH = "/cacheable.txt";
    /** Requests that reached the origin. */
    public static final AtomicInteger originRequests = new AtomicInteger();
    /** The origin answers every path; this one with Cache-Control: no-store. */
    public static final String NO_STORE_PATH = "/no-store.txt";
    /** Requests that reached the origin, by path. */
    public static final Map<String, AtomicInteger> requestsByPath = new ConcurrentHashMap<>();

    private static boolean started;

    private HostServers() {
    }

    /**
     * Later calls return at once. The flag is set before binding, so a later call does not retry a
     * failed bind.
     */
    public static synchronized void start() throws IOException {
        if (started) {
            return;
        }
        started = true;
        final DatagramSocket dns =
                new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), DNS_PORT));
        Thread responder = new Thread(() -> {
            // 512 bytes is the classic size limit of a DNS message over UDP. The buffer is reused
            // for every query.
            byte[] buffer = new byte[512];
            while (true) {
                try {
                    DatagramPacket query = new DatagramPacket(buffer, buffer.length);
                    dns.receive(query);
                    // Only the received length is parsed, because the reused buffer may still hold
                    // bytes of an earlier, longer query.
                    Message message = new Message(Arrays.copyOf(query.getData(), query.getLength()));
                    message.getHeader().setFlag(Flags.QR);
                    message.addRecord(new ARecord(message.getQuestion().getName(), DClass.IN, 60,
                            InetAddress.getLoopbackAddress()), Section.ANSWER);
                    byte[] answer = message.toWire();
                    dns.send(new DatagramPacket(answer, answer.length, query.getSocketAddress()));
                } catch (IOException e) {
                    return;
                }
            }
        }, "host-dns");
        // Daemon, so the blocking receive does not keep the JVM alive.
        responder.setDaemon(true);
        responder.start();

        HttpServer origin = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), ORIGIN_PORT), 0);
        // 39 ASCII bytes × 50 = 1950 bytes per full answer.
        final byte[] body = ("Cacheable text from the host's origin.\n".repeat(50)).getBytes(StandardCharsets.US_ASCII);
        origin.createContext("/", exchange -> {
            // Counted before answering, so 304 revalidations count as requests too.
            originRequests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            requestsByPath.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            exchange.getResponseHeaders().set("Cache-Control",
                    NO_STORE_PATH.equals(path) ? "no-store" : "public, max-age=3600");
            exchange.getResponseHeaders().set("Last-Modified", "Mon, 07 Dec 2026 10:00:00 GMT");
            exchange.getResponseHeaders().set("ETag", "\"host-origin-1\"");
            // Any conditional header gets a 304, whatever its value. The -1 below means no body.
            if (exchange.getRequestHeaders().containsKey("If-None-Match")
                    || exchange.getRequestHeaders().containsKey("If-Modified-Since")) {
                exchange.sendResponseHeaders(304, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        origin.start();
    }
}
