package com.velledex.cacheengine.d;

/**
 * The cache-wide totals shown in the totals row of the statistics list: item and file counts,
 * bytes by protocol and source, request and hit counts, optimization and video savings.
 */
public class CacheTotals {
    /**
     * These are plain public counters with no checks. They are longs, so sums of bytes and
     * durations (durationMs in milliseconds) fit without overflowing.
     */
    public long totalItems;
    public long activeItems;
    public long fileCount;
    public long httpBytes;
    public long httpsBytes;
    public long totalBytes;
    public long cachedBytes;
    public long tcpTotal;
    public long tcpCached;
    public long udpTotal;
    public long udpCached;
    public long networkBytes;
    public long networkCached;
    public long requestCount;
    public long durationMs;
    public long hitCount;
    public long hitCached;
    public long originalBytes;
    public long optimizedBytes;
    public long throttledRequests;
    public long bytesSaved;
}
