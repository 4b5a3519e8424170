/*
 * Callback given the database and each row of a query.
 */
package com.velledex.common.db.query;

import java.sql.SQLException;

public interface CursorFilter
{
    boolean accept(Database database, RowCursor cursor) throws SQLException;
}
