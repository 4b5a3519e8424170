/*
 * Redefines equality for cache usage records: two match when lookupKey and ssid are equal and
 * their timestamps fall in the same calendar month and year.
 */
package com.velledex.common.cachestats;

import java.util.Calendar;
import java.util.Date;

public final class CacheRecordComparator extends CacheUsageBase {

  @Override
  public final boolean equals(final Object other) {

    if (other instanceof CacheRecordComparator == false) {

      return false;
    }
    else {

      final Date otherDate = new Date(((CacheRecordComparator) other).getTimestamp());
      final Date date = new Date(this.timestamp);
      // This object's lookupKey and ssid must be non-null, or this throws NullPointerException.
      boolean cachedKeyAreEqual = lookupKey.equals(((CacheRecordComparator) other).getLookupKey()) && ssid.equals(((CacheRecordComparator) other).getSsid());

      if (cachedKeyAreEqual && cachedKeyAreEqual == true) {

        // Calendar.getInstance uses the default time zone, and only MONTH and YEAR are compared,
        // so day and time are ignored: timestamps on the 1st and the 28th of one month are equal.
        Calendar otherUtil = Calendar.getInstance();
        Calendar recordUtil = Calendar.getInstance();
        recordUtil.setTime(date);
        otherUtil.setTime(otherDate);

        // same month of the same year
        boolean equivalentDateDays = recordUtil.get(Calendar.MONTH) == otherUtil.get(Calendar.MONTH);
        equivalentDateDays = equivalentDateDays && recordUtil.get(Calendar.YEAR) == otherUtil.get(Calendar.YEAR);

        if (equivalentDateDays) {
          return true;
        }
        else {

          return false;
        }
      }
      else {

        return false;
      }
    }
  }
}
