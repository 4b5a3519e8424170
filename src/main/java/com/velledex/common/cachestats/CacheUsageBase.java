/*
 * Holds the mutable counters and attributes of one cache usage record and implements
 * CacheUsageView over them. Protected fields are filled either by set methods, which overwrite, or
 * by add methods, which accumulate into the current value, so aggregating several rows into one
 * instance needs the add methods. getTotalBytes is the one derived value. equals and hashCode are
 * the only non-final methods, so subclasses such as CacheRecordComparator can redefine equality
 * while every accessor stays fixed.
 */
package com.velledex.common.cachestats;

import com.velledex.agent.messaging.model.ConnectionType;

public class CacheUsageBase implements CacheUsageView {

  /**
   * Starts at 0L; setRowId is the only method that changes it, and getRowId exposes it through
   * CacheUsageView.
   */
  protected long rowId = 0L;

  /**
   * ssid, lookupKey and timestamp are the identity used by equals and hashCode; changing any of
   * them while the object is a HashSet element or HashMap key leaves it in the wrong bucket.
   */
  protected String ssid;
  /**
   * connectionType, lastConnectionType and activeNetwork are three independent fields, each with
   * its own setter; none is derived from another.
   */
  protected ConnectionType connectionType;
  protected String lookupKey;
  /**
   * The int counters wrap past Integer.MAX_VALUE, because the add methods apply no bound.
   */
  protected int rowCount;
  protected int attemptCount;
  protected String domain;
  protected int statusCode;
  protected int hitCount;
  protected long baseBytes;

  /**
   * Of the byte counters, getTotalBytes reads only bytesDeduped, bytesSkipped and bytesServed,
   * plus baseBytes above; the rest are only read back through their getters.
   */
  protected long bytesDirect;
  protected long bytesIndirect;
  protected long bytesStreamed;
  protected long bytesDeduped;
  protected long bytesSkipped;
  protected long bytesCompressed;
  protected long bytesDecompressed;
  protected long bytesServed;
  protected long bytesQueued;
  protected long bytesTransferred;
  protected ConnectionType lastConnectionType;
  protected long timestamp;
  protected int missCount;
  protected int errorCount;
  protected long durationMillis;

  /**
   * Both have add and set methods here, but CacheUsageView declares only their getters.
   */
  protected long bytesUnprotected;
  protected long bytesRemaining;

  /*
   * The columns of the user_statistics and monthly_statistics rows.
   */
  protected long bytesTotal;
  protected long bytesFromCacheTotal;
  protected long cachedRequestTime;
  protected long nonCachedRequestTime;
  protected long originalContentLengthFromNetwork;
  protected long compressedContentLengthFromNetwork;
  protected long bytesInEncrypted;
  protected long bytesOutEncrypted;
  protected long bytesInNonEncrypted;
  protected long bytesOutNonEncrypted;
  protected int requestsThrottled;
  protected long videoSavings;
  protected int videoThrottleRate;
  protected int protectionLevel;
  protected long requestsTotal;
  protected long securedWifiSessionCount;
  protected long unsecuredWifiSessionCount;
  protected int optimizationLevel;
  protected String serverRegionHost;
  protected int serverRegionPort;
  protected long createDate;
  protected ConnectionType activeNetwork;
  /**
   * Accumulated through addDoubletapWinners and overwritten through setDoubletapWinners.
   */
  protected int doubletapWinners;


  public final void setConnectionType(ConnectionType connectionType) {
    this.connectionType = connectionType;
  }

  /**
   * Overwrites the count, whereas addAttemptCount adds to it.
   */
  public final void setAttemptCount(int attemptCount) {
    this.attemptCount = attemptCount;
  }

  /**
   * Adds to the current value: 2 plus 3 gives 5, and a negative argument subtracts.
   */
  public final void addAttemptCount(int attemptCount) {
    this.attemptCount += attemptCount;
  }

  @Override
  public final void addHitCount(int hitCount) {
    this.hitCount += hitCount;
  }

  @Override
  public final void addBytesServed(long bytesServed) {
    this.bytesServed += bytesServed;
  }

  @Override
  public final void addBaseBytes(long baseBytes) {
    this.baseBytes += baseBytes;
  }

  @Override
  public final void addBytesDirect(long bytesDirect) {
    this.bytesDirect += bytesDirect;
  }

  @Override
  public final void addBytesIndirect(long bytesIndirect) {
    this.bytesIndirect += bytesIndirect;
  }

  @Override
  public final void addBytesStreamed(long bytesStreamed) {
    this.bytesStreamed += bytesStreamed;
  }

  @Override
  public final void addBytesDeduped(long bytesDeduped) {
    this.bytesDeduped += bytesDeduped;
  }

  @Override
  public final void addBytesSkipped(long bytesSkipped) {
    this.bytesSkipped += bytesSkipped;
  }

