/*
 * Interface for reading, adding and deleting per-domain records that carry a time, a byte count
 * and a connection type, layered on the transactional store contract.
 */
package com.velledex.common.cache3;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.cachestats.CacheUsageRecord;

import java.sql.SQLException;
import java.util.List;

public interface MessageStore extends TransactionalStore {
    /**
     * Opens the store if it is not open yet.
     */
    void open() throws SQLException;

    List<CacheUsageRecord> getDomainStatistics(long from, long to)
            throws SQLException;

    /**
     * The same from/to query, with a caller-given cap on the number of records returned.
     */
    List<CacheUsageRecord> getDomainStatistics(long from, long to, int limit)
            throws SQLException;

    void deleteAllDomainStatistics() throws SQLException;

    void deleteDomainStatistic(String domain) throws SQLException;

    void insertDomainStatistic(String domain, long time, long bytes, ConnectionType connectionType)
            throws SQLException;

    List<CacheUsageRecord> getAllDomainStatistics() throws SQLException;
}
