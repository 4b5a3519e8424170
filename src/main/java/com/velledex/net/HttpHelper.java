/*
 * Static helpers that build HttpResponse objects from three sources. The first is a local file
 * (loadFile, then fillFromFile). The second is an HttpURLConnection: openConnection or
 * openConnectionWithSocketCallback configures it, then execute sends headers and body and reads
 * status, headers and body. The third is a raw Socket (sendRequestOverSocket). Smaller helpers
 * read Content-Length as an int, judge cacheability from no-store, take the host from the Host
 * header, and test for HEAD. Missing or invalid input is reported as WrappedException. The logger
 * is the only shared state.
 */
package com.velledex.net;

import com.velledex.core.Callback;
import com.velledex.core.Diagnostics;
import com.velledex.q.error.WrappedException;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.http.HttpDate;
import com.velledex.http.HttpHeaders;
import com.velledex.http.HttpRequest;
import com.velledex.http.HttpResponse;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.text.ParseException;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.slf4j.Logger;

/**
 * <code>HttpHelper</code> is a helper class to load HTTP responses.
 */
public final class HttpHelper {

    private static final Logger logger = LoggerFactory2.INSTANCE.getLogger(HttpHelper.class.getSimpleName());

    private HttpHelper() {
        throw new AssertionError(); // non-instantiable
    }

    /**
     * Loads a local file into an HTTP 1.1 response.
     */
    public static HttpResponse loadFile(String origPath) throws WrappedException, IOException {
        HttpResponse response;
        // The header text is fixed, so a ParseException means the HttpResponse parser rejected a
        // constant. assert false stops there when assertions are on. Otherwise an
        // IllegalStateException is thrown, which also leaves response definitely assigned.
        try {
            // Start with a generic response.
            response = new HttpResponse("HTTP/1.1 200 OK\r\n" +
                    "Server: Acme\r\n" +
                    "Access-Control-Allow-Origin: *\r\n");
        } catch (ParseException e) {
            assert false;
            throw new IllegalStateException("Bad headers");
        }

        // A plain suffix test on the whole path: "app.js" and "site.css" match, but so does any
        // path ending in those letters without a dot. Every other path gets no Content-Type.
        if (origPath.endsWith("js")) {
            response.getHeaders().add(HttpHeaders.HeaderName.CONTENT_TYPE, "text/javascript");
        } else if (origPath.endsWith("css")) {
            response.getHeaders().add(HttpHeaders.HeaderName.CONTENT_TYPE, "text/css");
        }

        return fillFromFile(response, origPath);
    }

    /**
     * Adds Last-Modified from the file's timestamp and passes the buffered file stream to
     * response.readBody, then returns the same response. A missing file becomes a WrappedException
     * naming only the file, not the full path; other IOExceptions pass through. Both streams are
     * closed in finally whether or not reading succeeded.
     */
    private static HttpResponse fillFromFile(HttpResponse response, String path) throws WrappedException, IOException {
        File f = new File(path);

        FileInputStream fis = null;
        BufferedInputStream bis = null;
        try {
            fis = new FileInputStream(f);
            bis = new BufferedInputStream(fis);

            // Last-Modified comes from the file's timestamp.
            response.getHeaders().add(HttpHeaders.HeaderName.LAST_MODIFIED, HttpDate.format2(f.lastModified()));
            response.readBody(bis);
        } catch (FileNotFoundException e) {
            throw new WrappedException("File not found: " + f.getName());
        } finally {
            if (fis != null) {
                fis.close();
            }
            if (bis != null) {
                bis.close();
            }
        }
        return response;
    }

    public static int parseContentLength(HttpResponse response) throws WrappedException {
        // Throws WrappedException for a null response, a missing header, or a value that
        // Integer.valueOf rejects. "512" gives 512 and "-5" gives -5. " 512", "12a" and
        // "3000000000" (beyond int range) fail, and the raw value appears in the message.
        if (response == null) {
            throw new WrappedException("No response headers");
        }
        String contentLength = response.getHeaders().getFirst(HttpHeaders.HeaderName.CONTENT_LENGTH);
        if (contentLength == null) {
            throw new WrappedException("No content-length header");
        }
        try {
            return Integer.valueOf(contentLength);
        } catch (NumberFormatException err) {
            // Parse failed, return as error along with value we tried to parse
            throw new WrappedException("Invalid content-length value: " + contentLength + " error: "
                    + err.getMessage());
        }
    }

    /**
     * Same parsing and failures as parseContentLength, but on a header set given directly; headers
     * itself must not be null.
     */
    public static int parseContentLengthHeader(HttpHeaders headers) throws WrappedException {
        final String contentLength = headers.getFirst(HttpHeaders.HeaderName.CONTENT_LENGTH);
        if (contentLength == null) {
            throw new WrappedException("No content-length header");
        }
        try {
            return Integer.valueOf(contentLength);
        } catch (NumberFormatException err) {
            // Parse failed, return as error along with value we tried to parse
            throw new WrappedException("Invalid content-length value: " + contentLength + " error: "
                    + err.getMessage());
        }
    }