  @Override
  public final void addBytesCompressed(long bytesCompressed) {
    this.bytesCompressed += bytesCompressed;
  }

  @Override
  public final void addBytesDecompressed(long bytesDecompressed) {
    this.bytesDecompressed += bytesDecompressed;
  }

  @Override
  public final void addBytesQueued(long bytesQueued) {
    this.bytesQueued += bytesQueued;
  }

  @Override
  public final void addBytesTransferred(long bytesTransferred) {
    this.bytesTransferred += bytesTransferred;
  }

  @Override
  public final void addDurationMillis(long durationMillis) {
    this.durationMillis += durationMillis;
  }

  @Override
  public final long getRowId() {
    return rowId;
  }

  public final void setRowId(long rowId) {
    this.rowId = rowId;
  }

  public final String getSsid() {
    return ssid;
  }

  public final void setSsid(String ssid) {
    this.ssid = ssid;
  }

  public final String getLookupKey() {
    return lookupKey;
  }

  public final void setLookupKey(String lookupKey) {
    this.lookupKey = lookupKey;
  }

  public final long getBaseBytes() {
    return baseBytes;
  }

  /**
   * Overwrites baseBytes, whereas addBaseBytes accumulates into it.
   */
  public final void setBaseBytes(long baseBytes) {
    this.baseBytes = baseBytes;
  }


  public final long getBytesDirect() {
    return bytesDirect;
  }

  public final void setBytesDirect(long bytesDirect) {
    this.bytesDirect = bytesDirect;
  }

  public final long getBytesIndirect() {
    return bytesIndirect;
  }

  public final void setBytesIndirect(long bytesIndirect) {
    this.bytesIndirect = bytesIndirect;
  }

  public final long getBytesStreamed() {
    return bytesStreamed;
  }

  public final void setBytesStreamed(long bytesStreamed) {
    this.bytesStreamed = bytesStreamed;
  }

  public final ConnectionType getLastConnectionType() {
    return lastConnectionType;
  }

  public final void setLastConnectionType(ConnectionType lastConnectionType) {
    this.lastConnectionType = lastConnectionType;
  }

  public final long getTimestamp() {
    return timestamp;
  }

  /**
   * Changing the timestamp changes both equals and hashCode results.
   */
  public final void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  public final long getBytesDeduped() {
    return bytesDeduped;
  }

  public final void setBytesDeduped(long bytesDeduped) {
    this.bytesDeduped = bytesDeduped;
  }

  public final long getBytesSkipped() {
    return bytesSkipped;
  }

  public final void setBytesSkipped(long bytesSkipped) {
    this.bytesSkipped = bytesSkipped;
  }

  public final long getBytesTransferred() {
    return bytesTransferred;
  }

  public final void setBytesTransferred(long bytesTransferred) {
    this.bytesTransferred = bytesTransferred;
  }

  public final long getBytesQueued() {
    return bytesQueued;
  }

  public final void setBytesQueued(long bytesQueued) {
    this.bytesQueued = bytesQueued;
  }

  public final long getBytesCompressed() {
    return bytesCompressed;
  }

  public final void setBytesCompressed(long bytesCompressed) {
    this.bytesCompressed = bytesCompressed;
  }

  public final long getBytesDecompressed() {
    return bytesDecompressed;
  }

  public final void setBytesDecompressed(long bytesDecompressed) {
    this.bytesDecompressed = bytesDecompressed;
  }

  /**
   * lookupKey and ssid on this instance must be non-null or this throws NullPointerException.
   * hashCode uses the same three fields.
   */
  @Override
  public boolean equals(Object obj) {
    // Every counter and rowId are ignored, so two records with different byte totals can be equal.
    if (obj instanceof CacheUsageBase) {

      final CacheUsageBase other = (CacheUsageBase) obj;
      // The timestamp must match to the millisecond here; CacheRecordComparator relaxes this to
      // the same month and year.
      final boolean same = this.lookupKey.equals(other.lookupKey) &&
          this.ssid.equals(other.ssid) &&
          this.timestamp == other.timestamp;


      return same;
    }
    else {

      // A null argument reaches this branch, because instanceof is false for null.
      return false;
    }
  }

  @Override
  public int hashCode() {
    // Null fields contribute 0 here; for example lookupKey null, ssid null and timestamp 5 give 31
    // * (31 * 0 + 0) + 5 = 5.
    int result = lookupKey != null ? lookupKey.hashCode() : 0;
    result = 31 * result + (ssid != null ? ssid.hashCode() : 0);
    // Folds the 64-bit timestamp into an int by XORing its high and low halves; timestamp
    // 4294967296 (1L << 32) contributes 1.
    result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
    return result;
  }

  public final long getBytesServed() {
    return bytesServed;
  }

