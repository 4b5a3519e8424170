/*
 * Declares the database operations: insert, update and delete on a named table, raw SQL, mapped
 * queries, transactions and row-by-row cursor queries. Mapped queries take a CursorMapper and
 * cursor queries take a CursorFilter.
 */
package com.velledex.common.db.query;

import com.velledex.common.cache3.Refreshable;

import java.sql.SQLException;
import java.util.List;

public interface Database
{
    /**
     * The where clause is passed alongside a separate arguments array, so values can travel apart
     * from the SQL text.
     */
    int update(String table, BindValues values, String whereClause, String[] arguments) throws SQLException;

    int delete(String table, String whereClause, String[] arguments) throws SQLException;

    long insert(String table, BindValues values) throws SQLException;

    <T> T rawQuery(final String sql, final CursorMapper cursorMapper) throws SQLException;
    
    <T> T queryObject(
            String table, String[] columns, CursorMapper mapper, boolean limitTo1) throws SQLException;

    <T> List<T> queryList(String table, String[] columns, CursorMapper mapper) throws SQLException;

    void beginTransaction() throws SQLException;

    void execute(Refreshable operation) throws SQLException;

    void execSql(String sql) throws SQLException;

    /**
     * The table, columns and the groupBy, having, orderBy and limit strings match the parameters
     * of QueryBuilder.buildSelect.
     */
    void queryCursor(
            String table,
            String[] columns,
            String whereClause,
            String[] args,
            String groupBy,
            String having,
            String orderBy,
            String limit,
            CursorFilter cursorHandler) throws SQLException;
}
