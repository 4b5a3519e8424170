package com.velledex.cacheengine.manager;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.database.schema.DomainStatisticTable;
import com.velledex.common.domain.ResourceRecord;
import com.velledex.q.error.WrappedException;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Sink for per-request resource usage. Records are written through the record methods and read
 * back grouped by domain through drainRequests.
 */
public interface UsageRecorder {
    LifecycleCallbacks getReporter() throws WrappedException;

    void setReporter(LifecycleCallbacks reporter);

    void stopReporter();

    void recordRequest(String path, String clientName, String referrer, String domain, String clientVersion,
            long openedAtMillis, long closedAtMillis, long bytesDomain, long bytesSession, boolean updateSession,
            boolean isTLS, String userAgent, boolean cached, ConnectionType connectionType, String contentType,
            int priority, String network, int optimizationLevel, boolean isCompressed, long compressedBytesDomain,
            Long compressedBytesSession, Long elapsedMillis, long downloadedBytes, long downloadTime,
            long downloadSpeed, long averageSpeed, boolean isIncogniteActive, boolean isPrivacyLeakDetected,
            int bondingLevel, long times, int wifiUsagePercentage, int signalStrength, long networkAccessPointId,
            ConnectionType activeNetwork, boolean isDoubleTapWinner, int connectionIndex,
            DomainStatisticTable.BondingMode bondingMode, int tcpRtt, boolean isKeepAlive, boolean isPushServiced);

    void recordRequest(String path, String clientName, String domain, long openedAtMillis, long bytesDomain,
            String userAgent, ConnectionType connectionType, String contentType, ConnectionType activeNetwork,
            long networkAccessPointId, int connectionIndex, boolean isDoubleTapWinner,
            DomainStatisticTable.BondingMode bondingMode);

    /**
     * Hands the recorded requests over and starts a new batch.
     */
    Map<String, List<ResourceRecord>> drainRequests();

    /**
     * True once per dormant period, for the first request after the radio went dormant.
     */
    boolean takeDormantFlag(ConnectionType requestConnectionType);

    void openConnection(String clientName, String clientVersion, String httpsReferrer, String domain,
            String userAgent, boolean isTLS, String contentType, boolean compressed, ConnectionType connectionType,
            String network, int optimizationLevel, String serverRegionHost, int serverRegionPort,
            long networkAccessPointId, int signalStrength);

    void closeConnection();

    /**
     * The time the radio went dormant; null when it is active again.
     */
    void setDormantTime(Date dormantTime);
}
