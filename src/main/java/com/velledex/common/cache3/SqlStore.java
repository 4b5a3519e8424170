/*
 * Interface for per-account file records: counting them, fetching one by ID, streaming them
 * through a CursorFilter, upserting, deleting, and a total usage figure. It also keeps a last
 * consistency check time and a nullable current account ID, and adds open to the transactional
 * store contract.
 */
package com.velledex.common.cache3;

import java.sql.SQLException;
import java.util.List;

import com.velledex.n.sql.FileKey;
import com.velledex.common.db.query.CursorFilter;

/**
 * SQL-specific {@linkplain com.velledex.common.cache3.TransactionalStore}.
 */
public interface SqlStore extends TransactionalStore {
    /**
     * Opens the store if it is not open yet.
     */
    void open() throws SQLException;

    int countFiles(int accountId) throws SQLException;

    long getLastConsistencyCheckTime() throws SQLException;

    FileKey getFile(int accountId, String fileId) throws SQLException;

    void queryFiles(int accountId, CursorFilter rowCallback) throws SQLException;

    void upsertFile(int accountId, FileKey file) throws SQLException;

    void deleteFiles(int accountId, List<String> fileNames) throws SQLException;

    void setLastConsistencyCheckTime(long now) throws SQLException;

    void setCurrentAccountAnalyze(Integer accountId) throws SQLException;

    Integer getCurrentAccountAnalyze() throws SQLException;

    long getTotalUsage(int accountId) throws SQLException;

    void deleteAccountFiles(int accountId)throws  SQLException;
}
