package com.velledex.common.cache3;

import com.velledex.common.cachestats.CacheKeyStats;
import com.velledex.common.cachestats.CacheTally;
import java.sql.SQLException;
import java.util.List;

/**
 * Per-resource request statistics (implemented by ResourceStatisticDao).
 */
public interface AccountDao extends TransactionalStore {
    /**
     * Opens the store if it is not open yet.
     */
    void open() throws java.sql.SQLException;

    /**
     * insertStatistic and updateStatistic take the same six fields in the same order.
     */
    void insertStatistic(String domain, String resourceName, int requests, long bytesIn, long bytesOut, long lastRequestDate) throws SQLException;

    int updateStatistic(String domain, String resourceName, int requests, long bytesIn, long bytesOut, long lastRequestDate) throws SQLException;

    CacheTally getStatistic(String domain, String resourceName) throws SQLException;

    /**
     * Takes an age in milliseconds rather than a point in time, unlike CacheStore.deleteBefore.
     */
    int deleteOlderThan(long ageMaximumInMilliseconds) throws SQLException;

    List<CacheKeyStats> getRepeatBytesByDomain() throws SQLException;

    void deleteAll() throws SQLException;

    void deleteByDomain(String domain) throws SQLException;

    List<CacheTally> getAll() throws SQLException;

    List<CacheTally> getDomainTotals() throws SQLException;
}
