/*
 * Holds repeat-response totals for one account. Equality and hash use acctUid alone, so two
 * instances with the same account and different totals are equal and share a hash bucket.
 */
package com.velledex.common.cachestats;

public final class RepeatResponseStats {

  public int acctUid = 0;
  public long repeatResponseTotalBytes = 0;
  public long repeatResponseTotalCount = 0;

  public final boolean equals(Object obj) {
    if (obj instanceof RepeatResponseStats) {
      RepeatResponseStats otherObj = (RepeatResponseStats) obj;

      if (otherObj.acctUid == this.acctUid) {
        return true;
      }
    }

    // Object.equals compares identity, which is false for every argument that reaches this line,
    // since the same instance would already have matched acctUid.
    return super.equals(obj);
  }

  public final int hashCode() {
    // Consistent with equals: equal objects share an acctUid and so a hash.
    return acctUid;
  }

  public final String toString() {

    return "acctUid=" + acctUid + ", " +
        "repeatResponseTotalBytes=" + repeatResponseTotalBytes + ", " +
        "repeatResponseTotalCount=" + repeatResponseTotalCount;
  }
}
