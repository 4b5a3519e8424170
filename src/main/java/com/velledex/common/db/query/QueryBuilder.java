package com.velledex.common.db.query;

import com.velledex.core.util.StringUtils;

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
        // Columns and table are inserted unchecked, so callers must pass real identifiers.
        String sql = "SELECT " + StringUtils.join(columns, ", ") + " FROM " + table;

        // Each clause is appended only when sanitize returns non-null, so absent parts leave no
        // dangling keyword.
        String sanitizedWhere = StringUtils.sanitize(whereClause);
        if (sanitizedWhere != null)
            sql += " WHERE " + sanitizedWhere;

        String sanitizedGrouBy = StringUtils.sanitize(groupBy);
        if (sanitizedGrouBy != null)
            sql += " GROUP BY " + sanitizedGrouBy;

        String sanitizedHaving = StringUtils.sanitize(having);
        if (sanitizedHaving != null)
            sql += " HAVING " + sanitizedHaving;

        // Clauses are appended in the order SQL requires: WHERE, GROUP BY, HAVING, ORDER BY,
        // LIMIT.
        String sanitizedOrderBy = StringUtils.sanitize(orderBy);
        if (sanitizedOrderBy != null)
            sql += " ORDER BY " + sanitizedOrderBy;

        String sanitizedLimit = StringUtils.sanitize(limit);
        if (sanitizedLimit != null)
            sql += " LIMIT " + sanitizedLimit;

        return sql;
    }
}
