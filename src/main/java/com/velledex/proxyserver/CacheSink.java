package com.velledex.proxyserver;

/**
 * Interface to receive cache events.
 *
 */
public interface CacheSink {
    
    /**
     * Checks if the cache source already contains an entry for the given url
     *
     * @param url Url to check
     * @return True if the cache already contains an entry for the given url
     */
    boolean contains(String url);

    /**
     * Stores the given url in the cache
     *
     * @param documentHandle Handle of the cached document
     * @param url            Url of the document stored
     * @param isWarmRequest  True for a warming request
     */
    void store(long documentHandle, String url, boolean isWarmRequest);
}
