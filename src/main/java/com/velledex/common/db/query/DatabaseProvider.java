/*
 * Supplies a Database instance to callers.
 */
package com.velledex.common.db.query;

import java.sql.SQLException;

public interface DatabaseProvider
{
    Database getDatabase() throws SQLException;
}
