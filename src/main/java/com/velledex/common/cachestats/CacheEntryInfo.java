package com.velledex.common.cachestats;

public final class CacheEntryInfo {
  public String key;
  public long bytesCached = 0;
  public long hitCount = 0;
  public long missCount = 0;
  /**
   * createdTimeMillis is captured when the object is constructed, not when it is cached.
   */
  public long createdTimeMillis = System.currentTimeMillis();

  /*
   * The per-domain totals of the domain_statistic table (see DomainStatisticDao2.findSummaries).
   */
  public String domain;
  public long bytesInTotal;
  public long bytesOutTotal;
  public long bytesOutFromCache;
  public long updateDate;
}
