/*
 * Runs queries, inserts, updates, deletes and transactions against an Android SQLiteDatabase for
 * the Database interface. Query methods wrap each result Cursor in a CursorRow, hand rows to a
 * CursorMapper or CursorFilter, and close the cursor in a finally block. Every caught
 * android.database.SQLException goes to reportError and is rethrown as a checked
 * java.sql.SQLException. reportError may exit the process; otherwise it notifies the
 * ExceptionHandler, if one is set, and then the NetworkProbe.
 */
package com.velledex.common.cache3;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

import com.velledex.common.logging.NetworkProbe;
import com.velledex.common.db.query.BindValues;
import com.velledex.common.db.query.CursorFilter;
import com.velledex.common.db.query.CursorMapper;
import com.velledex.common.db.query.Database;
import com.velledex.core.logging.LoggerFactory2;

/**
 * Database interop class.
 */
public class SqlDatabase implements Database {
    private static final Logger logger = LoggerFactory2.INSTANCE.getLogger(SqlDatabase.class.getSimpleName());
    private final SQLiteDatabase db;
    private final NetworkProbe probe;
    /**
     * May be null; reportError skips it in that case.
     */
    private final ExceptionHandler exceptionHandler;

    public SqlDatabase(final SQLiteDatabase db, final NetworkProbe probe,
                       final ExceptionHandler exceptionHandler) {
        this.db = db;
        this.probe = probe;
        this.exceptionHandler = exceptionHandler;
    }

    /**
     * Issues a query and returns list of objects
     *
     * @param sql         The query
     * @param params      array of values of arguments
     * @param cursorMapper mapper to convert result into object
     * @return the mapped rows
     */

