package com.velledex.network.rules;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Safe-web API calls: the answer's body, chunked or not, comes back as UTF-8 text. */
public class AkamaiWebApiTest {

    @Test
    public void chunkedBodyWithAccentedLettersIsUnchunkedByBytes() throws Exception {
        // The accented e is two bytes in UTF-8, so the first chunk holds 9 bytes for 8 letters.
        byte[] body = ("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
                + "9\r\n{\"a\":\"\u00e9\"\r\n1\r\n}\r\n0\r\n\r\n").getBytes(StandardCharsets.UTF_8);
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Thread answer = new Thread(() -> {
                try (Socket s = server.accept()) {
                    InputStream in = s.getInputStream();
                    int last = 0;
                    for (int b; (b = in.read()) != -1; ) {
                        last = (last << 8 | b) & 0xFFFFFFFF;
                        if (last == 0x0D0A0D0A) {
                            break;
                        }
                    }
                    OutputStream out = s.getOutputStream();
                    out.write(body);
                    out.flush();
                } catch (Exception ignored) {
                }
            });
            answer.start();
            String text = AkamaiWebApi.sendRequest("http://127.0.0.1:" + server.getLocalPort() + "/state",
                    null, "GET", null, null, null, 5000);
            assertEquals("{\"a\":\"\u00e9\"}", text);
            answer.join(5000);
        }
    }
}
