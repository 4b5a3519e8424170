package com.velledex.n.sql;

import java.util.List;

public final class SqlQueries {

    /**
     * Build the where clause for lookup_key query.
     *
     * @param keys the keys used in the query.
     * @return the WHERE clause
     */
    public static String buildLookupClause(List<String> keys) {
		final StringBuilder result = new StringBuilder();
		// A null key becomes the text "null" through String.valueOf, so it matches a stored key of
		// that literal text.
		for (String key : keys) {
			// quotes are doubled so a key cannot end the SQL literal early
			result.append("lookup_key='")
				  .append(String.valueOf(key).replace("'", "''"))
				  .append("' or ");
		}
		if (keys.size() > 0) {
			// The trailing "or " is three characters, leaving a final space; with two keys the
			// clause is "lookup_key='a' or lookup_key='b' ", and an empty list gives an empty
			// string.
			result.delete(result.length() - 3, result.length());
		}
		return result.toString();
	}

	public static String settingValueQuery() {
		final StringBuilder result = new StringBuilder();
		result.append("select ");
		// The setting name is bound to the single placeholder rather than concatenated.
		result.append("value from settings where setting = ?");
		return result.toString();
	}
}
