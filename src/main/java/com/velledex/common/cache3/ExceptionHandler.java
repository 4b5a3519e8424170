package com.velledex.common.cache3;

import com.velledex.common.db.query.Database;

/**
 * Told of each SQLite error a Database meets, before the error is rethrown to the caller.
 */
public interface ExceptionHandler {
    /**
     * Only informs. The caller still receives the error.
     */
    void onException(Database database, Exception e);
}
