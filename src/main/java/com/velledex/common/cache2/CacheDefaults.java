package com.velledex.common.cache2;

import com.velledex.common.logging.Brand;

/**
 * destination to hold the cache configuration constants
 */
public final class CacheDefaults {

    /**
     * known cache file names
     */
    public final static  String[] knownNames = { "bdy", "reqhdr", "hdr", "body", "requestheaders", "responseheaders", "responsemapfile" };


    /**
     * host and url pattern of the internal handler
     */
    public static final String internalHost = "internal-handler." + Brand.INSTANCE.slug + ".com";
    /**
     * Used as a regex prefix; the dots in the host are not escaped, so each one matches any
     * character.
     */
    public static final String internalUrlPattern = "https?://" + internalHost;
}
