package com.velledex.common.cache3;

import com.velledex.common.cache.impl.DomainBlacklistDao;
import com.velledex.common.db.query.DatabaseProvider;

/**
 * Creates the blacklist store on first use and returns that same instance afterwards.
 */
public final class CacheStoreProvider implements CacheStoreProvider2 {
    private final Object lock = new Object();
    private final DatabaseProvider databaseProvider;
    private CacheStore store;

    public CacheStoreProvider(final DatabaseProvider databaseProvider) {
        this.databaseProvider = databaseProvider;
    }

    @Override
    public final CacheStore getStore() {
        // A private lock rather than this, so outside code that locks the provider cannot stall
        // getStore.
        synchronized (this.lock) {
            if (this.store == null) {
                // Created at most once. Every later call returns this same DAO.
                this.store = new DomainBlacklistDao(this.databaseProvider);
            }
            return this.store;
        }
    }
}
