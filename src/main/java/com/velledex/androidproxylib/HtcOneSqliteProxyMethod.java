package com.velledex.androidproxylib;

/**
 * The SQLite method on devices that keep the proxy in the settings database's global table.
 */
public final class HtcOneSqliteProxyMethod extends SqliteProxyMethod {
	public HtcOneSqliteProxyMethod() {
		// Only the table changes from the inherited "secure"; the database path stays the same.
		tableName = "global";
	}

	@Override
	protected final String getScopeName() {
		return "SQLite HTC One";
	}
}
