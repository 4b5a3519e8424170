/*
 * Creates one AccountFileListDao on the first getStore call and returns that same instance
 * afterwards. The private lock makes concurrent first calls share a single store.
 */
package com.velledex.common.cache3;

import com.velledex.common.cache.impl.AccountFileListDao;
import com.velledex.common.db.query.DatabaseProvider;

/**
 * A lazy store provider
 */
public final class LazyStoreProvider implements SqlStoreProvider {
	private final Object lock = new Object();
	private final DatabaseProvider databaseProvider;
	private SqlStore store;

	public LazyStoreProvider(final DatabaseProvider databaseProvider) {
		this.databaseProvider = databaseProvider;
	}

	@Override
    public final SqlStore getStore() {
        synchronized (this.lock) {
            if (this.store == null) {
                this.store = new AccountFileListDao(this.databaseProvider);
            }
            return this.store;
        }
    }
}
