/*
 * Converts the row under a cursor into a result object.
 */
package com.velledex.common.db.query;

import java.sql.SQLException;

public interface CursorMapper<T>
{
    T map(RowCursor cursor) throws SQLException;
}
