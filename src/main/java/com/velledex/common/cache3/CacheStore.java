package com.velledex.common.cache3;

import java.sql.SQLException;
import java.util.Set;

/**
 * The domain blacklist and its bookkeeping (implemented by DomainBlacklistDao).
 */
public interface CacheStore extends TransactionalStore {
    /**
     * Opens the store if it is not open yet.
     */
    void open() throws java.sql.SQLException;

    /**
     * The whole set goes under one category.
     */
    void insertAll(Set<String> domains, String category) throws SQLException;

    void updateAll(Set<String> domains, String category) throws SQLException;

    /**
     * Takes a set of categories, so one call checks the domain against all of them.
     */
    boolean containsAny(String domain, Set<String> categories) throws SQLException;

    String getStatus() throws SQLException;

    void deleteDomain(String status) throws SQLException;

    String getVersion() throws SQLException;

    void deleteKey(String fileName) throws SQLException;

    long count() throws SQLException;

    void setLastCheckTime(long filePosition) throws SQLException;

    long getAccountUsage(int blockCount) throws SQLException;

    /**
     * Takes a point in time, while getUsageBetween takes a start and an end.
     */
    void deleteBefore(long time) throws SQLException;

    long getUsageBetween(long start, long end) throws SQLException;

    String getValue(String domain) throws SQLException;

    /**
     * Sets a boolean flag per domain, while getValue returns a String per domain.
     */
    void setFlag(String domain, boolean isBlocked) throws SQLException;
}
