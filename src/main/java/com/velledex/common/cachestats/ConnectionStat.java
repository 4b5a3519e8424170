/*
 * Mutable holder of byte, cache and request counters for one connection, plus identity fields and
 * one domain_statistic row with its lastPost values. Every field is public and non-final, so
 * callers read and write them directly; the add methods accumulate into a subset of the counters,
 * and every other field is only assigned. The class has no methods that derive one field from
 * another. It is the only non-final class in its package here, so it can be subclassed.
 */
package com.velledex.common.cachestats;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.core.logging.LoggerFactory2;

import org.slf4j.Logger;

public class ConnectionStat {

  private static final Logger LOGGER = LoggerFactory2.INSTANCE.getLogger(ConnectionStat.class.getName());

  /**
   * Counters in this block that have an add method accumulate through +=; bytesFromCacheA,
   * bytesFromCacheB, bytesToCache, bytesRemoved, bytesKept, bytesIgnored, bytesRevalidated and
   * bytesEvicted are only assigned.
   */
  public long bytesCached;
  public long bytesFromNetwork;
  public long bytesFromCacheA;
  public long bytesFromCacheB;
  public long bytesToCache;
  public long bytesRemoved;
  public long bytesKept;
  public long bytesServed;
  public long bytesSaved;
  public long bytesIgnored;
  public long bytesReused;
  public long bytesMatched;
  public long bytesSent;
  public long bytesReceived;
  public long bytesMissed;
  public long bytesStale;
  public long bytesRevalidated;
  public long bytesFresh;
  public long bytesEvicted;

  /**
   * None of bytesBlocked, bytesRouted, bytesRelayed, bytesStored or bytesSkipped has an add
   * method.
   */
  public long bytesBlocked;
  public long bytesRouted;
  public long bytesRelayed;
  public long bytesStored;
  public long bytesSkipped;
  /**
   * cacheSize, cacheFree and cacheUsed are plain values with no add methods and no check that used
   * plus free equals size.
   */
  public long cacheSize;
  public long cacheFree;
  public long cacheUsed;
  public long startTime;
  /**
   * The explicit 0 matches the default every other numeric field gets.
   */
  public long totalCount = 0;
  public long bytesProtected;
  public long bytesOverflow;
  public long bytesBoosted;
  public long bytesUnboosted;
  public long bytesPosted;
  public long bytesQueued;
  public long bytesPending;

  /**
   * Only bytesAborted, bytesRetried, bytesDropped, bytesDeferred, bytesCompressed,
   * bytesDecompressed, bytesEncrypted and bytesDecrypted in this block have add methods.
   */
  public long bytesRetained;
  public long bytesReleased;
  public long bytesPrefetched;
  public long bytesCarried;
  public long bytesWasted;
  public long bytesAborted;
  public long bytesRetried;
  public long bytesDropped;
  public long bytesDeferred;
  public long bytesCompressed;
  public long bytesDecompressed;
  public long bytesEncrypted;
  public long bytesDecrypted;

  /**
   * bytesSecured and bytesUnsecured have add methods; bytesGranted and bytesStreamed do not.
   */
  public long bytesSecured;
  public long bytesUnsecured;
  public long bytesGranted;
  public long bytesStreamed;

  /**
   * The cache operation counts have no add methods and must be assigned directly.
   */
  public long cacheLookups;
  public long cacheHits;
  public long cacheMisses;
  public long cacheWrites;
  public long cacheEvictions;
  public long cacheStaleHits;
  public long cacheRefreshes;
  public long bytesExpired;

  public long bytesAllowed;


  /**
   * requestCount is an int and wraps past Integer.MAX_VALUE; requestBytes is a long.
   */
  public int requestCount;
  public long requestBytes;

  /**
   * responseCount and responseBytes have no add methods, unlike their request counterparts.
   */
  public int responseCount;
  public long responseBytes;

