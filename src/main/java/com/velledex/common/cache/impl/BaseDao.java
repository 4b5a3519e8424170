package com.velledex.common.cache.impl;

import com.velledex.common.cache3.Refreshable;
import com.velledex.common.db.query.Database;
import com.velledex.common.db.query.DatabaseProvider;

import java.sql.SQLException;

/**
 * Base of the SQLite DAOs: holds the provider and opens the database on first use.
 */
public abstract class BaseDao {
    protected final DatabaseProvider databaseProvider;
    protected Database database;

    protected BaseDao(final DatabaseProvider databaseProvider) {
        this.databaseProvider = databaseProvider;
    }

    /**
     * Opens the database if it is not open yet.
     */
    public void open() throws SQLException {
        // The same lock as close(), so the null check and the assignment act as one step and the
        // provider is asked for the database at most once until close() drops it.
        synchronized (this) {
            if (this.database == null) {
                this.database = this.databaseProvider.getDatabase();
            }
        }
    }

    /**
     * Drops the open database, so that the next open() opens it again (after a database error).
     */
    public void close() {
        // The next open() fetches the database from the provider again.
        synchronized (this) {
            this.database = null;
        }
    }

    /**
     * Verifies the store is open by opening it.
     */
    public void checkOpen() throws SQLException {
        open();
    }

    /**
     * Runs the work in one transaction.
     */
    protected void refresh(final Refreshable work) throws SQLException {
        // Opening first lets work be handed in before any other call has opened the store.
        open();
        this.database.execute(work);
    }

    public void execute(final Refreshable work) throws SQLException {
        refresh(work);
    }
}
