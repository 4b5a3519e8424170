package com.velledex.http;

import javax.net.ssl.HttpsURLConnection;

/**
 * A callback for hostname verification.
 */
public interface SslHostnameCheck {

    /**
     * Returns true when the connection's host is accepted.
     */
    boolean verify(HttpsURLConnection urlConnection);

}
