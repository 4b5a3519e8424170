/*
 * Builds each store and DAO on first request and caches it for the factory's lifetime. Every
 * getter checks its field and creates the object inside one shared lock. Concurrent first calls
 * therefore get the same instance, and no getter runs while another is constructing. Most
 * implementations take only the DatabaseProvider; the history DAO also takes the Preferences, and
 * the monthly traffic DAO takes the Clock and the LastUpdateStore.
 */
package com.velledex.common.cache3;

import com.velledex.common.cache.impl.DomainStatisticDao;
import com.velledex.common.cache.impl.DomainStatisticDao2;
import com.velledex.common.cache.impl.LastUpdateStore;
import com.velledex.common.cache.impl.LicenseDao;
import com.velledex.common.cache.impl.MonthlyStatisticsStore;
import com.velledex.common.cache.impl.NetworkAccessPointDao;

import com.velledex.common.cache.impl.ResourceStatisticDao;
import com.velledex.common.cache.impl.ResponseHashDao;
import com.velledex.common.cache.impl.ServerQuotaDao;
import com.velledex.common.cache.impl.UserStatisticsDao;
import com.velledex.common.cache.impl.WifiSessionDao;
import com.velledex.common.db.query.DatabaseProvider;
import com.velledex.core.Clock;
import com.velledex.core.Preferences;

public final class StoreFactoryImpl implements StoreFactory {
    private final Clock clock;
    protected final DatabaseProvider databaseProvider;
    private final LastUpdateStore lastUpdateStore;
    /**
     * One monitor guards all eleven cached fields, so a slow constructor blocks every other
     * getter.
     */
    private final Object lock = new Object();
    private final Preferences preferences;

    /**
     * Null until the matching getter first runs, and never reset afterwards.
     */
    private MessageStore messageStore;
    private FileDao fileDao;
    private HistoryDao historyDao;
    private ProductDao productDao;
    private ResponseHashStore responseHashStore;
    private AccountDao accountDao;
    private TrafficDao trafficDao;
    private TrafficDao monthlyTrafficDao;
    private LogDao logDao;
    private ConsistencyDao consistencyDao;
    private ConnectionDao connectionDao;

    /**
     * Only stores the collaborators; no DAO is built until its getter is called.
     */
    public StoreFactoryImpl(final Clock clock,
                            final DatabaseProvider databaseProvider, final LastUpdateStore lastUpdateStore,
                            final Preferences preferences) {
        this.clock = clock;
        this.databaseProvider = databaseProvider;
        this.lastUpdateStore = lastUpdateStore;
        this.preferences = preferences;
    }

    @Override
    public final MessageStore getMessageStore() {
        synchronized (this.lock) {
            // The null check and the assignment sit inside the lock, so two threads cannot each
            // build a store.
            if (this.messageStore == null) {
                this.messageStore = new DomainStatisticDao(this.databaseProvider);
            }
            return this.messageStore;
        }
    }

    @Override
    public final FileDao getFileDao() {
        synchronized (this.lock) {
            if (this.fileDao == null) {
                // Getters return the cached object itself, so all callers of this factory share
                // one instance.
                this.fileDao = new DomainStatisticDao2(this.databaseProvider);
            }
            return this.fileDao;
        }
    }

    @Override
    public final HistoryDao getHistoryDao() {
        synchronized (this.lock) {
            if (this.historyDao == null) {
                // The only DAO that is given the preferences.
                this.historyDao = new LicenseDao(this.databaseProvider, this.preferences);
            }
            return this.historyDao;
        }
    }

    @Override
    public final ProductDao getProductDao() {
        synchronized (this.lock) {
            if (this.productDao == null) {
                // Fully qualified because the ProductDao interface in this package has the same
                // simple name.
                this.productDao = new com.velledex.common.cache.impl.ProductDao(this.databaseProvider);
            }
            return this.productDao;
        }
    }

    @Override
    public final ResponseHashStore getResponseHashStore() {
        synchronized (this.lock) {
            if (this.responseHashStore == null) {
                this.responseHashStore = new ResponseHashDao(this.databaseProvider);
            }
            return this.responseHashStore;
        }
    }

    @Override
    public final AccountDao getAccountDao() {
        synchronized (this.lock) {
            if (this.accountDao == null) {
                this.accountDao = new ResourceStatisticDao(this.databaseProvider);
            }
            return this.accountDao;
        }
    }

    @Override
    public final TrafficDao getTrafficDao() {
        synchronized (this.lock) {
            if (this.trafficDao == null) {
                this.trafficDao = new UserStatisticsDao(this.databaseProvider);
            }
            return this.trafficDao;
        }
    }

    /**
     * getTrafficDao and getMonthlyTrafficDao return different TrafficDao implementations held in
     * separate fields, so each keeps its own instance.
     */
    @Override
    public final TrafficDao getMonthlyTrafficDao() {
        synchronized (this.lock) {
            if (this.monthlyTrafficDao == null) {
                // Only this DAO receives the clock and the last-update store; the factory holds
                // them solely to pass them on here.
                this.monthlyTrafficDao = new MonthlyStatisticsStore(this.clock, this.databaseProvider, this.lastUpdateStore);
            }
            return this.monthlyTrafficDao;
        }
    }

    @Override
    public final LogDao getLogDao() {
        synchronized (this.lock) {
            if (this.logDao == null) {
                this.logDao = new WifiSessionDao(this.databaseProvider);
            }
            return this.logDao;
        }
    }

    @Override
    public final ConsistencyDao getConsistencyDao() {
        synchronized (this.lock) {
            if (this.consistencyDao == null) {
                this.consistencyDao = new ServerQuotaDao(this.databaseProvider);
            }
            return this.consistencyDao;
        }
    }

    @Override
    public final ConnectionDao getConnectionDao() {
        synchronized (this.lock) {
            if (this.connectionDao == null) {
                this.connectionDao = new NetworkAccessPointDao(this.databaseProvider);
            }
            return this.connectionDao;
        }
    }
}
