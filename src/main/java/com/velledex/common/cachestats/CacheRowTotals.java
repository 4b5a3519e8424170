package com.velledex.common.cachestats;

/**
 * Mutable row of wifi_session_count as filled by the row mapper; fields not read from the cursor
 * keep their defaults.
 */
public final class CacheRowTotals {


  // table wifi_session_count

  public long rowId = 0;      // _id
  public String ssid;         // TEXT
  public int secured_count = 0;         // INTEGER
  public int unsecured_count = 0;         // INTEGER
  /**
   * Boxed, so it stays null when the column was not read.
   */
  public Long date;           // INTEGER


  // posted_to_mmc holds the post time, attempt_post_to_mmc_date the time
  // of a post attempt.
  public Long postedToMmc;                  // INTEGER
  public Long attemptPostToMmcDate;         // INTEGER

  public int protectedBoostedCount = 0;
  public int unprotectedBoostedCount = 0;

  public int boostedSessionState = 0;
  /**
   * The argument is ignored; each call adds exactly one.
   */
  public final void incrementUnprotected(int unprotectedBoostedCount) {
    this.unprotectedBoostedCount++;
  }

  /**
   * The argument is ignored; each call adds exactly one to protectedBoostedCount.
   */
  public final void incrementBoosted(int protectedBoostedCount) {
    this.protectedBoostedCount++;
  }

  public final void addSecured(int secured_count) {
    this.secured_count += secured_count;
  }

  public final void addUnsecured(int unsecured_count) {
    this.unsecured_count += unsecured_count;
  }
}
