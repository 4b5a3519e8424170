package com.velledex.common.cache.impl;

/**
 * The empty clauses and arguments of a query that has no condition, grouping, order or limit.
 */
public final class QueryDefaults {
    /**
     * Every constant here is null. The NO_ names are aliases of the plain ones.
     */
    public static final String NO_CONDITION = null;
    /**
     * Null, not an empty array as BlacklistColumns.NO_ARGS is.
     */
    public static final String[] NO_COND_ARGS = null;
    public static final String[] SELECTION_ARGS = null;
    public static final String GROUP_BY = null;
    public static final String NO_GROUP_BY = GROUP_BY;
    public static final String HAVING = null;
    public static final String NO_HAVING = HAVING;
    public static final String ORDER_BY = null;
    public static final String NO_ORDER_BY = ORDER_BY;
    public static final String LIMIT = null;
    public static final String NO_LIMIT = LIMIT;

    private QueryDefaults() {
    }
}
