package com.velledex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The proxy probe: the local proxy answers the "MARCO" request with a "POLO" validate header. */
public class ProxyProbeUtilsTest {

    @Test
    public void poloHeaderAfterTheStatusLineIsFound() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Thread answer = new Thread(() -> {
                try (Socket s = server.accept()) {
                    InputStream in = s.getInputStream();
                    int last = 0;
                    // Reads the request up to its blank line.
                    for (int b; (b = in.read()) != -1; ) {
                        last = (last << 8 | b) & 0xFFFFFFFF;
                        if (last == 0x0D0A0D0A) {
                            break;
                        }
                    }
                    OutputStream out = s.getOutputStream();
                    out.write(("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nX-mobo-proxy: POLO\r\n"
                            + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                } catch (Exception ignored) {
                }
            });
            answer.start();
            HttpURLConnection conn = ProxyProbeUtils.openProbeConnection(
                    new URL("http://127.0.0.1:" + server.getLocalPort() + "/"), 5000, 5000);
            assertEquals(200, conn.getResponseCode());
            assertTrue(ProxyProbeUtils.hasPoloHeader(conn));
            conn.disconnect();
            answer.join(5000);
        }
    }
}
