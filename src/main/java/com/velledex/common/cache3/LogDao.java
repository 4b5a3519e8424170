package com.velledex.common.cache3;

import com.velledex.common.cachestats.CacheRowTotals;
import java.sql.SQLException;
import java.util.List;

/**
 * Wi-Fi session counts by SSID and day (implemented by WifiSessionDao).
 */
public interface LogDao extends TransactionalStore {
    /**
     * Opens the store if it is not open yet.
     */
    void open() throws java.sql.SQLException;

    /**
     * insertSession and updateSession take the same seven fields in the same order.
     */
    void insertSession(String ssid, int securedCount, int unsecuredCount, int protectedBoostedCount, int unprotectedBoostedCount, int boostedSessionState, long date) throws SQLException;

    int updateSession(String ssid, int securedCount, int unsecuredCount, int protectedBoostedCount, int unprotectedBoostedCount, int boostedSessionState, long date) throws SQLException;

    List<CacheRowTotals> selectAll() throws SQLException;

    /**
     * Filters by SSID and date, while selectByDateRange filters by date alone.
     */
    List<CacheRowTotals> selectBySsidAndDateRange(String ssid, long startDateInc, long endDateInc) throws SQLException;

    List<CacheRowTotals> selectByDateRange(long startDateInc, long endDateInc) throws SQLException;

    List<CacheRowTotals> selectAllToPostToMmc() throws SQLException;

    /**
     * markPosted and markPostAttempted take a list of rows and a single time stamp, but record
     * different marks.
     */
    int markPosted(List<CacheRowTotals> rows, long timestamp) throws SQLException;

    int markPostAttempted(List<CacheRowTotals> rows, long timestamp) throws SQLException;
}
