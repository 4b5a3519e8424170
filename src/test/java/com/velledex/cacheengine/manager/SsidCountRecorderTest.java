package com.velledex.cacheengine.manager;

import static org.junit.Assert.assertEquals;

import com.velledex.common.cache3.LogDao;
import com.velledex.common.cachestats.CacheRowTotals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Wi-Fi sessions are counted per SSID and day as secured or unsecured, and once each as boosted;
 * removing clears the day.
 */
public class SsidCountRecorderTest {
    private final List<CacheRowTotals> rows = new ArrayList<CacheRowTotals>();

    /** The session table as a list: insert adds a row, update rewrites the row of the SSID and day. */
    private final LogDao table = (LogDao) Proxy.newProxyInstance(LogDao.class.getClassLoader(),
            new Class<?>[]{LogDao.class}, (proxy, method, args) -> {
                // Calls are matched by name; args hold the SSID at 0, the five counts at 1 to 5
                // and the date at 6.
                switch (method.getName()) {
                    case "selectBySsidAndDateRange": {
                        final List<CacheRowTotals> found = new ArrayList<CacheRowTotals>();
                        for (CacheRowTotals row : rows) {
                            // The date range is inclusive at both ends.
                            if (row.ssid.equals(args[0]) && row.date >= (Long) args[1] && row.date <= (Long) args[2]) {
                                found.add(row);
                            }
                        }
                        return found;
                    }
                    case "insertSession": {
                        final CacheRowTotals row = new CacheRowTotals();
                        row.ssid = (String) args[0];
                        row.date = (Long) args[6];
                        rows.add(row);
                    }
                    // fall through: the new row takes the counts
                    case "updateSession":
                        // Rows are matched by SSID and exact date, so an insert is followed by the
                        // update of the row it just added.
                        for (CacheRowTotals row : rows) {
                            if (row.ssid.equals(args[0]) && row.date.equals(args[6])) {
                                row.secured_count = (Integer) args[1];
                                row.unsecured_count = (Integer) args[2];
                                row.protectedBoostedCount = (Integer) args[3];
                                row.unprotectedBoostedCount = (Integer) args[4];
                                row.boostedSessionState = (Integer) args[5];
                            }
                        }
                        // Reports one row changed for int-returning calls, nothing for void ones.
                        return method.getReturnType() == int.class ? 1 : null;
                    default:
                        // A proxy returning null for a primitive return type throws, so only
                        // methods with object or void returns may reach here.
                        return null;
                }
            });

    @Test
    public void countsSecuredAndUnsecuredSessionsOfTheDayAndClearsThem() {
        final SsidCountRecorder recorder = new SsidCountRecorder(table);
        recorder.addCount("cafe", false, false);
        recorder.addCount("cafe", false, false);
        recorder.addCount("cafe", true, false);
        recorder.addCount("home", true, false);
        // Both SSIDs fall on the same day, so cafe and home each have one row.
        assertEquals(2, rows.size());
        assertEquals(2, rows.get(0).unsecured_count);
        assertEquals(1, rows.get(0).secured_count);
        // A null security flag with removal set clears cafe's counts for the day; home keeps its
        // count.
        recorder.addCount("cafe", null, true);
        assertEquals(0, rows.get(0).unsecured_count + rows.get(0).secured_count);
        assertEquals(1, rows.get(1).secured_count);
    }

    @Test
    public void countsEachSessionOnceAsBoosted() {
        final SsidCountRecorder recorder = new SsidCountRecorder(table);
        recorder.addCount("cafe", false, false);
        recorder.addBoosted("cafe", false);
        // The same session boosted twice still counts once.
        recorder.addBoosted("cafe", false);
        assertEquals(1, rows.get(0).unprotectedBoostedCount);
        recorder.addCount("cafe", true, false);
        // A boost after a secured session counts as protected and leaves the unprotected count at
        // 1.
        recorder.addBoosted("cafe", true);
        assertEquals(1, rows.get(0).protectedBoostedCount);
        assertEquals(1, rows.get(0).unprotectedBoostedCount);
        assertEquals(2, rows.get(0).unsecured_count + rows.get(0).secured_count);
    }
}
