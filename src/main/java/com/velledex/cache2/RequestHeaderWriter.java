/*
 * Saves the headers of a request rebuilt from a URL into the cache handle's request-header file.
 * Any previous file is deleted first, and the lookup key's header file name is appended after the
 * headers.
 */
package com.velledex.cache2;

import com.velledex.common.cache2.CacheDataFile;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.http.HttpHeaders.HeaderName;
import com.velledex.http.HttpRequest;

import org.slf4j.Logger;

public class RequestHeaderWriter {

    private static final Logger logger = LoggerFactory2
            .INSTANCE.getLogger(RequestHeaderWriter.class.getName());

    private RequestHeaderWriter() {
    }

    public static void writeRequestHeaders(String requestUrl,
                                           CacheManager.CacheRequestHandle cacheRequestHandle) {
        final CacheDataFile requestHeadersFile = cacheRequestHandle.requestHeaderStore;
        if (requestHeadersFile != null) {
            try {
                // An existing file is deleted first so the new write starts from an empty file.
                if (requestHeadersFile.file.exists()) {
                    requestHeadersFile.deleteUnmapped();
                }

                // A fresh request built from the URL alone, so none of the live request's headers
                // are carried over.
                final HttpRequest request = new HttpRequest(requestUrl,
                        (byte) 0);

                // remove fields related to cached responses including IMS
                // and If-None-Match
                request.getHeaders().remove(HeaderName.IF_MODIFIED_SINCE);
                // Conditional headers are removed so that the stored request never carries
                // If-Modified-Since or If-None-Match.
                request.getHeaders().remove(HeaderName.IF_NONE_MATCH);

                // write to file
                requestHeadersFile.write(request.toString().getBytes(), false);

                // write the request headers file name of the lookup key
                requestHeadersFile.write(CacheDataFile
                        .getRequestHeadersFileName(cacheRequestHandle.lookupKey).getBytes(),
                        false);
            } catch (Exception ex) {
                // Any failure is logged and swallowed, leaving the file possibly missing or partly
                // written.
                logger.warn("Unable to write request headers", ex);
            }
        }
    }
}
