/*
 * Helpers for a marker-header exchange used to check whether a connection passes through the app's
 * proxy. openProbeConnection prepares a request that sends the validate header with the value
 * MARCO. hasPoloHeader reports whether the response carries that header with the value POLO,
 * compared ignoring case.
 */
package com.velledex.util;

import com.velledex.http.HttpHeaders.HeaderName;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class ProxyProbeUtils {
    public static boolean hasPoloHeader(HttpURLConnection conn) {
        boolean hasMoboHeader = false;
        // Header index 0 may be the status line with a null key on some implementations, so a
        // null key only ends the scan once the header value is null too.
        for (int i = 0; ; i++) {
            String headerKey = conn.getHeaderFieldKey(i);
            if (headerKey == null) {
                if (conn.getHeaderField(i) == null) {
                    break;
                }
                continue;
            }
            // Keys are compared ignoring case against lowerName, so the check does not depend on
            // how the server capitalises the header name.
            if (headerKey.equalsIgnoreCase(HeaderName.MOBO_PROXY_VALIDATE.lowerName)) {
                String headerValue = conn.getHeaderField(headerKey);
                // A value other than POLO does not end the loop; scanning goes on until the
                // headers run out and then false is returned.
                if (headerValue != null && headerValue.equalsIgnoreCase("POLO")) {
                    hasMoboHeader = true;
                    break;
                }
            }
        }
        return hasMoboHeader;
    }

    public static HttpURLConnection openProbeConnection(
            URL url,
            int primaryProbeTimeout,
            int connectionTimeout) throws IOException
    {
        // openConnection does not contact the server; the request is sent on the first call that
        // needs a response, after these properties are set.
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.addRequestProperty(HeaderName.HOST.name(), url.getHost());
        conn.addRequestProperty(
                HeaderName.MOBO_PROXY_VALIDATE.toString(),
                "MARCO");
        conn.addRequestProperty(HeaderName.CONNECTION.toString(), "close");
        // Both timeouts are in milliseconds, and zero means no timeout.
        conn.setReadTimeout(primaryProbeTimeout);
        conn.setConnectTimeout(connectionTimeout);
        return conn;
    }
}
