package com.velledex.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/**
 * The engine's own HTTP calls (management console, checks) through the URL-connection transport,
 * against a server on loopback.
 */
public class HttpCallTest {

    /** Serves one connection with the given raw response and keeps what the client sent. */
    private static Thread serveOnce(final ServerSocket server, final String response, final AtomicReference<String> received) {
        // Only one connection is accepted. A second call on the same server would find no one
        // serving it.
        Thread thread = new Thread(() -> {
            try (Socket client = server.accept()) {
                InputStream in = client.getInputStream();
                ByteArrayOutputStream seen = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                // The 2 s read timeout keeps a client that never completes its body from hanging
                // the thread. What arrived so far is still recorded.
                client.setSoTimeout(2000);
                try {
                    int n;
                    while ((n = in.read(chunk)) > 0) {
                        seen.write(chunk, 0, n);
                        // ISO-8859-1 maps each byte to one char, so text lengths equal byte counts
                        // for the Content-Length check.
                        String text = seen.toString("ISO-8859-1");
                        int end = text.indexOf("\r\n\r\n");
                        if (end >= 0) {
                            // Without a Content-Length header, the request ends at the blank line.
                            int length = 0;
                            for (String line : text.substring(0, end).split("\r\n")) {
                                if (line.toLowerCase().startsWith("content-length:")) {
                                    // 15 is the length of "content-length:".
                                    length = Integer.parseInt(line.substring(15).trim());
                                }
                            }
                            // The request is complete once the headers, the 4 CRLFCRLF bytes and
                            // the body are all in. For example, end 40 with length 7 needs 51
                            // chars.
                            if (text.length() >= end + 4 + length) {
                                break;
                            }
                        }
                    }
                } catch (java.net.SocketTimeoutException ignored) {
                    // what arrived is kept
                }
                // Set before the response is written, so the test sees it once the client has its
                // answer and join returns.
                received.set(seen.toString("ISO-8859-1"));
                OutputStream out = client.getOutputStream();
                out.write(response.getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            } catch (Exception ignored) {
                // the assertions fail instead
            }
        });
        thread.start();
        return thread;
    }

    @Test
    public void postSendsBodyAndReadsResponse() throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        AtomicReference<String> received = new AtomicReference<>();
        Thread thread = serveOnce(server, "HTTP/1.1 200 OK\r\nContent-Length: 11\r\nConnection: close\r\n\r\n{\"ok\":true}", received);

        HttpCall call = new HttpCall("POST", "http://127.0.0.1:" + server.getLocalPort() + "/client/msg?id=3",
                "Content-Type: application/json\r\n", "{\"a\":1}".getBytes(StandardCharsets.US_ASCII));
        HttpResponse response = call.execute(2000);
        // join is bounded at 2 s, so a stuck server thread cannot hang the test.
        thread.join(2000);
        server.close();

        String request = received.get();
        // The request line carries only the path and query, not the absolute URL.
        assertEquals("POST /client/msg?id=3 HTTP/1.1", request.substring(0, request.indexOf("\r\n")));
        assertEquals("{\"a\":1}", request.substring(request.indexOf("\r\n\r\n") + 4));
        assertEquals(200, response.statusLine.statusCode);
        assertEquals("{\"ok\":true}", new String(response.getBody(), StandardCharsets.US_ASCII));
    }

    @Test
    public void errorStatusKeepsItsBody() throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Thread thread = serveOnce(server, "HTTP/1.1 503 Service Unavailable\r\nContent-Length: 4\r\nConnection: close\r\n\r\nbusy",
                new AtomicReference<>());
        HttpResponse response = new HttpCall("GET", "http://127.0.0.1:" + server.getLocalPort() + "/", null, null).execute(2000);
        thread.join(2000);
        server.close();
        assertEquals(503, response.statusLine.statusCode);
        assertEquals("busy", new String(response.getBody(), StandardCharsets.US_ASCII));
    }

    @Test
    public void unreachableServerEndsAsTimeout() throws Exception {
        // Bound and closed at once, so nothing listens on the port and every connect is refused.
        ServerSocket unused = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int port = unused.getLocalPort();
        unused.close();
        try {
            new HttpCall("GET", "http://127.0.0.1:" + port + "/", null, null).execute(1000);
            fail("no server answered");
        } catch (TimeoutException expected) {
            // every attempt failed
        }
    }
}
