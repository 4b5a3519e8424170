package com.velledex.common.cache3;

import com.velledex.common.cachestats.CacheSummary;
import java.sql.SQLException;
import java.util.List;

/**
 * Network access points and their posting to the console (implemented by NetworkAccessPointDao).
 */
public interface ConnectionDao extends TransactionalStore {
    /**
     * Opens the store if it is not open yet.
     */
    void open() throws java.sql.SQLException;

    void clearPostedToMmc() throws SQLException;

    List<CacheSummary> selectAllToPostToMmc() throws SQLException;

    /**
     * Looks an access point up by its values and creates one when none is found.
     */
    CacheSummary findOrCreateAccessPoint(String bssid, String ssid, String moreInfo) throws SQLException;

    /**
     * markPostedToMmc and markPostAttempted take the same kind of list, but record different
     * times.
     */
    int markPostedToMmc(List<CacheSummary> connections, long postToMmcDate) throws SQLException;

    int markPostAttempted(List<CacheSummary> connections, long attemptPostToMmcDate) throws SQLException;

    CacheSummary findById(long id) throws SQLException;
}
