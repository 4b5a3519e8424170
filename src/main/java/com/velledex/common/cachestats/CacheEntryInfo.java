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
}
