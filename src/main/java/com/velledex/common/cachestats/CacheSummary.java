/*
 * Mutable holder of public fields summarising cache use per ssid and key, with counts, a first and
 * last timestamp and optional averages.
 */
package com.velledex.common.cachestats;

public final class CacheSummary {
  public String ssid;
  public String domain;
  public String description;
  public String cacheKey;
  public String lookupKey;
  public long firstTimestamp;
  public long lastTimestamp;
  public long totalCount = 0;
  /**
   * averageBytes and ratio start null, unlike the primitive fields, so an unset value is
   * distinguishable from zero.
   */
  public Double averageBytes = null;
  public Double ratio = null;

  /*
   * One row of the network_access_point table (see NetworkAccessPointDao).
   */
  public long id;
  public String apType;
  public String networkAccessPointId;
  public String networkId;
  public String cellType;
  public Double latitude;
  public Double longitude;
  public String moreInfoClient;
  public long postedToMmc;
  public long attemptPostToMmcDate;
  public long createDate;
}
