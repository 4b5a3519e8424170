package com.velledex.common.cache2;

/**
 * A callback that receives a URL
 */
public interface UrlCallback {

    /**
     * Receives the URL
     *
     * @param url The URL
     */
    void onUrl(String url);
}