    @Override
    public final <T> List<T> queryList(String sql, String[] params, CursorMapper cursorMapper)
            throws SQLException {
        // A LinkedList keeps rows in cursor order, and an empty result gives an empty list, never
        // null.
        final List<T> result = new LinkedList<T>();
        try {
            // params fill the ? placeholders in order; a null array means there are none.
            Cursor cursor = this.db.rawQuery(sql, params);
            try {
                // One CursorRow serves every row, because it reads whatever position the cursor is
                // on when the mapper runs.
                CursorRow row = new CursorRow(cursor);
                if (cursor.moveToFirst()) {
                    do {
                        T val = (T) cursorMapper.map(row);
                        result.add(val);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
            return result;
        } catch (android.database.SQLException e) {
            this.reportError(e);
            throw new SQLException(e);
        }
    }

    @Override
    public final void queryCursor(String tableName, String[] columns, String where, String[] selectionArgs, String groupBy, String having, String orderBy, String limit, CursorFilter filter)
            throws SQLException {
        try {
            // Each null argument leaves that clause out of the generated SELECT, and limit is text
            // such as "10".
            Cursor cursor = this.db.query(tableName, columns, where, selectionArgs,
                    groupBy, having, orderBy, limit);
            try {
                CursorRow row = new CursorRow(cursor);
                if (cursor.moveToFirst()) {
                    do {
                        // A filter that returns false ends the scan early, and the finally block
                        // still closes the cursor.
                        if (!filter.accept(this, row)) {
                            return;
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        } catch (android.database.SQLException e) {
            this.reportError(e);
            throw new SQLException(e);
        }
    }


    /**
     * execute a query and returns single object
     *
     * @param sql         The query
     * @param params      array of values of arguments
     * @param cursorMapper The result mapper
     * @param log         To log diagnostic info or not
     * @return the mapped first row, or null if there is no row
     */
    @Override
    public final <T> T queryObject(String sql, String[] params, CursorMapper cursorMapper, boolean log)
            throws SQLException {
        T val = null;
        try {
            Cursor cursor = this.db.rawQuery(sql, params);
            if (log) {
                logger.info("cursor: {}", DatabaseUtils.dumpCursorToString(cursor));
            }
            try {
                // No row gives null rather than an exception, unlike rawQuery below.
                if (cursor.moveToFirst()) {
                    CursorRow row = new CursorRow(cursor);
                    val = (T) cursorMapper.map(row);
                }
            } finally {
                cursor.close();
            }
        } catch (android.database.SQLException e) {
            this.reportError(e);
            throw new SQLException(e);
        }
        return val;
    }

    /**
     * Inserts a row and return its ID in the database
     */

    @Override
    public final long insert(String table, BindValues bindValues) throws SQLException {
        // Conversion happens before the try block, so it runs outside the error reporting.
        ContentValues contentValues = toContentValues(bindValues);
        try {
            // insertOrThrow returns the new row ID and throws on failure instead of returning -1.
            long id = this.db.insertOrThrow(table, null, contentValues);
            return id;
        } catch (android.database.SQLException e) {
            this.reportError(e);
            throw new SQLException(e);
        }
    }

    /**
     * Updates a row that matches a criteria
     */
    @Override
    public final int update(String table, BindValues bindValues, String where, String[] whereArgs)
            throws SQLException {
        ContentValues contentValues = toContentValues(bindValues);
        try {
            // Returns how many rows matched the where clause and were changed.
            return this.db.update(table, contentValues, where, whereArgs);
        } catch (android.database.SQLException e) {
            this.reportError(e);
            throw new SQLException(e);
        }
    }

    /**
     * Copies BindValues into ContentValues using the declared type from getType, not the value's
     * runtime class. Integer, Long, Double, Byte, Float, Short, Boolean and String are copied. A
     * key declared as any other class, including other Number subclasses, is skipped silently and
     * never reaches the table.
     */
    private static ContentValues toContentValues(BindValues bindValues) {
        ContentValues contentValues = new ContentValues();
        Map<String, Object> values = bindValues.getValues();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            Class<? extends Number> numberClass = Number.class;
            Class<?> type = bindValues.getType(key);

            if (numberClass.isAssignableFrom(type)) {
                if (Integer.class.equals(type)) {
                    contentValues.put(key, (Integer) value);
                } else if (Long.class.equals(type)) {
                    contentValues.put(key, (Long) value);
                } else if (Double.class.equals(type)) {
                    contentValues.put(key, (Double) value);
                } else if (Byte.class.equals(type)) {
                    contentValues.put(key, (Byte) value);
                } else if (Float.class.equals(type)) {
                    contentValues.put(key, (Float) value);
                } else if (Short.class.equals(type)) {
                    contentValues.put(key, (Short) value);
                }

            } else if (Boolean.class.equals(type)) {
                contentValues.put(key, (Boolean) value);
            } else if (String.class.equals(type)) {
                contentValues.put(key, (String) value);
            }
        }
        return contentValues;
    }

    /**
     * Delete a row that matches a criteria
     */

    @Override
    public final int delete(String table, String where, String[] args)
            throws SQLException {
        try {
            // Returns the number of rows deleted.
            return this.db.delete(table, where, args);
        } catch (android.database.SQLException e) {
            this.reportError(e);
            throw new SQLException(e);
        }
    }


    /**
     * Executes SQL that does not return a result set
     */
    @Override
    public final void execSql(String sql) throws SQLException {
        try {
            // Takes one statement with no bind arguments, so any values must already be in the SQL
            // text.
            this.db.execSQL(sql);
        } catch (android.database.SQLException e) {
            this.reportError(e);
            throw new SQLException(e);
        }
    }

    /**
     * Query a single object from the database
     *
     * @param sql SQL query
     * @param mapper The result mapper
     * @return the mapped first row
     */
    @Override
    public final <T> T rawQuery(String sql, CursorMapper mapper) throws SQLException {
        T t = null;
        try {
            // No bind arguments are passed, so sql must be complete as given.
            Cursor cursor = db.rawQuery(sql, null);
            try {
                if (cursor.moveToFirst()) {
                    CursorRow row = new CursorRow(cursor);
                    t = (T) mapper.map(row);
                } else {
                    // An empty result is an error here. This java.sql.SQLException is not an
                    // Android one, so it skips the catch below and never reaches reportError.
                    throw new SQLException("No result from query");
                }
            } finally {
                cursor.close();
            }
        } catch (android.database.SQLException e) {
            this.reportError(e);
            throw new SQLException(e);
        }
        return t;
    }

    @Override
    public final void execute(Refreshable refreshable)
            throws SQLException {
        // Runs the callback in a transaction: begin, refresh, mark successful, then end in
        // finally. If refresh throws, setTransactionSuccessful is never called, so endTransaction
        // rolls the work back.
        try {
            this.db.beginTransaction();
        } catch (android.database.SQLException e) {
            this.reportError(e);
            throw new SQLException(e);
        }
        try {
            refreshable.refresh();
            try {
                this.db.setTransactionSuccessful();
            } catch (IllegalStateException e) {
                // Wrapped without calling reportError, so the handler and the probe do not see
                // this case.
                throw new SQLException(e);
            } catch (android.database.SQLException e) {
                this.reportError(e);
                throw new SQLException(e);
            }
        } finally {
            // Runs whether refresh succeeded or not, keeping begin and end paired.
            this.endTransaction();
        }
    }

    @Override
    public final void beginTransaction() throws SQLException {
        // Only checks, with assertions on, that the database is open. It starts no transaction;
        // execute begins its own.
        assert this.db.isOpen();
    }

    private void endTransaction() throws SQLException {
        try {
            // Commits if the transaction was marked successful; otherwise rolls back.
            this.db.endTransaction();
        } catch (android.database.SQLException e) {
            this.reportError(e);
            throw new SQLException(e);
        }
    }

    private void reportError(Exception e) {
        String message = e.getMessage();
        // A message containing the text "code 1032" ends the process with status 1, so neither the
        // handler nor the probe is reached.
        if (message != null && message.contains("code 1032")) {
            System.exit(1);
        } else if (exceptionHandler != null) {
            this.exceptionHandler.onException(this, e);
        }
        // Every other reported error reaches the probe, whether or not a handler is set.
        this.probe.fail(e);
    }
}
