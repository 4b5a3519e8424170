package com.velledex.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velledex.http.HttpHeaders;
import com.velledex.http.HttpRequest;
import com.velledex.http.HttpResponse;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/**
 * The network helpers the engine's own requests use: connecting to the first reachable address,
 * HTTP over that socket, and CIDR normalisation. Everything stays on loopback.
 */
public class NetClientTest {

    @Test
    public void connectSkipsRefusedAddressAndExchangesHttp() throws Exception {
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        final AtomicReference<String> requestLine = new AtomicReference<>();
        Thread serverThread = new Thread(() -> {
            try (Socket client = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
                requestLine.set(in.readLine());
                String line;
                while ((line = in.readLine()) != null && !line.isEmpty()) {
                    // headers
                }
                OutputStream out = client.getOutputStream();
                out.write("HTTP/1.1 201 Created\r\nContent-Length: 5\r\nX-Test: yes\r\n\r\nhello".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            } catch (Exception ignored) {
                // the assertions below fail instead
            }
        });
        serverThread.start();
        int port = server.getLocalPort();

        // 127.0.0.2 is loopback too but nothing listens there, so the connector must move on.
        SocketConnector.SocketResolver resolver = new SocketConnector.SocketResolver() {
            @Override
            public InetAddress[] resolveAll(String address) throws UnknownHostException {
                return new InetAddress[] {InetAddress.getByName("127.0.0.2"), InetAddress.getByName("127.0.0.1")};
            }

            @Override
            public InetSocketAddress createAddress(Socket socket, String remote, int p) {
                return new InetSocketAddress(remote, p);
            }
        };
        Socket socket = SocketConnector.connect("local.test", port, false, 2000, 2000, resolver);
        assertEquals("127.0.0.1", socket.getInetAddress().getHostAddress());

        HttpRequest request = new HttpRequest("GET", "http://local.test:" + port + "/status?x=1");
        request.getHeaders().add(HttpHeaders.HeaderName.HOST, "local.test");
        HttpResponse response = HttpHelper.sendRequestOverSocket(request, socket);
        serverThread.join(2000);
        server.close();

        assertEquals("GET http://local.test:" + port + "/status?x=1 HTTP/1.1", requestLine.get());
        assertEquals(201, response.statusLine.statusCode);
        assertEquals("yes", response.getHeaders().getFirst("X-Test"));
        assertEquals("hello", new String(response.getBody(), StandardCharsets.ISO_8859_1));
        assertTrue(socket.isClosed());
    }

    @Test
    public void connectFailsWhenNoAddressAnswers() throws Exception {
        ServerSocket unused = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int port = unused.getLocalPort();
        unused.close();
        SocketConnector.SocketResolver resolver = new SocketConnector.SocketResolver() {
            @Override
            public InetSocketAddress createAddress(Socket socket, String remote, int p) {
                return new InetSocketAddress(remote, p);
            }
        };
        try {
            SocketConnector.connect("127.0.0.1", port, false, 1000, 1000, resolver);
            fail("connected to a closed port");
        } catch (java.io.IOException expected) {
            // the last connect error is passed on
        }
    }

    @Test
    public void normalizeCidrKeepsTheNetworkPart() throws Exception {
        assertEquals("192.168.1.0", NetUtils.normalizeCidr("192.168.1.77/24"));
        assertEquals("10.0.0.0", NetUtils.normalizeCidr("10.1.2.3/8"));
        assertEquals("2001:db8:0:0:0:0:0:0", NetUtils.normalizeCidr("2001:db8:1:2::5/32"));
        try {
            NetUtils.normalizeCidr("2001:db8::1/20");
            fail("IPv6 prefixes must be whole groups");
        } catch (UnknownHostException expected) {
            // only multiples of 16
        }
    }
}
