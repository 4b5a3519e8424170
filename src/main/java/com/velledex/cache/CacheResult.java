package com.velledex.cache;

import com.velledex.f.request.OpenCacheRequest;
import com.velledex.http.HttpHeaders;
import com.velledex.http.HttpResponse;

/**
 * Represents the outcome of handling a request against the cache
 */
public final class CacheResult {
    /** True if fully handled */
    public boolean handled = false;

    /** True if the response must be refreshed from the origin server */
    public boolean needsRefresh = false;

    /** True if the response may be stored */
    public boolean storable = false;

    /** Request handle */
    public long requestHandle = 0;

    /** Length of the cached response body */
    public long contentLength = 0;

    /** Validators pair */
    public TextPair validators = null;

    /** Disk file path of the cache entry */
    public String cacheFilePath = null;

    /** Indicates if the upstream server is believed up */
    public boolean upstreamUp = false;

    /**
     * Fields without a modifier are visible only inside this package.
     */
    Integer pageCount;

    boolean cacheable = true;
    boolean cachePending = false;
    boolean revalidated = false;
    boolean served = false;
    public boolean fromBrowserCache = false;
    public boolean forwarded = false;
    public int accountUid;
    public boolean ignoreNoStore = false;
    public boolean validateResponses = true;
    public boolean alwaysCommitOnClose = false;
    public boolean coAuthoring = false;
    public boolean servedCanned = false;
    public long elapsed = 0;
    public String requestUrl = null;
    boolean closed = false;

    CachedHeaders cachedHeaders = null;

    public CacheResult() {
    }

    /**
     * Construct a result from an open request.
     *
     * @param request Open request metadata
     * @param upstreamUp Whether the upstream server is believed up
     */
    public CacheResult(OpenCacheRequest request, boolean upstreamUp) {
        // The no-argument constructor keeps requestHandle at 0 and upstreamUp false.
        super();
        this.requestHandle = request.handle;
        this.upstreamUp = upstreamUp;
        this.requestUrl = request.url;
    }

    public static final class CachedHeaders {
        private final String statusCode;
        private final String statusLine;
        private final Integer contentLength;
        private final String contentEncoding;
        private final String contentDisposition;
        private final String acceptRanges;
        private final String contentType;
        private final String lastModified;
        private final String xContentTypeOptions;

        public CachedHeaders(HttpResponse parsedHeaders) {
            statusCode = Integer.toString(parsedHeaders.statusLine.statusCode);
            statusLine = parsedHeaders.getHead();
            final HttpHeaders headers = parsedHeaders.getHeaders();
            // A non-numeric Content-Length makes Integer.valueOf throw NumberFormatException here,
            // unlike in hasResponseBody.
            contentLength = headers.getFirst(HttpHeaders.HeaderName.CONTENT_LENGTH) == null ? null
                    : Integer.valueOf(headers
                            .getFirst(HttpHeaders.HeaderName.CONTENT_LENGTH));
            contentEncoding = headers.getFirst(HttpHeaders.HeaderName.CONTENT_ENCODING);
            contentDisposition = headers.getFirst(HttpHeaders.HeaderName.CONTENT_DISPOSITION);
            acceptRanges = headers.getFirst(HttpHeaders.HeaderName.ACCEPT_RANGES);
            contentType = headers.getFirst(HttpHeaders.HeaderName.CONTENT_TYPE);
            lastModified = headers.getFirst(HttpHeaders.HeaderName.LAST_MODIFIED);
            xContentTypeOptions = headers.getFirst(HttpHeaders.HeaderName.X_CONTENT_TYPE_OPTIONS);
        }
    }
}
