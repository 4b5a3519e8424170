package com.velledex.common.cache.impl;

import com.velledex.common.cache3.Refreshable;
import com.velledex.common.cache3.SqlStore;
import com.velledex.common.db.query.BindValues;
import com.velledex.common.db.query.CursorFilter;
import com.velledex.common.db.query.CursorMapper;
import com.velledex.common.db.query.DatabaseProvider;
import com.velledex.common.db.query.QueryBuilder;
import com.velledex.common.db.query.RowCursor;
import com.velledex.n.sql.FileKey;

import java.sql.SQLException;
import java.util.List;

/**
 * DAO of the cache-usage database (see CacheUsageDatabase): the files each account holds in the
 * disk cache, in account_sorted_file_list, and the consistency-check settings.
 */
public class AccountFileListDao extends BaseDao implements SqlStore {

    private static final String FILES = "account_sorted_file_list";
    private static final String SETTINGS = "settings";
    private static final String LAST_CONSISTENCY_CHECK_TIME = "last_consistency_check_time";
    private static final String CURRENT_ACCOUNT_ANALYZE = "current_account_analyze";
    /**
     * FileKeyMapper reads these columns by name, so any query it maps must select them.
     */
    private static final String[] FILE_COLUMNS = {"lookup_key", "file_size", "file_timestamp"};

    public AccountFileListDao(final DatabaseProvider databaseProvider) {
        super(databaseProvider);
    }

    @Override
    public int countFiles(final int accountId) throws SQLException {
        open();
        final Long count = database.queryObject("SELECT count(*) AS file_count FROM " + FILES + " WHERE acct_uid=?",
                new String[]{String.valueOf(accountId)}, new LongColumnReader("file_count"), false);
        // A null count reads as 0.
        return count == null ? 0 : count.intValue();
    }

    @Override
    public long getTotalUsage(final int accountId) throws SQLException {
        open();
        final Long total = database.queryObject("SELECT sum(file_size) AS total_size FROM " + FILES + " WHERE acct_uid=?",
                new String[]{String.valueOf(accountId)}, new LongColumnReader("total_size"), false);
        // SQL sum over no rows is NULL, so an account with no files reads as 0.
        return total == null ? 0L : total.longValue();
    }

    @Override
    public FileKey getFile(final int accountId, final String fileId) throws SQLException {
        open();
        // Limited to one row, so if a key is stored twice only one row is returned.
        final String sql = QueryBuilder.buildSelect(FILES, FILE_COLUMNS, "acct_uid=? AND lookup_key=?",
                null, null, null, "1");
        return database.queryObject(sql, new String[]{String.valueOf(accountId), fileId}, new FileKeyMapper(), false);
    }

    /**
     * Hands each file of the account to the callback, oldest first, until it returns false.
     */
    @Override
    public void queryFiles(final int accountId, final CursorFilter rowCallback) throws SQLException {
        open();
        database.queryCursor(FILES, FILE_COLUMNS, "acct_uid=?", new String[]{String.valueOf(accountId)},
                null, null, "file_timestamp ASC", null, rowCallback);
    }

    @Override
    public void upsertFile(final int accountId, final FileKey file) throws SQLException {
        open();
        final BindValues values = new BindValues();
        // A null size is stored as 0.
        values.put("file_size", file.size == null ? 0L : file.size.longValue());
        values.put("file_timestamp", file.timestamp);
        final int rows = database.update(FILES, values, "acct_uid=? AND lookup_key=?",
                new String[]{String.valueOf(accountId), file.fileKey});
        // The update runs first. Only when it matched no row are the key columns added and a row
        // inserted.
        if (rows == 0) {
            values.put("acct_uid", accountId);
            values.put("lookup_key", file.fileKey);
            database.insert(FILES, values);
        }
    }

    @Override
    public void deleteFiles(final int accountId, final List<String> fileNames) throws SQLException {
        refresh(new Refreshable() {
            @Override
            public void refresh() throws SQLException {
                // One DELETE runs per name; an unknown name deletes nothing, and an empty list
                // runs none.
                for (final String fileName : fileNames) {
                    database.delete(FILES, "acct_uid=? AND lookup_key=?",
                            new String[]{String.valueOf(accountId), fileName});
                }
            }
        });
    }

    @Override
    public void deleteAccountFiles(final int accountId) throws SQLException {
        open();
        database.delete(FILES, "acct_uid=?", new String[]{String.valueOf(accountId)});
    }

    @Override
    public long getLastConsistencyCheckTime() throws SQLException {
        final String value = getSetting(LAST_CONSISTENCY_CHECK_TIME);
        // A missing or empty value reads as 0, meaning no check yet; a non-numeric value throws
        // NumberFormatException.
        return value == null || value.length() == 0 ? 0L : Long.parseLong(value);
    }

    @Override
    public void setLastConsistencyCheckTime(final long now) throws SQLException {
        putSetting(LAST_CONSISTENCY_CHECK_TIME, String.valueOf(now));
    }

    @Override
    public void setCurrentAccountAnalyze(final Integer accountId) throws SQLException {
        // Null removes the row, so getCurrentAccountAnalyze returns null again.
        if (accountId == null) {
            open();
            database.delete(SETTINGS, "setting=?", new String[]{CURRENT_ACCOUNT_ANALYZE});
        } else {
            putSetting(CURRENT_ACCOUNT_ANALYZE, String.valueOf(accountId));
        }
    }

    @Override
    public Integer getCurrentAccountAnalyze() throws SQLException {
        final String value = getSetting(CURRENT_ACCOUNT_ANALYZE);
        // A non-numeric value throws NumberFormatException.
        return value == null || value.length() == 0 ? null : Integer.valueOf(value);
    }

    private String getSetting(final String name) throws SQLException {
        open();
        final String sql = QueryBuilder.buildSelect(SETTINGS, new String[]{"value"}, "setting=?", null, null, null, "1");
        return database.queryObject(sql, new String[]{name}, new CursorMapper<String>() {
            @Override
            public String map(final RowCursor cursor) throws SQLException {
                return cursor.getString("value");
            }
        }, false);
    }

    private void putSetting(final String name, final String value) throws SQLException {
        open();
        final BindValues values = new BindValues();
        values.put("value", value);
        // Same pattern as upsertFile: update the value, and insert the setting row only when none
        // matched.
        if (database.update(SETTINGS, values, "setting=?", new String[]{name}) == 0) {
            values.put("setting", name);
            database.insert(SETTINGS, values);
        }
    }

    static final class FileKeyMapper implements CursorMapper<FileKey> {
        @Override
        public FileKey map(final RowCursor cursor) throws SQLException {
            return new FileKey(cursor.getString("lookup_key"), cursor.getLong("file_size"),
                    cursor.getLong("file_timestamp"));
        }
    }
}
