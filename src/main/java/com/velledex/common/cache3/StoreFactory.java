/*
 * Single source for each store and DAO; StoreFactoryImpl creates each lazily and returns the same
 * instance on later calls.
 */
package com.velledex.common.cache3;

public interface StoreFactory {
    MessageStore getMessageStore();

    FileDao getFileDao();

    HistoryDao getHistoryDao();

    ProductDao getProductDao();

    ResponseHashStore getResponseHashStore();

    AccountDao getAccountDao();

    TrafficDao getTrafficDao();

    TrafficDao getMonthlyTrafficDao();

    LogDao getLogDao();

    ConsistencyDao getConsistencyDao();

    ConnectionDao getConnectionDao();
}
