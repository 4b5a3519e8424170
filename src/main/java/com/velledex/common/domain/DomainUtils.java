package com.velledex.common.domain;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Domain-name and date helpers shared by the statistics stores and screens.
 */
public final class DomainUtils {

    private DomainUtils() {
    }

    /**
     * Lower case, trimmed, without a leading "www." or a trailing dot; null stays null.
     */
    public static String normalizeDomain(String domain) {
        if (domain == null) {
            return null;
        }
        // Locale.US, so the result does not depend on the device locale (a Turkish locale
        // lower-cases "I" to a dotless i).
        String result = domain.trim().toLowerCase(Locale.US);
        if (result.startsWith("www.")) {
            result = result.substring(4);
        }
        if (result.endsWith(".")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * The key under which names that differ only in case or surrounding blanks group together.
     */
    public static String canonicalKey(String name) {
        return name == null ? null : name.trim().toLowerCase(Locale.US);
    }

    /**
     * The time from base (now when null) moved by the given months, weeks and days; each non-null
     * hour, minute, second and millisecond is then set to that value. Null fields stay as they are.
     */
    public static long offsetDate(Date base, Integer months, Integer weeks, Integer days,
                                  Integer hour, Integer minute, Integer second, Integer millis) {
        // Uses the default time zone.
        Calendar calendar = Calendar.getInstance();
        if (base != null) {
            calendar.setTime(base);
        }
        if (months != null) {
            // Months are added before weeks and days, and the order matters at month ends. In a
            // non-leap year, Jan 31 plus one month is Feb 28, and one more day gives Mar 1.
            calendar.add(Calendar.MONTH, months);
        }
        if (weeks != null) {
            calendar.add(Calendar.WEEK_OF_YEAR, weeks);
        }
        if (days != null) {
            calendar.add(Calendar.DAY_OF_MONTH, days);
        }
        if (hour != null) {
            // The clock fields are set after the date is moved, so they replace the moved time's
            // hour, minute, second and millisecond.
            calendar.set(Calendar.HOUR_OF_DAY, hour);
        }
        if (minute != null) {
            calendar.set(Calendar.MINUTE, minute);
        }
        if (second != null) {
            calendar.set(Calendar.SECOND, second);
        }
        if (millis != null) {
            calendar.set(Calendar.MILLISECOND, millis);
        }
        return calendar.getTimeInMillis();
    }

    /**
     * Local midnight at the start of the day that holds the given time.
     */
    public static long startOfDay(long timeMillis) {
        // With every clock field at zero, this is local midnight of that day.
        return offsetDate(new Date(timeMillis), null, null, null, 0, 0, 0, 0);
    }

    /**
     * Milliseconds since local midnight today.
     */
    public static long millisSinceMidnight() {
        long now = System.currentTimeMillis();
        // This counts elapsed milliseconds. On a day when daylight saving changes, it differs by
        // an hour from the wall-clock time.
        return now - startOfDay(now);
    }
}
