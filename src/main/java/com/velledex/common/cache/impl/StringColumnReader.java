/*
 * Maps a row to the value of one column named at construction, read with getInt and returned boxed
 * as an Integer, so callers must cast the result to Integer.
 */
package com.velledex.common.cache.impl;

import com.velledex.common.db.query.CursorMapper;
import com.velledex.common.db.query.RowCursor;

import java.sql.SQLException;

/**
 * Reads the int value of the column given by name.
 */
public final class StringColumnReader implements CursorMapper
{
    private final String columnName;

    public StringColumnReader(final String columnName)
    {
        this.columnName = columnName;
    }

    @Override
    public final Object map(final RowCursor rs) throws SQLException
    {
        return rs.getInt(this.columnName);
    }
}
