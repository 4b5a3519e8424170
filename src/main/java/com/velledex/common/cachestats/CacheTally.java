/*
 * Accumulates counts and byte totals for one ssid and lookup key. addCount, addBytesA and
 * addBytesB each add their argument to the current value; bytesC and totalBytes have no adder and
 * are written directly.
 */
package com.velledex.common.cachestats;

public final class CacheTally {
  public String ssid;
  public String lookupKey;
  public long totalBytes = 0;
  /**
   * No initializer, so it starts at 0 like the other numeric fields.
   */
  public int count;
  public long bytesA;
  public long bytesB;
  public long bytesC;

  public final void addCount(int count) {
    this.count += count;
  }

  public final void addBytesA(long bytes) {
    this.bytesA += bytes;
  }

  public final void addBytesB(long bytes) {
    this.bytesB += bytes;
  }

  /*
   * One row of the resource_statistic table (see ResourceStatisticDao).
   */
  public long id;
  public String domain;
  public String resourceName;
  public int requests;
  public long bytesIn;
  public long bytesOut;
  public long lastRequestDate;
}