  public final void setBytesServed(long bytesServed) {
    this.bytesServed = bytesServed;
  }

  public final void setRowCount(int rowCount) {
    this.rowCount = rowCount;
  }

  public final int getRowCount() {
    return rowCount;
  }

  public final String getDomain() {
    return domain;
  }

  public final void setDomain(String domain) {
    this.domain = domain;
  }

  public final int getStatusCode() {
    return statusCode;
  }

  public final void setStatusCode(int statusCode) {
    this.statusCode = statusCode;
  }

  public final int getHitCount() {
    return hitCount;
  }

  public final void setHitCount(int hitCount) {
    this.hitCount = hitCount;
  }

  /**
   * missCount and errorCount have setters but no add methods.
   */
  public final void setMissCount(int missCount) {
    this.missCount = missCount;
  }

  public final int getMissCount() {
    return missCount;
  }

  public final void setErrorCount(int errorCount) {
    this.errorCount = errorCount;
  }

  public final int getErrorCount() {
    return errorCount;
  }

  /**
   * Overwrites durationMillis, whereas addDurationMillis accumulates into it.
   */
  public final void setDurationMillis(long durationMillis) {
    this.durationMillis = durationMillis;
  }

  public final long getDurationMillis() {
    return durationMillis;
  }

  public final void addBytesUnprotected(long bytesUnprotected) {
    this.bytesUnprotected += bytesUnprotected;
  }

  public final void addBytesRemaining(long bytesRemaining) {
    this.bytesRemaining += bytesRemaining;
  }

  public final void setBytesUnprotected(long bytesUnprotected) {
    this.bytesUnprotected = bytesUnprotected;
  }

  public final long getBytesUnprotected() {
    return bytesUnprotected;
  }

  public final void setBytesRemaining(long bytesRemaining) {
    this.bytesRemaining = bytesRemaining;
  }

  public final long getBytesRemaining() {
    return bytesRemaining;
  }

  public final ConnectionType getConnectionType() {
    return connectionType;
  }

  public final int getAttemptCount() {
    return attemptCount;
  }


  // base bytes plus the non-negative deduped-minus-skipped bytes plus served bytes
  public final long getTotalBytes() {
    long val = 0;
    // Deduped bytes count only as far as they exceed skipped bytes; with baseBytes 100,
    // bytesDeduped 30, bytesSkipped 50 and bytesServed 20, bdedup is -20 and the total is 120.
    long bdedup = bytesDeduped - bytesSkipped;
    // With bytesDeduped 80 instead, bdedup is 30 and the total is 150.
    if (bdedup > 0) {
      val = bdedup;
    }
    // baseBytes and bytesServed are not clamped, so negative values lower the total, and the long
    // sum wraps on overflow.
    return baseBytes + val + bytesServed;
  }


  /**
   * Returns the stored bytesTotal field and has no link to getTotalBytes, which computes its value
   * from other fields.
   */
  public final long getBytesTotal() {
    return bytesTotal;
  }

  public final void setBytesTotal(long bytesTotal) {
    this.bytesTotal = bytesTotal;
  }

  public final long getBytesFromCacheTotal() {
    return bytesFromCacheTotal;
  }

  public final void setBytesFromCacheTotal(long bytesFromCacheTotal) {
    this.bytesFromCacheTotal = bytesFromCacheTotal;
  }

  public final long getCachedRequestTime() {
    return cachedRequestTime;
  }

  public final void setCachedRequestTime(long cachedRequestTime) {
    this.cachedRequestTime = cachedRequestTime;
  }

  public final long getNonCachedRequestTime() {
    return nonCachedRequestTime;
  }

  public final void setNonCachedRequestTime(long nonCachedRequestTime) {
    this.nonCachedRequestTime = nonCachedRequestTime;
  }

  public final long getOriginalContentLengthFromNetwork() {
    return originalContentLengthFromNetwork;
  }

  public final void setOriginalContentLengthFromNetwork(long originalContentLengthFromNetwork) {
    this.originalContentLengthFromNetwork = originalContentLengthFromNetwork;
  }

  public final long getCompressedContentLengthFromNetwork() {
    return compressedContentLengthFromNetwork;
  }

  public final void setCompressedContentLengthFromNetwork(long compressedContentLengthFromNetwork) {
    this.compressedContentLengthFromNetwork = compressedContentLengthFromNetwork;
  }

  public final long getBytesInEncrypted() {
    return bytesInEncrypted;
  }

  public final void setBytesInEncrypted(long bytesInEncrypted) {
    this.bytesInEncrypted = bytesInEncrypted;
  }

  public final long getBytesOutEncrypted() {
    return bytesOutEncrypted;
  }

  public final void setBytesOutEncrypted(long bytesOutEncrypted) {
    this.bytesOutEncrypted = bytesOutEncrypted;
  }