  /**
   * errorCount, retryCount and the success, failure and timeout counts are only assigned;
   * connectionCount has addConnectionCount.
   */
  public int errorCount;

  public int retryCount;

  public int connectionCount;
  public int successCount;
  public int failureCount;
  public int timeoutCount;


  /**
   * Each add method adds its argument to the current value with no bound, so a negative argument
   * lowers the counter.
   */
  public final void addRequestCount(int count) {
    this.requestCount += count;
  }

  public final void addRequestBytes(long bytes) {
    this.requestBytes += bytes;
  }

  public final void addBytesServed(long bytes) {
    this.bytesServed += bytes;
  }

  public final void addBytesSaved(long bytes) {
    this.bytesSaved += bytes;
  }

  public final void addBytesCached(long bytes) {
    this.bytesCached += bytes;
  }

  public final void addBytesFromNetwork(long bytes) {
    this.bytesFromNetwork += bytes;
  }

  public final void addBytesAborted(long bytes) {
    this.bytesAborted += bytes;
  }

  public final void addBytesRetried(long bytes) {
    this.bytesRetried += bytes;
  }

  public final void addBytesDropped(long bytes) {
    this.bytesDropped += bytes;
  }

  public final void addBytesDeferred(long bytes) {
    this.bytesDeferred += bytes;
  }

  public final void addBytesReused(long bytes) {
    this.bytesReused += bytes;
  }

  public final void addBytesCompressed(long bytes) {
    this.bytesCompressed += bytes;
  }

  public final void addBytesDecompressed(long bytes) {
    this.bytesDecompressed += bytes;
  }

  public final void addBytesEncrypted(long bytes) {
    this.bytesEncrypted += bytes;
  }

  public final void addBytesDecrypted(long bytes) {
    this.bytesDecrypted += bytes;
  }

  public final void addBytesProtected(long bytes) {
    this.bytesProtected += bytes;
  }

  public final void addBytesSecured(long bytes) {
    // Adds to the field exactly as the methods that write this. do.
    bytesSecured += bytes;
  }

  public final void addBytesUnsecured(long bytes) {
    bytesUnsecured += bytes;
  }


  public final void addBytesBoosted(long bytes) {
    this.bytesBoosted += bytes;
  }

  public final void addBytesUnboosted(long bytes) {
    this.bytesUnboosted += bytes;
  }

  public final void addBytesPosted(long bytes) {
    this.bytesPosted += bytes;
  }

  public final void addBytesPending(long bytes) {
    this.bytesPending += bytes;
  }

  public final void addBytesQueued(long bytes) {
    this.bytesQueued += bytes;
  }

  public final void addBytesSent(long bytes) {
    this.bytesSent += bytes;
  }

  public final void addBytesReceived(long bytes) {
    this.bytesReceived += bytes;
  }

  public final void addBytesMatched(long bytes) {
    this.bytesMatched += bytes;
  }

  public final void addBytesMissed(long bytes) {
    this.bytesMissed += bytes;
  }

  public final void addConnectionCount(int count) {
    this.connectionCount += count;
  }

  public final void addBytesStale(long bytes) {
    this.bytesStale += bytes;
  }

  public final void addBytesFresh(long bytes) {
    this.bytesFresh += bytes;
  }

  public final void addBytesExpired(long bytes) {
    this.bytesExpired += bytes;
  }

  /**
   * connectionType, lastConnectionType and activeNetwork are three independent fields.
   */
  public ConnectionType connectionType;

  /**
   * Identity strings default to null until assigned.
   */
  public String bssid;
  public String ssid;
  public String lookupKey;
  public String description;

  public String name;
  public String friendlyName;

  public int status;
  public boolean isProtected;
  public boolean isBoosted;
  public int boostedState;

  public ConnectionType lastConnectionType;

  /**
   * These session fields are separate from ssid and lookupKey above and are not kept in step with
   * them.
   */
  public String sessionSsid;
  public String sessionCacheKey;
  public String sessionLookupKey;

