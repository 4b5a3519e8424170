/*
 * Defines the HTTP client contract: a proxied send and a request send. RequestFlag gives each
 * option its own bit so that options travel as one int mask. UnexpectedCallback fills a required
 * Callback slot where none should fire.
 */
package com.velledex.http;

import com.velledex.core.Callback;

import java.io.IOException;
import java.text.ParseException;
import java.util.concurrent.TimeoutException;

public interface HttpClient {

    /**
     * Request options; each flag maps to one bit of the combined mask.
     */
    enum RequestFlag {
        FORCE_ORIGIN,
        IS_SECURE,

        REFRESH_SETTINGS,

        NO_AUTO_REDIRECT,

        HTTP_DECODING;

        final int mask;

        RequestFlag() {
            // Each constant's bit comes from its position, so FORCE_ORIGIN is 1, IS_SECURE 2 and
            // HTTP_DECODING 16; reordering or inserting constants changes every later mask.
            mask = 1 << ordinal();
        }

        /**
         * ORs the masks together: combine(IS_SECURE, NO_AUTO_REDIRECT) gives 2|8 = 10, no
         * arguments give 0, and repeated flags change nothing.
         */
        public static int combine(final RequestFlag... rflags) {
            int flags = 0;
            for (RequestFlag flag : rflags) {
                flags |= flag.mask;
            }
            return flags;
        }
    }

    /**
     * Implementation for when we expect no callback but must pass one to the API.
     */
    @SuppressWarnings("synthetic-access")
    static final class UnexpectedCallback implements Callback {
        @Override
        public final void callback(final Object obj) {
            // This fails only when assertions are enabled; otherwise the call silently does
            // nothing.
            assert false;
        }
    }

    public HttpResult sendProxied(final String name, final String username, final int port, final String password, final String clientFile) throws IOException;

    public HttpResponse sendRequest(HttpRequest aRequest, final long requestId,
            int requestFlags, final int connectionTimeoutMillis, SslHostnameCheck sslCheck)
                    throws IOException, TimeoutException, ParseException;


}
