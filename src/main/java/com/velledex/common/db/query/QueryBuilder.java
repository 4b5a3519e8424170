/*
 * Assembles a SELECT statement by string concatenation, adding each optional clause only when it
 * has text.
 */
package com.velledex.common.db.query;

import org.apache.commons.lang3.StringUtils;

public final class QueryBuilder
{
    public static String buildSelect(
            String table,
            String[] columns,
            String whereClause,
            String groupBy,
            String having,
            String orderBy,
            String limit)
    {
        // Columns are joined with a comma and a space; for example, setting and value give "SELECT
        // setting, value FROM settings".
        String sql = "SELECT " + StringUtils.join(columns, ", ") + " FROM " + table;

        // trimToNull turns null, empty and whitespace-only input into null, so a blank clause adds
        // nothing to the SQL. Clauses are appended in SQL's required order; for example, where "
        // id = 1 ", orderBy "id" and limit "1" give "... FROM settings WHERE id = 1 ORDER BY id
        // LIMIT 1".
        String sanitizedWhere = StringUtils.trimToNull(whereClause);
        if (sanitizedWhere != null)
            sql += " WHERE " + sanitizedWhere;

        String sanitizedGrouBy = StringUtils.trimToNull(groupBy);
        if (sanitizedGrouBy != null)
            sql += " GROUP BY " + sanitizedGrouBy;

        String sanitizedHaving = StringUtils.trimToNull(having);
        if (sanitizedHaving != null)
            sql += " HAVING " + sanitizedHaving;

        String sanitizedOrderBy = StringUtils.trimToNull(orderBy);
        if (sanitizedOrderBy != null)
            sql += " ORDER BY " + sanitizedOrderBy;

        String sanitizedLimit = StringUtils.trimToNull(limit);
        if (sanitizedLimit != null)
            sql += " LIMIT " + sanitizedLimit;

        return sql;
    }
}
