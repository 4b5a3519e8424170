package com.velledex.common.cache3;

import com.velledex.common.cachestats.CacheEntryInfo;
import com.velledex.common.cachestats.ConnectionStat;
import java.sql.SQLException;
import java.util.List;

/**
 * Per-domain connection statistics (implemented by DomainStatisticDao2).
 */
public interface FileDao extends TransactionalStore {
    /**
     * Opens the store if it is not open yet.
     */
    void open() throws java.sql.SQLException;

    ConnectionStat insert(ConnectionStat stat) throws SQLException;

    List<ConnectionStat> findByDomain(String domain) throws SQLException;

    List<ConnectionStat> getStore() throws SQLException;

    List<CacheEntryInfo> findSummaries(int limit) throws SQLException;

    int update(ConnectionStat stat) throws SQLException;

    void deleteAll() throws SQLException;

    void deleteByDomain(String domain) throws SQLException;

    /**
     * The limit is passed as text here, unlike the int limit of findSummaries.
     */
    List<ConnectionStat> findUnposted(long updateDate, String limit) throws SQLException;

    /**
     * markPosted and markPostAttempted take the same list but record different times.
     */
    int markPosted(List<ConnectionStat> files, long postDate) throws SQLException;

    int markPostAttempted(List<ConnectionStat> files, long attemptDate) throws SQLException;
}
