package com.velledex.cacheengine.manager;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.data.wifi.bonding.WifiBonding;
import com.velledex.common.domain.ResourceRecord;
import com.velledex.q.error.WrappedException;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Sink for per-request resource usage. Records are written through the record methods and read
 * back grouped by key through getRecords.
 */
public interface UsageRecorder {

    LifecycleCallbacks getLifecycleCallbacks() throws WrappedException;

    void setLifecycleCallbacks(LifecycleCallbacks lifecycleCallbacks);

    /**
     * The three record methods are called with all of their arguments positional, so argument
     * order must match exactly. Adjacent values of the same type, such as startTime and endTime or
     * requestBytes and responseBytes, are not caught by the compiler if swapped.
     */
    void recordResourceRecord(String url, String packageName, String host, long startTime, long endTime, String contentType, ConnectionType connectionType, String networkName, ConnectionType previousConnectionType, long bytes, int statusCode, boolean cached, WifiBonding.BondingMode bondingMode);

    /**
     * The originalSize and compressedSize arguments are boxed Longs, so either may be null.
     */
    void recordResourceDetails(String url, String packageName, String host, String method, String contentType, long requestBytes, long responseBytes, long startTime, long endTime, boolean cached, boolean compressed, String networkName, boolean roaming, ConnectionType connectionType, String serverAddress, int statusCode, String errorMessage, int retryCount, boolean secure, long duration, Long originalSize, Long compressedSize, long wifiBytes, long cellularBytes, long uploadBytes, long downloadBytes, boolean proxied, boolean blocked, int optimizationLevel, long latency, int signalStrength, int networkType, long timestamp, ConnectionType previousConnectionType, boolean bonded, int bondingPercent, WifiBonding.BondingMode bondingMode, int dnsTime, boolean foreground, boolean vpn);

    void recordResourceSummary(String url, String packageName, String host, String method, String contentType, boolean cached, String networkName, boolean roaming, ConnectionType connectionType, String serverAddress, int statusCode, String errorMessage, int retryCount, long timestamp, int networkType);

    void setTimestamp(Date date);

    boolean isConnectionTypeSupported(ConnectionType connType);

    /**
     * flush and close are separate calls; after close, no flush is made here.
     */
    void flush();

    void close();

    Map<String, List<ResourceRecord>> getRecords();

}