  /**
   * One row of the domain_statistic table (see NetworkStatsMapper and DomainStatisticDao2): the
   * totals, and the lastPost* values as last posted to the console.
   */
  public ConnectionType activeNetwork;
  public int attemptPostToMmcDate;
  public int bondMode;
  public long bytesInCachable;
  /**
   * bytesInEncrypted and the other in and out columns of this row have no add methods, unlike
   * bytesEncrypted and bytesDecrypted above.
   */
  public long bytesInEncrypted;
  public long bytesInFromCache;
  public long bytesInFromNetworkChunkedProcessed;
  public long bytesInNonEncrypted;
  public long bytesInTotal;
  public long bytesOutCachable;
  public long bytesOutEncrypted;
  public long bytesOutFromCache;
  public long bytesOutNonEncrypted;
  public long bytesOutTotal;
  public long compressedContentLengthFromNetwork;
  public long compressedRequestsLargerThanOriginal;
  public long compressedRequestsTotal;
  public String connectionSubType;
  public long connections;
  public long createDate;
  public String domain;
  public boolean domainCached;
  public int doubletapWinners;
  public long doubletappedConnections;
  public long dtSwitches;
  public long durationMillis;
  public long durationMillisFromCache;
  public long forwardedRequestsTotal;
  public long id;
  /**
   * The lastPost fields sit beside the totals of matching names; nothing in this class computes
   * between them.
   */
  public long lastPostBytesInCachable;
  public long lastPostBytesInEncrypted;
  public long lastPostBytesInFromCache;
  public long lastPostBytesInFromNetworkChunkedProcessed;
  public long lastPostBytesInNonEncrypted;
  public long lastPostBytesInTotal;
  public long lastPostBytesOutCachable;
  public long lastPostBytesOutEncrypted;
  public long lastPostBytesOutFromCache;
  public long lastPostBytesOutNonEncrypted;
  public long lastPostBytesOutTotal;
  public long lastPostCompressedContentLengthFromNetwork;
  public long lastPostCompressedRequestsLargerThanOriginal;
  public long lastPostCompressedRequestsTotal;
  public long lastPostConnections;
  public int lastPostDoubletapWinners;
  public long lastPostDoubletappedConnections;
  public long lastPostDtSwitches;
  public long lastPostDurationMillis;
  public long lastPostDurationMillisFromCache;
  public long lastPostForwardedRequestsTotal;
  public long lastPostLbThresholdDiff;
  public long lastPostOpenConnectionsCount;
  public long lastPostOpenConnectionsDuration;
  public long lastPostOriginalContentLengthFromNetwork;
  public long lastPostRequestsCachable;
  public long lastPostRequestsServedFromCache;
  public int lastPostRequestsThrottled;
  public long lastPostRequestsTotal;
  public long lastPostResponsesChunkedProcessed;
  public long lastPostVideoSavings;
  public long lbThresholdDiff;
  /** The _id of the network_access_point row the traffic went through (column network_access_point_id). */
  public long accessPointRowId;
  public long openConnectionsCount;
  public long openConnectionsDuration;
  public String operatingMode;
  public int optimizationLevel;
  public long originalContentLengthFromNetwork;
  public long postToMmcDate;
  public int protectionLevel;
  public long requestsCachable;
  public long requestsServedFromCache;
  public int requestsThrottled;
  public long requestsTotal;
  public long responsesChunkedProcessed;
  public String serverRegionHost;
  public int serverRegionPort;
  public int signalLevel;
  public String statSource;
  public String statSourceName;
  public boolean tunnelled;
  public long updateDate;
  public long videoSavings;
  public int videoThrottleRate;

  /*
   * The access point's identity, copied from its network_access_point row when the statistic is
   * posted to the console; not stored with the statistic.
   */
  public String apType;
  /**
   * networkAccessPointId is a String identity, distinct from the long accessPointRowId above.
   */
  public String networkAccessPointId;
  public String networkId;
}
