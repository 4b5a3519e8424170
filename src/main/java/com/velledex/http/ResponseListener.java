package com.velledex.http;

/**
 * <code>ResponseListener</code> allows observers to receive callbacks during processing of the response.
 *
 */
public interface ResponseListener {

    /**
     * Called once the response is available.
     */
    void onResponse(HttpResponse response);

    /**
     * bytesRemaining counts body bytes still to be read.
     */
    void onResponseProgress(HttpResponse response, int bytesRemaining);
}
