/*
 * Maps a row to the long value of one column, whose name is fixed at construction, and returns it
 * boxed as a Long for any CursorMapper query.
 */
package com.velledex.common.cache.impl;

import com.velledex.common.db.query.CursorMapper;
import com.velledex.common.db.query.RowCursor;

import java.sql.SQLException;

public final class LongColumnReader implements CursorMapper
{
    private final String columnName;

    public LongColumnReader(final String columnName)
    {
        this.columnName = columnName;
    }

    @Override
    public final Object map(final RowCursor rs) throws SQLException
    {
        return rs.getLong(this.columnName);
    }
}
