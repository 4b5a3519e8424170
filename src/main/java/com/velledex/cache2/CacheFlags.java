package com.velledex.cache2;

/**
 * Different cache-related flags.
 */
public final class CacheFlags {

    /**
     * Indicates if the URL should be re-validated with the server on next use
     */
    public final boolean mustRevalidate;
    /**
     * Incidates if the resource shouldn't be stored in cache
     */
    public final boolean noStore;
    /**
     * Content shouldn't be transformed for proxies
     */
    public final boolean noTransform;
    /**
     * Response is intended for a single user
     */
    public final boolean isPrivate;
    /**
     * Cached copy should be returned if it exists, don't fetch new content
     */
    final boolean onlyIfCached;

    /**
     * Bit 1 is must-revalidate, 2 no-store, 4 no-transform, 8 private, 16 only-if-cached; for
     * example 9 sets mustRevalidate and isPrivate.
     */
    public CacheFlags(int flags) {
        mustRevalidate = (flags & 1) == 1;
        noStore = (flags & 2) == 2;
        noTransform = (flags & 4) == 4;
        isPrivate = (flags & 8) == 8;
        onlyIfCached = (flags & 16) == 16;
    }

}
