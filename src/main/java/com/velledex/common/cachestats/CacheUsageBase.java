package com.velledex.common.cachestats;

import com.velledex.agent.messaging.model.ConnectionType;

/**
 * Mutable accumulator. The add methods sum onto fields while the set methods overwrite them;
 * equality uses lookupKey, ssid and timestamp only.
 */
public class CacheUsageBase implements CacheUsageView {

  protected long rowId = 0L;

  protected String ssid;
  protected ConnectionType connectionType;
  protected String lookupKey;
  protected int rowCount;
  protected int attemptCount;
  protected String domain;
  protected int statusCode;
  protected int hitCount;
  protected long baseBytes;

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

  protected long bytesUnprotected;
  protected long bytesRemaining;


  public final void setConnectionType(ConnectionType connectionType) {
    this.connectionType = connectionType;
  }

  public final void setAttemptCount(int attemptCount) {
    this.attemptCount = attemptCount;
  }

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
   * hashCode is inherited from Object.
   */
  @Override
  public boolean equals(Object obj) {
    if (obj instanceof CacheUsageBase) {

      final CacheUsageBase other = (CacheUsageBase) obj;
      final boolean same = this.lookupKey.equals(other.lookupKey) &&
          this.ssid.equals(other.ssid) &&
          this.timestamp == other.timestamp;


      return same;
    }
    else {

      return false;
    }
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
    // The deduped minus skipped part is clamped at zero. With baseBytes 100, deduped 50, skipped
    // 30 and served 10 the total is 130; with deduped 30 and skipped 50 it is 110.
    long val = 0;
    long bdedup = bytesDeduped - bytesSkipped;
    if (bdedup > 0) {
      val = bdedup;
    }
    return baseBytes + val + bytesServed;
  }

}
