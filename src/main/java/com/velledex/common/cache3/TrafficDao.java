package com.velledex.common.cache3;

import com.velledex.common.cachestats.CacheUsageView;
import java.sql.SQLException;
import java.util.List;

/**
 * Traffic statistics by day and source (implemented by UserStatisticsDao and MonthlyStatisticsStore).
 */
public interface TrafficDao extends TransactionalStore {
    /**
     * Opens the store if it is not open yet.
     */
    void open() throws java.sql.SQLException;

    /**
     * Drops the open database, so that the next open() opens it again.
     */
    void close();

    /**
     * Creating the table is separate from open().
     */
    void createTable() throws SQLException;

    long sumRequestsTotal(long sinceDate, long toDate) throws SQLException;

    CacheUsageView insert(CacheUsageView o) throws SQLException;

    List<CacheUsageView> findAllSince(long fromDate) throws SQLException;

    List<CacheUsageView> findBetween(long fromDate, long endDate) throws SQLException;

    List<CacheUsageView> findByStatSourceBetween(String ssid, long fromDate, long toDate) throws SQLException;

    List<CacheUsageView> findByRefererAndSourceBetween(String referer, String ssid, long fromDate, long toDate) throws SQLException;

    List<CacheUsageView> findByRefererAndDate(String hostName, long date) throws SQLException;

    List<CacheUsageView> findAll() throws SQLException;

    void deleteAll() throws SQLException;

    int updateStatistic(CacheUsageView u) throws SQLException;

    /**
     * deleteStatement and updateStatement only return SQL text and declare no SQLException.
     * execSql is what runs such text.
     */
    boolean execSql(String sql) throws SQLException;

    String deleteStatement(long rowId);

    String updateStatement(CacheUsageView u);

    long sumEncryptedBytes(long sinceDate, long toDate) throws SQLException;

    long sumTotalBytes(long sinceDate, long toDate) throws SQLException;

    long sumNonEncryptedBytes(long sinceDate, long toDate) throws SQLException;

    /**
     * Unlike the other sums, this one takes no date range and declares no SQLException.
     */
    long sumBytesInOutServer();

    boolean isExpired();

    /**
     * Each of these sums takes a since date and a to date.
     */
    long sumWifiBytes(long sinceDate, long toDate) throws SQLException;
}