  public final long getBytesInNonEncrypted() {
    return bytesInNonEncrypted;
  }

  public final void setBytesInNonEncrypted(long bytesInNonEncrypted) {
    this.bytesInNonEncrypted = bytesInNonEncrypted;
  }

  public final long getBytesOutNonEncrypted() {
    return bytesOutNonEncrypted;
  }

  public final void setBytesOutNonEncrypted(long bytesOutNonEncrypted) {
    this.bytesOutNonEncrypted = bytesOutNonEncrypted;
  }

  public final int getRequestsThrottled() {
    return requestsThrottled;
  }

  public final void setRequestsThrottled(int requestsThrottled) {
    this.requestsThrottled = requestsThrottled;
  }

  public final long getVideoSavings() {
    return videoSavings;
  }

  public final void setVideoSavings(long videoSavings) {
    this.videoSavings = videoSavings;
  }

  public final int getVideoThrottleRate() {
    return videoThrottleRate;
  }

  public final void setVideoThrottleRate(int videoThrottleRate) {
    this.videoThrottleRate = videoThrottleRate;
  }

  public final int getProtectionLevel() {
    return protectionLevel;
  }

  public final void setProtectionLevel(int protectionLevel) {
    this.protectionLevel = protectionLevel;
  }

  public final long getRequestsTotal() {
    return requestsTotal;
  }

  public final void setRequestsTotal(long requestsTotal) {
    this.requestsTotal = requestsTotal;
  }

  public final long getSecuredWifiSessionCount() {
    return securedWifiSessionCount;
  }

  public final void setSecuredWifiSessionCount(long securedWifiSessionCount) {
    this.securedWifiSessionCount = securedWifiSessionCount;
  }

  public final long getUnsecuredWifiSessionCount() {
    return unsecuredWifiSessionCount;
  }

  public final void setUnsecuredWifiSessionCount(long unsecuredWifiSessionCount) {
    this.unsecuredWifiSessionCount = unsecuredWifiSessionCount;
  }

  /**
   * optimizationLevel, videoThrottleRate, protectionLevel, the server region fields, createDate
   * and activeNetwork have setters but no add methods.
   */
  public final int getOptimizationLevel() {
    return optimizationLevel;
  }

  public final void setOptimizationLevel(int optimizationLevel) {
    this.optimizationLevel = optimizationLevel;
  }

  public final String getServerRegionHost() {
    return serverRegionHost;
  }

  public final void setServerRegionHost(String serverRegionHost) {
    this.serverRegionHost = serverRegionHost;
  }

  public final int getServerRegionPort() {
    return serverRegionPort;
  }

  public final void setServerRegionPort(int serverRegionPort) {
    this.serverRegionPort = serverRegionPort;
  }

  public final long getCreateDate() {
    return createDate;
  }

  public final void setCreateDate(long createDate) {
    this.createDate = createDate;
  }

  public final ConnectionType getActiveNetwork() {
    return activeNetwork;
  }

  public final void setActiveNetwork(ConnectionType activeNetwork) {
    this.activeNetwork = activeNetwork;
  }

  public final int getDoubletapWinners() {
    return doubletapWinners;
  }

  public final void setDoubletapWinners(int doubletapWinners) {
    this.doubletapWinners = doubletapWinners;
  }

  @Override
  public final void addBytesFromCacheTotal(long value) {
    this.bytesFromCacheTotal += value;
  }

  @Override
  public final void addBytesTotal(long value) {
    this.bytesTotal += value;
  }

  @Override
  public final void addCachedRequestTime(long value) {
    this.cachedRequestTime += value;
  }

  @Override
  public final void addNonCachedRequestTime(long value) {
    this.nonCachedRequestTime += value;
  }

  @Override
  public final void addOriginalContentLengthFromNetwork(long value) {
    this.originalContentLengthFromNetwork += value;
  }

  @Override
  public final void addCompressedContentLengthFromNetwork(long value) {
    this.compressedContentLengthFromNetwork += value;
  }

  @Override
  public final void addBytesInEncrypted(long value) {
    this.bytesInEncrypted += value;
  }

  @Override
  public final void addBytesOutEncrypted(long value) {
    this.bytesOutEncrypted += value;
  }

  @Override
  public final void addBytesInNonEncrypted(long value) {
    this.bytesInNonEncrypted += value;
  }

  @Override
  public final void addBytesOutNonEncrypted(long value) {
    this.bytesOutNonEncrypted += value;
  }

  @Override
  public final void addRequestsThrottled(int value) {
    this.requestsThrottled += value;
  }

  @Override
  public final void addVideoSavings(long value) {
    this.videoSavings += value;
  }

  @Override
  public final void addRequestsTotal(long value) {
    this.requestsTotal += value;
  }

  @Override
  public final void addDoubletapWinners(int value) {
    this.doubletapWinners += value;
  }
}
