/*
 * Declares reading and accumulating over one cache usage record: getters for identity, connection
 * types, byte, count and timing values, and add methods that add a delta to a counter. It declares
 * no setters, so code holding this type can read values and add to counters but cannot overwrite
 * them or change the fields that CacheUsageBase uses for equality. CacheUsageBase backs each
 * method with a protected field.
 */
package com.velledex.common.cachestats;

import com.velledex.agent.messaging.model.ConnectionType;

public interface CacheUsageView {

  public String getSsid();

  public String getLookupKey();

  public ConnectionType getLastConnectionType();

  public long getTimestamp();

  /**
   * In CacheUsageBase this is computed from baseBytes, bytesDeduped, bytesSkipped and bytesServed
   * rather than stored, and it is unrelated to getBytesTotal.
   */
  public long getTotalBytes();

  public long getBaseBytes();

  public long getBytesDirect();

  public long getBytesIndirect();

  public long getBytesStreamed();

  public long getBytesDeduped();

  public long getBytesSkipped();

  public long getBytesTransferred();

  public long getBytesQueued();

  public long getBytesCompressed();

  public long getBytesDecompressed();

  public ConnectionType getConnectionType();

  public int getAttemptCount();

  /**
   * CacheUsageBase starts this at 0L.
   */
  public long getRowId();

  /**
   * Each add method adds its argument to the current value; CacheUsageBase applies no bound, so a
   * negative argument lowers the counter.
   */
  public void addHitCount(int count);

  public void addBaseBytes(long bytes);

  public void addBytesDirect(long bytes);

  public void addBytesIndirect(long bytes);

  public void addBytesStreamed(long bytes);

  public void addBytesQueued(long bytes);

  public void addBytesDeduped(long bytes);

  public void addBytesSkipped(long bytes);

  public void addDurationMillis(long durationMillis);

  public void addBytesTransferred(long bytesTransferred);

  public void addBytesDecompressed(long bytesDecompressed);

  public void addBytesCompressed(long bytesCompressed);

  public void addBytesServed(long bytesServed);

  public long getBytesServed();

  public int getRowCount();

  public String getDomain();

  public int getStatusCode();

  public int getHitCount();

  public int getMissCount();

  /**
   * Only these getters are declared; the add and set methods for bytesUnprotected and
   * bytesRemaining exist only on CacheUsageBase.
   */
  public long getBytesUnprotected();

  public long getBytesRemaining();

  public int getErrorCount();

  public long getDurationMillis();

  /*
   * The columns of the user_statistics and monthly_statistics rows.
   */

  public long getBytesTotal();

  /**
   * Of the statistics getters, videoThrottleRate, protectionLevel, the two wifi session counts,
   * optimizationLevel, the server region, createDate and activeNetwork have no matching add method
   * below.
   */
  public long getBytesFromCacheTotal();

  public long getCachedRequestTime();

  public long getNonCachedRequestTime();

  public long getOriginalContentLengthFromNetwork();

  public long getCompressedContentLengthFromNetwork();

  public long getBytesInEncrypted();

  public long getBytesOutEncrypted();

  public long getBytesInNonEncrypted();

  public long getBytesOutNonEncrypted();

  public int getRequestsThrottled();

  public long getVideoSavings();

  public int getVideoThrottleRate();

  public int getProtectionLevel();

  public long getRequestsTotal();

  public long getSecuredWifiSessionCount();

  public long getUnsecuredWifiSessionCount();

  public int getOptimizationLevel();

  public String getServerRegionHost();

  public int getServerRegionPort();

  public long getCreateDate();

  public ConnectionType getActiveNetwork();

  public int getDoubletapWinners();

  public void addBytesFromCacheTotal(long value);

  public void addBytesTotal(long value);

  public void addCachedRequestTime(long value);

  public void addNonCachedRequestTime(long value);

  public void addOriginalContentLengthFromNetwork(long value);

  public void addCompressedContentLengthFromNetwork(long value);

  public void addBytesInEncrypted(long value);

  public void addBytesOutEncrypted(long value);

  public void addBytesInNonEncrypted(long value);

  public void addBytesOutNonEncrypted(long value);

  public void addRequestsThrottled(int value);

  public void addVideoSavings(long value);

  public void addRequestsTotal(long value);

  public void addDoubletapWinners(int value);
}
