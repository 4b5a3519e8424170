/*
 * Copies a response's status, headers and body, and when a cache request handle is supplied it
 * adds the request URL, method and hash-code headers. The input response's own header object is
 * changed and then reused as this response's headers.
 */
package com.velledex.cache2;

import com.velledex.http.HttpHeaders;
import com.velledex.http.HttpHeaders.HeaderName;
import com.velledex.http.HttpResponse;

import java.text.ParseException;

/**
 * Adds request metadata headers to a response.
 */
public final class RequestMetadataResponse extends HttpResponse {
    public RequestMetadataResponse(String method, HttpResponse in,
                                   CacheManager.CacheRequestHandle cacheRequestHandle) throws ParseException {
        super(in.statusLine.statusCode, in.statusLine.reasonPhrase, null, null);

        // With no handle, the headers are copied without any metadata.
        if (cacheRequestHandle != null) {

            final HttpHeaders headers = in.getHeaders();

            // retain the original url and method
            if (headers.getFirst(HeaderName.MOBO_REQUEST_URL) == null) {
                // An existing URL header is kept. Only a missing one is filled from the handle.
                headers.set(HeaderName.MOBO_REQUEST_URL,
                        cacheRequestHandle.requestUrl);
            }

            if (headers.getFirst(HeaderName.MOBO_REQUEST_METHOD) == null) {
                // The method header likewise never overwrites an existing value.
                headers.set(HeaderName.MOBO_REQUEST_METHOD, method);
            }

            final String hashcode = cacheRequestHandle.hashCodeHeader;
            if (hashcode != null) {
                // Unlike the URL and method, the hash code overwrites any existing value whenever
                // the handle has one.
                in.getHeaders().set(HeaderName.MOBO_HASHCODE, hashcode);
            }

        }

        // The same header object from the input response is installed here, so the input also
        // carries the added headers.
        setHeaders(in.getHeaders());
        setBody(in.getBody());
    }
}
