/*
 * Describes the network_access_point table as a TableDefinition: the constructor passes the table
 * name and the column array built by createColumns, and a static array holds one index statement
 * over the three required identifying text columns.
 */
package com.velledex.common.database.schema;

import com.velledex.common.db.schema.ColumnDefinition;
import com.velledex.common.db.schema.ColumnDefinition.ColumnType;
import com.velledex.common.db.schema.TableDefinition;

public final class NetworkAccessPointTable extends TableDefinition {

	/**
	 * This is a plain create index, not create unique index, so the database does not reject a
	 * repeated (ap_type, network_access_point_id, network_id) triple, whatever the index name
	 * says.
	 */
	public static final String[] indexes = { "create index idx_network_access_point_uniq on network_access_point(ap_type,network_access_point_id,network_id)" };

	public NetworkAccessPointTable() {
		super("network_access_point", createColumns());
	}

	public static ColumnDefinition[] createColumns() {
		return new ColumnDefinition[] {
				new ColumnDefinition("_id", ColumnType.INTEGER, "primary key autoincrement"),
				new ColumnDefinition("ap_type", ColumnType.TEXT, "not null"),
				new ColumnDefinition("network_access_point_id", ColumnType.TEXT, "not null"),
				new ColumnDefinition("network_id", ColumnType.TEXT, "not null"),
				new ColumnDefinition("cell_type", ColumnType.TEXT, "null"),
				new ColumnDefinition("latitude", ColumnType.REAL, "null"),
				new ColumnDefinition("longitude", ColumnType.REAL, "null"),
				new ColumnDefinition("more_info_client", ColumnType.TEXT, "null"),
				new ColumnDefinition("posted_to_mmc", ColumnType.INTEGER, "not null"),
				new ColumnDefinition("attempt_post_to_mmc_date", ColumnType.INTEGER, "not null"),
				new ColumnDefinition("create_date", ColumnType.INTEGER, "not null") };
	}
}