    /**
     * A null list counts as no match. Each value is lower-cased and searched as a substring, so
     * "private, NO-STORE" matches.
     */
    private static boolean containsNoStore(List<String> cacheControlHeaders) {
        if (null != cacheControlHeaders) {
            for (String header : cacheControlHeaders) {
                if (header.toLowerCase().contains("no-store")) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isNotCacheable(HttpResponse response) {
        assert response != null;

        // Checking for "no-store" in headers
        boolean isNotCacheable = containsNoStore(response.getHeaders().getValues(
                HttpHeaders.HeaderName.CACHE_CONTROL));
        if (!isNotCacheable) {
            isNotCacheable = containsNoStore(response.getHeaders().getValuesNamed("pragma"));
        }
        return isNotCacheable;
    }

    public static String resolveHost(String hostParam, HttpRequest request) {
        // hostParam is kept only when getHeaders() returns null; otherwise the Host header wins,
        // and an absent Host yields null. A port is cut at the first colon, so "example.com:8080"
        // becomes "example.com".
        String host = hostParam;
        if (request.getHeaders() != null) {
            host = request.getHeaders().getFirst(HttpHeaders.HeaderName.HOST);
            if (host != null && host.indexOf(':') != -1) {
                host = host.substring(0, host.indexOf(':'));
            }
        }
        return host;
    }

    public static HttpURLConnection openConnection(URL url, String method, int timeout) throws IOException {
        return openConnectionWithSocketCallback(url, method, timeout, null);
    }

    public static HttpURLConnection openConnectionWithSocketCallback(URL url, String method, int timeout, final Callback<Socket> socketCallback) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        // Only the exact string "POST" enables output, and that is what later makes execute write
        // the request body.
        if (method.equals("POST")) {
            connection.setDoOutput(true);
        }

        // The same timeout, in milliseconds, bounds both connecting and each read; zero means no
        // limit for HttpURLConnection.
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);

        if (socketCallback != null) {
            // A socket callback needs an https URL because the cast below requires an
            // HttpsURLConnection; Diagnostics.check is given that condition.
            Diagnostics.check(url.getProtocol().equals("https"));
            HttpsURLConnection urlConnection = (HttpsURLConnection) connection;
            SSLSocketFactory factory = new SocketCallbackSsl.CallbackSocketFactory(new Callback<Socket>() {
                @Override
                public void callback(Socket socket) {
                    socketCallback.callback(socket);
                }
            });
            urlConnection.setSSLSocketFactory(factory);
        }

        return connection;
    }

    /**
     * Sends the request over the connection and reads the response.
     */
    public static HttpResponse execute(final HttpURLConnection connection, HttpRequest request) throws IOException, ParseException {
        // Request properties must be set before the connection connects. getOutputStream and
        // getHeaderFields below both connect, and after that setRequestProperty throws
        // IllegalStateException. toMap yields one value per name.
        for (Map.Entry<String, String> header : request.getHeaders().toMap().entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }

        // True only when doOutput was enabled, as openConnectionWithSocketCallback does for POST.
        // The body is then written and flushed before any response is read.
        if (connection.getDoOutput()) {
            logger.debug("HttpHelper: makeRequest: sending POST body");
            OutputStream out = connection.getOutputStream();
            out.write(request.getBody());
            out.flush();
        }

        // Process the response
        final HttpResponse response = new HttpResponse(request);

        logger.debug("HttpHelper: makeRequest: retrieving headers");
        // Asking for the header fields sends the request if needed and waits for the response
        // headers. HttpURLConnection stores the status line, such as "HTTP/1.1 404 Not Found",
        // under a null key; for every other name, each of its values is added.
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if (header.getKey() == null) {
                // Enforces that only one null-keyed entry exists, so the status line is parsed
                // once.
                Diagnostics.check(response.statusLine == null); // Should have one header like this
                response.parseStatusLine(header.getValue().get(0));
            } else {
                for (String value : header.getValue()) {
                    logger.debug("HttpHelper: retrieved header {}", value);
                    response.getHeaders().add(header.getKey(), value);
                }
            }
        }
        // For 4xx and 5xx responses getErrorStream gives the error body, where getInputStream
        // would throw. For successful responses it returns null and the normal stream is used.
        InputStream is = connection.getErrorStream();

        if (is == null) {
            is = connection.getInputStream();
        }
        if (is == null) {
            throw new IOException("No response inputstream");
        }

        logger.debug("HttpHelper: makeRequest: reading body");
        response.readBody(new BufferedInputStream(is));

        logger.debug("HttpHelper: makeRequest: response\n{}", response);

        return response;
    }

    /**
     * Writes the head from getHead(true), encoded with the platform default charset, then any
     * non-empty body, and flushes. The HttpResponse is built from the socket's input stream before
     * finally runs, because the socket is closed on every path and a failing close is ignored.
     */
    public static HttpResponse sendRequestOverSocket(HttpRequest request, Socket socket) throws IOException, ParseException {
        try {
            BufferedOutputStream bos = new BufferedOutputStream(socket.getOutputStream());
            bos.write(request.getHead(true).getBytes());
            if (request.getBody() != null && request.getBody().length > 0) {
                bos.write(request.getBody());
            }
            bos.flush();
            return new HttpResponse(request, socket.getInputStream());
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                    // Intentionally ignored.
                }
            }
        }
    }

    /**
     * Null-safe at each level; the method must equal "HEAD" exactly, so "head" does not match.
     */
    public static boolean isHeadRequest(HttpRequest request) {
        return request != null
                && request.requestLine != null
                && request.requestLine.method != null
                && request.requestLine.method.equals("HEAD");
    }
}
