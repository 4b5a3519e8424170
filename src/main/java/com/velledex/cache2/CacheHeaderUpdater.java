/*
 * Refreshes a cached header file against a newly received response. writeHeaderDiff reads and
 * parses the stored headers from headerFile. diffHeaders then compares a fixed list of headers
 * with the new response. When any differ, the merged headers are kept in updatedHeaders and
 * written, after the cached status line, into a data file built for bodyFile's location, and that
 * file's length is returned. updatedHeaders stays null until a call finds a difference.
 */
package com.velledex.cache2;

import com.velledex.common.cache2.CacheDataFile;
import com.velledex.common.cache2.FileTextReader;
import com.velledex.http.HttpHeaders;
import com.velledex.http.HttpHeaders.HeaderName;
import com.velledex.http.HttpResponse;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;

public final class CacheHeaderUpdater {

    public HttpResponse updatedHeaders;

    private final File bodyFile;
    private final File headerFile;

    public CacheHeaderUpdater(File headerFile, File bodyFile) {
        this.headerFile = headerFile;
        this.bodyFile = bodyFile;
    }

    // Headers of interest when re-generating cache headers
    private static HeaderName[] compareHeaderKeys = {
            HeaderName.DATE,
            HeaderName.ETAG,
            HeaderName.EXPIRES,
            HeaderName.CACHE_CONTROL,
            HeaderName.VARY,
            HeaderName.CONTENT_LOCATION,
            HeaderName.MOBO_REQUEST_URL,
            HeaderName.MOBO_REQUEST_METHOD};

    // Returns headers to be updated, or null if nothing changed
    private static HttpHeaders diffHeaders(final HttpResponse newResponse, final HttpResponse cache)
            throws ParseException {

        // The copy is made lazily, by re-parsing the cached headers' text, so an unchanged
        // response allocates nothing and returns null.
        HttpHeaders updatedHeaders = null;
        for (final HeaderName header : compareHeaderKeys) {
            final String newVal = newResponse.getHeaders().getFirst(header);
            final String oldVal = cache.getHeaders().getFirst(header);

            // A header counts as changed only when the new response carries it and the cache lacks
            // it or holds another value. For example, a new ETag b over a cached a is set, while a
            // header missing from the new response leaves the cached one in place.
            if (newVal != null && !(oldVal != null && newVal.equals(oldVal))) {
                if (updatedHeaders == null) {
                    updatedHeaders = new HttpHeaders(cache.getHeaders().toString());
                }
                updatedHeaders.set(header, newVal);
            }
        }
        return updatedHeaders;
    }

    public final long writeHeaderDiff(final HttpResponse newResponse)
            throws IOException, FileNotFoundException, ParseException {

        final FileTextReader reader = new FileTextReader(headerFile);
        final HttpResponse cache = new HttpResponse(reader.toString(), FileTextReader.defaultCharset());
        final HttpHeaders updatedHeaders = diffHeaders(newResponse, cache);
        if (updatedHeaders == null) {
            return 0L;
        }

        this.updatedHeaders = new HttpResponse(cache.statusLine.statusCode, cache.statusLine.reasonPhrase,
                updatedHeaders.toString(), null);
        final CacheDataFile bodyDataFile = new CacheDataFile(bodyFile.getParent(), bodyFile, false);
        bodyDataFile.write(cache.statusLine.toString().getBytes(), true);
        bodyDataFile.write(updatedHeaders.toString().getBytes(), true);

        return bodyDataFile.file.length();
    }
}
