/*
 * Declares a pluggable blocking HTTP fetch that returns the response for a URL and request within
 * the given timeouts, reporting timeouts as FetchTimeoutException, a subclass of FetchException.
 */
package com.velledex.proxyserver;

import com.velledex.q.error.WrappedException;
import com.velledex.http.HttpRequest;
import com.velledex.http.HttpResponse;

import java.net.URL;

/**
 * Defines functional role in performing a blocking IO HTTP fetch.
 */
public interface HttpFetcher {
    class FetchException extends Exception {
        public FetchException(String message) {
            super(message);
        }
    }

    /**
     * Callers catching both must catch this one first, since a FetchException handler would also
     * take it.
     */
    final class FetchTimeoutException extends FetchException {
        public FetchTimeoutException(String message) {
            super(message);
        }
    }

    HttpResponse fetch(URL url, HttpRequest request, int connectTimeout, int requestTimeout) throws FetchException, WrappedException;
}
