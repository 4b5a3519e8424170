/*
 * Hands out Database wrappers over one lazily built SQLite open helper. On first use, getDatabase
 * creates a CacheOpenHelper under a lock. It then opens the writable database outside the lock and
 * wraps it in a new SqlDatabase on each call, with the helper also serving as that wrapper's
 * exception handler.
 */
package com.velledex.common.cache3;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velledex.common.logging.NetworkProbe;
import com.velledex.common.cache.impl.DatabaseSchema;
import com.velledex.common.db.query.Database;
import com.velledex.common.db.query.DatabaseProvider;

/**
 * Provides a {@linkplain SQLiteDatabase}.
 */
public final class SqlDatabaseProvider implements DatabaseProvider {
    private final Context context;
    private final DatabaseSchema schema;
    private final NetworkProbe probe;
    private SQLiteOpenHelper openHelper;
    private final Object lock = new Object();

    public SqlDatabaseProvider(final Context context, final DatabaseSchema schema,
                               final NetworkProbe probe) {
        this.context = context;
        this.schema =  schema;
        this.probe = probe;
    }

    /**
     * Gets a writable database object.
     */
    @Override
    public final Database getDatabase() {
        SQLiteOpenHelper localRef;
        synchronized (this.lock) {
            if (this.openHelper == null) {
                this.openHelper = new CacheOpenHelper(this.context, this.schema, this.probe);
            }
            localRef = this.openHelper;
        }
        SQLiteDatabase db = localRef.getWritableDatabase();
        // The cast holds because only a CacheOpenHelper is ever stored in openHelper.
        return new SqlDatabase(db, this.probe, (CacheOpenHelper) localRef);
    }
}
