/*
 * Holds per-device traffic and timing totals in public mutable fields, next to descriptive strings
 * such as carrier, model and locale. Callers grow each counter by a delta through the add methods.
 * Two values are derived from the counters: pendingBytes from grossBytes minus ackedBytes, and
 * totalBytes from uploaded, pending and sent bytes. Instances are ordered by sortKey alone, so
 * sorting a collection of them ranks entries by that accumulated key.
 */
package com.velledex.core;

import com.velledex.agent.messaging.model.ConnectionType;

import java.io.Serializable;

/**
 * Uses the raw Comparable type, so compareTo takes Object and casts it. Passing anything but a
 * TrafficStats2 throws ClassCastException, and passing null throws NullPointerException.
 */
public final class TrafficStats2 implements Serializable, Comparable {
    public int eventCount;
    private long lastUpdate = 0;
    public String carrierName;
    public String subscriberId;
    public String osName;
    public String modelName;
    public String localeName;
    public String appVersion;
    public int screenDensity;
    public int sdkLevel;
    public String deviceId;
    public Object tag;
    public long uploadedBytes = 0;
    public long downloadedBytes = 0;
    public long wifiBytes = 0;
    public long mobileBytes = 0;
    /**
     * The only field compareTo reads; it changes through direct assignment or through addSortKey.
     */
    public long sortKey = 0;
    public long roamingBytes = 0;
    private long lastSeen = 0;
    public long idleTime = 0;
    public long backgroundTime = 0;
    public long sentBytes;
    public long queuedBytes = 0;
    public long droppedBytes = 0;
    public long sslBytes = 0;
    public long httpBytes = 0;
    public long dnsTime = 0;
    public long tcpTime = 0;
    public long udpBytes = 0;
    public long ioTime = 0;
    private long pingCount = 0;
    private long errorCount = 0;
    public long cellBytes = 0;
    public long cellTime = 0;
    public long wifiTime = 0;
    public long vpnBytes = 0;
    public long vpnTime = 0;
    public long cacheHits = 0;
    public long cacheMisses = 0;
    public boolean active = false;
    public long jitterTime = 0;
    public long latencyTime = 0;
    public long rttTime = 0;
    public long stallTime = 0;
    public int retryCount = 0;
    public long peakBytes = 0;
    public long averageBytes = 0;
    public long grossBytes = 0;
    public long compressedBytes = 0;
    public long repeatBytes = 0;
    public long ackedBytes = 0;
    public long gzipBytes = 0;
    public long rawBytes = 0;
    public long foregroundTime = 0;
    long sessionStart;
    /**
     * Clamps at zero, so acknowledgments beyond the gross count never yield a negative backlog:
     * gross 500 and acked 200 give 300, while acked 600 gives 0.
     */
    public final long pendingBytes() { long pending = grossBytes - ackedBytes; if (pending > 0) { return pending; } return 0; }
    /**
     * Adds the clamped pending count, not downloadedBytes, to uploaded and sent bytes: uploaded
     * 100, pending 300 and sent 50 give 450. Long addition wraps silently on overflow.
     */
    public final long totalBytes() { return (uploadedBytes + pendingBytes()) + sentBytes; }
    ConnectionType connectionType;
    /**
     * Returns -1, 1 or 0 from sortKey only, so two instances with equal keys compare as equal
     * whatever their other counters hold; keys 5 and 9 give -1.
     */
    @Override public final int compareTo(Object other) {TrafficStats2 that = (TrafficStats2)other;if (this.sortKey != that.sortKey) {if (this.sortKey < that.sortKey) return -1;if (this.sortKey > that.sortKey) return 1;}return 0;}
    /**
     * Each add method applies a plain += to one field with no bounds check, so a negative delta
     * lowers the total and a sum past Long.MAX_VALUE wraps to a negative value.
     */
    public final void addSentBytes(long n) {sentBytes += n;}
    public final void addMobileBytes(long n) {mobileBytes += n;}
    public final void addEvents(int n) {eventCount += n;}
    public final void addUploadedBytes(long n) {uploadedBytes += n;}
    public final void addForegroundTime(long n) {foregroundTime += n;}
    public final void addBackgroundTime(long n) {backgroundTime += n;}
    public final void addDownloadedBytes(long n) {downloadedBytes += n;}
    public final void addRoamingBytes(long n) {roamingBytes += n;}
    public final void addSortKey(long n) {sortKey += n;}
    public final void addIdleTime(long n) {idleTime += n;}
    public final void addLastSeen(long n) {lastSeen += n;}
    public final void addWifiBytes(long n) {wifiBytes += n;}
    public final void addCellBytes(long n) {cellBytes += n;}
    public final void addCellTime(long n) {cellTime += n;}
    public final void addWifiTime(long n) {wifiTime += n;}
    public final void addSslBytes(long n) {sslBytes += n;}
    public final void addHttpBytes(long n) {httpBytes += n;}
    public final void addDnsTime(long n) {dnsTime += n;}
    public final void addTcpTime(long n) {tcpTime += n;}
    public final void addUdpBytes(long n) {udpBytes += n;}
    public final void addVpnBytes(long n) {vpnBytes += n;}
    public final void addVpnTime(long n) {vpnTime += n;}
    public final void addCacheHits(long n) {cacheHits += n;}
    public final void addCacheMisses(long n) {cacheMisses += n;}
    public final void addIoTime(long n) {ioTime += n;}
    public final void addPingCount(long n) {pingCount += n;}
    public final void addErrorCount(long n) {errorCount += n;}
    public final void addJitterTime(long n) {jitterTime += n;}
    public final void addLatencyTime(long n) {latencyTime += n;}
    public final void addRttTime(long n) {rttTime += n;}
    public final void addStallTime(long n) {stallTime += n;}
    /**
     * Raises grossBytes, and with it pendingBytes and totalBytes until acknowledgments catch up.
     */
    public final void addGrossBytes(long n) {grossBytes += n;}
    /**
     * Accumulates into ackedBytes, so each delta lowers pendingBytes, down to its floor of zero.
     */
    public final void addNetBytes(long n) {ackedBytes += n;}
    long smsCount = 0;
    long callTime = 0;
    long gpsTime = 0;
    long sensorTime = 0;
    public final void addSmsCount(long n) {smsCount += n;}
    public final void addCallTime(long n) {callTime += n;}
    /**
     * Accumulates into gzipBytes, the same field that any direct assignment would set.
     */
    public final void addNetTime(long n) {gzipBytes += n;}
    /**
     * lastUpdate is private and is changed only here, by adding the delta to its prior value
     * rather than replacing it.
     */
    public final void addUpdateTime(long n) {lastUpdate += n;}
    public final void addRawBytes(long n) {rawBytes += n;}
    public long totalRequests = 0;
    long redirectCount = 0;
    long timeoutCount = 0;
    public final void addTimeouts(long n) {timeoutCount += n;}
    public final void addRedirects(long n) {redirectCount += n;}
    long latencySum = 0;
    long jitterSum = 0;
    public final void addLatencySum(long n) {latencySum += n;}
    public final void addJitterSum(long n) {jitterSum += n;}
}
