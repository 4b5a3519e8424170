package com.velledex.common.cache3;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velledex.common.cache.impl.DatabaseSchema;
import com.velledex.common.db.query.Database;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.core.logging.LoggerFactory2;

import java.sql.SQLException;

import org.slf4j.Logger;

/**
 * Opens the SQLite file a DatabaseSchema names, creating its tables on first use and upgrading
 * them when the schema version grows. Also the handler of the errors its databases meet: they are
 * logged.
 */
public final class CacheOpenHelper extends SQLiteOpenHelper implements ExceptionHandler {
    private static final Logger logger = LoggerFactory2.INSTANCE.getLogger(CacheOpenHelper.class.getSimpleName());
    private final DatabaseSchema schema;
    private final NetworkProbe probe;

    public CacheOpenHelper(final Context context, final DatabaseSchema schema, final NetworkProbe probe) {
        // SQLiteOpenHelper compares this version with the file's version. Raising it makes
        // onUpgrade run on the next open.
        super(context, schema.getDatabaseFilename(), null, schema.getDatabaseVersion());
        this.schema = schema;
        this.probe = probe;
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        try {
            // Tables are created through a SqlDatabase that reports to this helper, so errors
            // during creation are logged as well.
            this.schema.createTables(new SqlDatabase(db, this.probe, this));
        } catch (SQLException e) {
            // The open-helper callbacks cannot throw the checked SQLException, so it is rethrown
            // as Android's unchecked one, with the cause kept.
            throw new android.database.SQLException("Unable to create " + this.schema.getDatabaseName(), e);
        }
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        try {
            // The schema gets both version numbers and must step from the old one to the new one
            // itself.
            this.schema.upgrade(new SqlDatabase(db, this.probe, this), oldVersion, newVersion);
        } catch (SQLException e) {
            throw new android.database.SQLException("Unable to upgrade " + this.schema.getDatabaseName(), e);
        }
    }

    @Override
    public void onException(final Database database, final Exception e) {
        // Only logs. The error still reaches the caller.
        logger.error("Database error in " + this.schema.getDatabaseName(), e);
    }
}
