/*
 * Describes the wifi_session_count table, holding per-SSID secured, unsecured and boosted session
 * counts by date. It carries the same posted_to_mmc and attempt_post_to_mmc_date pair found in
 * network_access_point, and supplies one index on date through getIndexes.
 */
package com.velledex.common.database.schema;

import com.velledex.common.db.schema.ColumnDefinition;
import com.velledex.common.db.schema.ColumnDefinition.ColumnType;
import com.velledex.common.db.schema.TableDefinition;

public final class WifiSessionCountTable extends TableDefinition {

	public final static String[] indexes = { "create index idx_wifi_session_count_date on wifi_session_count(date)" };

	public WifiSessionCountTable() {
		super("wifi_session_count", createColumns());
	}

	/**
	 * Returns a new array of ten columns on each call. Every column except _id is declared not
	 * null with no default, so inserts must supply all nine.
	 */
	public static ColumnDefinition[] createColumns() {
		return new ColumnDefinition[] {
				new ColumnDefinition("_id", ColumnType.INTEGER, "primary key autoincrement"),
				new ColumnDefinition("ssid", ColumnType.TEXT, "not null"),
				new ColumnDefinition("secured_count", ColumnType.INTEGER, "not null"),
				new ColumnDefinition("unsecured_count", ColumnType.INTEGER, "not null"),
				new ColumnDefinition("date", ColumnType.INTEGER, "not null"),
				new ColumnDefinition("posted_to_mmc", ColumnType.INTEGER, "not null"),
				new ColumnDefinition("attempt_post_to_mmc_date", ColumnType.INTEGER, "not null"),
				new ColumnDefinition("protected_boosted_count", ColumnType.INTEGER, "not null"),
				new ColumnDefinition("unprotected_boosted_count", ColumnType.INTEGER, "not null"),
				new ColumnDefinition("boosted_session_state", ColumnType.INTEGER, "not null") };
	}

	@Override
	public final String[] getIndexes() {
		return indexes;
	}
}
