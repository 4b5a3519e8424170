package com.velledex.common.cache.impl;

/**
 * The empty clauses and arguments passed to QueryBuilder.buildSelect and the query methods where a
 * query has no GROUP BY, HAVING, ORDER BY or LIMIT part, or no arguments.
 */
public final class BlacklistColumns {
    /**
     * Every clause constant here is null. The lower-case names are aliases of the same null
     * values.
     */
    public static final String GROUP_BY = null;
    public static final String HAVING = null;
    public static final String ORDER_BY = null;
    public static final String LIMIT = null;
    public static final String DEFAULT = null;
    public static final String groupBy = GROUP_BY;
    public static final String having = HAVING;
    public static final String orderBy = ORDER_BY;
    public static final String limit = LIMIT;
    /**
     * An empty array, whereas QueryDefaults.NO_COND_ARGS is null.
     */
    public static final String[] NO_ARGS = new String[0];

    private BlacklistColumns() {
    }
}
