package com.velledex.cacheengine.manager;

import com.velledex.common.config.BlockedTrafficDetectionConfig;
import com.velledex.http.HttpResponse;

import java.net.SocketAddress;

/**
 * Told of each proxied request's app, responses and errors, so blocked traffic can be noticed.
 * Implemented by blocktraffic.BlockedTrafficDetector; PassThroughHandler and ProxyBuffer2 call it.
 */
public interface TrafficListener {
    void onConfigChanged(BlockedTrafficDetectionConfig config);
    /**
     * Called for each proxied request with the app's uid, package name and display name, and the
     * requested domain.
     */
    void onEvent(int uid, String packageName, String appName, String domain);
    void onEnabledChanged(boolean strictMode);
    boolean isActive();
    void onTrafficInfo(HttpResponse response);
    /**
     * Errors reaching a remote address come here; other failures go to onError or onWarning.
     */
    void onConnectionError(SocketAddress address, Exception ex);
    void onError(Exception ex);
    void onWarning(Exception ex);
}
