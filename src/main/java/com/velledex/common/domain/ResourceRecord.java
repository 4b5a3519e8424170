package com.velledex.common.domain;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.database.schema.DomainStatisticTable;

import java.util.Date;

/**
 * One request as the proxy recorded it (DataUsageStatistics): its domain, path and client, the
 * bytes moved over which network, timing and the bonding state. Records are buffered per domain
 * and aggregated into the domain statistics.
 */
public class ResourceRecord {
    /**
     * Everything given to the constructor is final; only tcpRtt, isKeepAlive, isPushServiced,
     * startDate, endDate and the server region fields can change after the record is made.
     */
    public final String domain;
    public final String path;
    public final String clientName;
    public final String refererDomain;
    public final String clientVersion;
    public final long openedAtMillis;
    public final long closedAtMillis;
    public final long bytesDomain;
    public final long bytesSession;
    public final boolean updateSession;
    public final boolean isTLS;
    public final String userAgent;
    public final boolean cached;
    public final ConnectionType connectionType;
    public final String contentType;
    public final int priority;
    public final String network;
    public final int optimizationLevel;
    public final boolean isCompressed;
    public final long compressedBytesDomain;
    public final long compressedBytesSession;
    public final long elapsedMillis;
    public final long downloadedBytes;
    public final long downloadTime;
    public final long downloadSpeed;
    public final long averageSpeed;
    public final boolean isIncogniteActive;
    public final boolean isPrivacyLeakDetected;
    public final int bondingLevel;
    public final long times;
    public final int wifiUsagePercentage;
    public final int signalStrength;
    public final long networkAccessPointId;
    public final ConnectionType activeNetwork;
    public final boolean isDoubleTapWinner;
    public final int connectionIndex;
    public final DomainStatisticTable.BondingMode bondingMode;

    /** Round-trip time of the TCP connection in milliseconds. */
    public int tcpRtt;
    /**
     * Not constructor arguments: both stay false until a caller sets them.
     */
    public boolean isKeepAlive;
    public boolean isPushServiced;
    /** When the record was made. */
    public final long timestamp = System.currentTimeMillis();
    /** Start and end of a dormant connection (set by its constructor only; null otherwise). */
    public Date startDate;
    public Date endDate;
    /** The compression server region that served the connection, when one did. */
    public String serverRegionHost;
    public int serverRegionPort;

    /**
     * Parameters map one to one onto the final fields of the same name; nothing is checked.
     */
    public ResourceRecord(String domain,
                           String path,
                           String clientName,
                           String refererDomain,
                           String clientVersion,
                           long openedAtMillis,
                           long closedAtMillis,
                           long bytesDomain,
                           long bytesSession,
                           boolean updateSession,
                           boolean isTLS,
                           String userAgent,
                           boolean cached,
                           ConnectionType connectionType,
                           String contentType,
                           int priority,
                           String network,
                           int optimizationLevel,
                           boolean isCompressed,
                           long compressedBytesDomain,
                           long compressedBytesSession,
                           long elapsedMillis,
                           long downloadedBytes,
                           long downloadTime,
                           long downloadSpeed,
                           long averageSpeed,
                           boolean isIncogniteActive,
                           boolean isPrivacyLeakDetected,
                           int bondingLevel,
                           long times,
                           int wifiUsagePercentage,
                           int signalStrength,
                           long networkAccessPointId,
                           ConnectionType activeNetwork,
                           boolean isDoubleTapWinner,
                           int connectionIndex,
                           DomainStatisticTable.BondingMode bondingMode) {
        this.domain = domain;
        this.path = path;
        this.clientName = clientName;
        this.refererDomain = refererDomain;
        this.clientVersion = clientVersion;
        this.openedAtMillis = openedAtMillis;
        this.closedAtMillis = closedAtMillis;
        this.bytesDomain = bytesDomain;
        this.bytesSession = bytesSession;
        this.updateSession = updateSession;
        this.isTLS = isTLS;
        this.userAgent = userAgent;
        this.cached = cached;
        this.connectionType = connectionType;
        this.contentType = contentType;
        this.priority = priority;
        this.network = network;
        this.optimizationLevel = optimizationLevel;
        this.isCompressed = isCompressed;
        this.compressedBytesDomain = compressedBytesDomain;
        this.compressedBytesSession = compressedBytesSession;
        this.elapsedMillis = elapsedMillis;
        this.downloadedBytes = downloadedBytes;
        this.downloadTime = downloadTime;
        this.downloadSpeed = downloadSpeed;
        this.averageSpeed = averageSpeed;
        this.isIncogniteActive = isIncogniteActive;
        this.isPrivacyLeakDetected = isPrivacyLeakDetected;
        this.bondingLevel = bondingLevel;
        this.times = times;
        this.wifiUsagePercentage = wifiUsagePercentage;
        this.signalStrength = signalStrength;
        this.networkAccessPointId = networkAccessPointId;
        this.activeNetwork = activeNetwork;
        this.isDoubleTapWinner = isDoubleTapWinner;
        this.connectionIndex = connectionIndex;
        this.bondingMode = bondingMode;
    }

    /**
     * The record of a whole connection that carried no counted request (a dormant connection):
     * no path, bytes or bonding values; its times are in startDate and endDate.
     */
    public ResourceRecord(String domain, String clientName, String clientVersion, String referrer,
                          String userAgent, boolean secure, String contentType, boolean cached,
                          ConnectionType connectionType, String network, int optimizationLevel,
                          String serverRegionHost, int serverRegionPort, Date openedAt, Date closedAt,
                          long networkAccessPointId, ConnectionType activeNetwork, int signalStrength) {
        // A dormant record has an empty path (not null), zero for every byte, time and speed
        // count, false for every flag it is not given, connection index 0 and a null bondingMode,
        // so readers of bondingMode must allow null.
        this(domain, "", clientName, referrer, clientVersion, 0L, 0L, 0L, 0L, false, secure, userAgent, cached, connectionType, contentType, 0, network,
                optimizationLevel, false, 0L, 0L, 0L, 0L, 0L, 0L, 0L, false, false, 0, 0L, 0,
                signalStrength, networkAccessPointId, activeNetwork, false, 0, null);
        // With the other constructor the region host stays null and the port 0 unless a caller
        // sets them.
        this.serverRegionHost = serverRegionHost;
        this.serverRegionPort = serverRegionPort;
        // openedAt and closedAt go only to the Date fields; openedAtMillis and closedAtMillis stay
        // 0 here.
        this.startDate = openedAt;
        this.endDate = closedAt;
    }

    @Override
    public String toString() {
        // Domain and path are joined with no separator: domain "d" and path "/p" give "d/p"; a
        // dormant record shows the domain alone.
        return "ResourceRecord[" + domain + path + " bytes=" + bytesDomain + " cached=" + cached
                + " connectionType=" + connectionType + "]";
    }
}
