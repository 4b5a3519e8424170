package com.velledex.common.cache3;

import java.sql.SQLException;

/**
 * GPS locations recorded against a network access point (implemented by NetworkAccessPointDao).
 */
public interface StatisticDao extends TransactionalStore {
    /**
     * Opens the store if it is not open yet.
     */
    void open() throws SQLException;

    /**
     * Latitude and longitude are boxed Doubles, so either one may be null.
     */
    void insertLocation(long networkAccessPointId, Double latitude, Double longitude, String wifiInfo) throws SQLException;
}
