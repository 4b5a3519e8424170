/*
 * Mutable record of bytes served from cache for one key at one time; toString prints only the
 * date, through Date.toString in the default time zone, and the byte count.
 */
package com.velledex.common.cachestats;

import com.velledex.agent.messaging.model.ConnectionType;

import java.util.Date;

public final class CacheUsageRecord {
  public long timestamp;
  public long bytesFromCache;
  public String cacheKey;
  public ConnectionType connectionType;

  public final String toString() {
    return "date=" + (new Date(timestamp)).toString() + ", bytesFromCache=" + bytesFromCache;
  }
}
