package com.velledex.cache2;

import com.velledex.http.HttpHeaders.HeaderName;
import com.velledex.http.HttpRequest;

/**
 * Request-side flags of a cache handle (CacheManager.CacheRequestHandle.requestFlags): whether the
 * client's request is conditional, and whether the revalidation time of its response is recorded.
 */
public final class RequestFlags {
    private final boolean conditional;
    /**
     * Public and mutable; false until a caller sets it.
     */
    public boolean trackRevalidation = false;

    public RequestFlags(HttpRequest request) {
        // Headers are read once here, so later changes to the request leave the flag as it was.
        this.conditional = request.getHeaders().getFirst(HeaderName.IF_MODIFIED_SINCE) != null
                || request.getHeaders().getFirst(HeaderName.IF_NONE_MATCH) != null;
    }

    /** True when the request carries If-Modified-Since or If-None-Match. */
    public boolean isConditional() {
        return conditional;
    }
}
