/*
 * Mutable row of five public fields whose toString labels each one, printing rowId as id.
 */
package com.velledex.common.cachestats;

public final class AccountFileCacheUsageRow {
  public long rowId;
  public long acctUid;
  public String lookupKey;
  public long fileSize;
  public long fileTimestamp;

  @Override
  public final String toString() {
    return "AccountFileCacheUsageRow: id=" + rowId +
      " acctUid=" + acctUid +
      " lookupKey=" + lookupKey +
      " fileSize=" + fileSize +
      " fileTimestamp=" + fileTimestamp;
  }
}
