package com.velledex.common.cachestats;

public final class CacheSummary {
  public String ssid;
  public String domain;
  public String description;
  public String cacheKey;
  public String lookupKey;
  public long firstTimestamp;
  public long lastTimestamp;
  /**
   * totalCount starts at 0. averageBytes and ratio stay null until assigned, so readers must check
   * for null.
   */
  public long totalCount = 0;
  public Double averageBytes = null;
  public Double ratio = null;
}
