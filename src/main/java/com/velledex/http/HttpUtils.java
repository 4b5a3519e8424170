/*
 * Static helpers for the HTTP layer: turning a status code into its reason phrase, reading one raw
 * line from a stream, summarising how long a response body is, opening an HttpURLConnection that
 * uses SslSocketFactory when secure, and recognising POST requests. Each method works only on its
 * arguments, so they can be called in any order.
 */
package com.velledex.http;

import org.apache.commons.lang3.StringUtils;
import com.velledex.core.J2ObjcEnvironment;
import com.velledex.network.http.status.StatusCode;
import com.velledex.net.SslSocketFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;

public final class HttpUtils {

    /**
     * The US-ASCII charset.
     */
    public static final Charset ASCII_CHARSET = Charset.forName("US-ASCII");

    /**
     * Returns the human-readable description of the Status-Code (e.g., 200 = "OK").
     * If status is not known, returns null
     */
    public static final String statusText(int sc) {
        if (sc < 0) {
            throw new IllegalArgumentException("Status code may not be negative. sc=" + sc);
        }

        // Negative codes are rejected above. Any other code goes to StatusCode.INSTANCE, and an
        // IllegalArgumentException from that lookup becomes a null result instead of an error.
        try {
            return StatusCode.INSTANCE.reasonPhrase(sc);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Reads bytes up to and including the next newline; returns null if the stream ended before any byte.
     */
    public static byte[] readLine(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        boolean eof = true;
        for (;;) {
            // Reads one byte at a time, so no byte past the newline is taken from the stream. If
            // the stream ends before a newline, the bytes read so far come back without one. Null
            // is returned only when the stream ends with nothing read.
            int c = in.read();
            if (c < 0) {
                eof = false;
                break;
            }

            bos.write(c);
            if (c == '\n') {
                break;
            }
        }
        return (!eof && bos.size() == 0) ? null : bos.toByteArray();
    }

    public static String describeBodyLength(HttpResponse response) {
        HttpHeaders headers = response.getHeaders();

        // Checked in this order: Content-Length as given, else Transfer-Encoding in angle brackets
        // (chunked gives "<chunked>"), else "<0>" for 1xx, 204 and 304, else "<unknown>". An empty
        // header value counts as absent.
        String contentLength = headers.getFirst(HttpHeaders.HeaderName.CONTENT_LENGTH);
        if (!StringUtils.isEmpty(contentLength)) {
            return contentLength;
        }

        String transferEncoding = headers.getFirst(HttpHeaders.HeaderName.TRANSFER_ENCODING);
        if (!StringUtils.isEmpty(transferEncoding)) {
            return '<' + transferEncoding + '>';
        }

        // Responses with these status codes carry no body.
        int sc = response.statusLine.statusCode;
        if ((sc >= 100 && sc < 200) || sc == 204 || sc == 304) {
            return "<0>";
        }
        return "<unknown>";
    }

    public static HttpURLConnection openConnection(URL url, boolean secure) throws NoSuchAlgorithmException,
            KeyManagementException, IOException {
        // Under J2ObjC, or when secure is false, the connection is returned as opened with no
        // extra setup. Otherwise url must open an HttpsURLConnection, such as an https URL, or the
        // cast throws ClassCastException.
        if (secure && !J2ObjcEnvironment.isJ2objc()) {
            SslSocketFactory factory = new SslSocketFactory();
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setSSLSocketFactory(factory);
            connection.setRequestProperty("charset", "utf-8");
            return connection;
        } else {
            return (HttpURLConnection) url.openConnection();
        }
    }

    public static boolean isPostRequest(HttpRequest request) {
        // Null-safe at both levels; the method is compared ignoring case, so "post" also matches.
        return request != null && request.requestLine != null
                && "POST".equalsIgnoreCase(request.requestLine.method);
    }

}
