/*
 * Read access to the current row of a query result, by column index or by column name.
 */
package com.velledex.common.db.query;

import java.sql.SQLException;

public interface RowCursor
{
    long getLong(int columnIndex) throws SQLException;
    long getLong(String columnName) throws SQLException;
    int getInt(int columnIndex) throws SQLException;
    int getInt(String columnName) throws SQLException;
    String getString(int columnIndex) throws SQLException;
    String getString(String columnName) throws SQLException;
    /**
     * Double comes back boxed, unlike the long and int getters.
     */
    Double getDouble(String columnName) throws SQLException;
    boolean isNull(String columnName) throws SQLException;
    boolean getBoolean(String columnName) throws SQLException;
    /**
     * getColumnIndex is the only method that declares no SQLException.
     */
    int getColumnIndex(String columnName);
}
