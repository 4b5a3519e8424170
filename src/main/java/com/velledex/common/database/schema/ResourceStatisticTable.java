/*
 * Describes the resource_statistic table, five single-column index statements and a ready-made
 * SELECT over its columns. The column definitions are written inline in the constructor, while the
 * query is built once, when the class loads, from a separate name list.
 */
package com.velledex.common.database.schema;

import org.apache.commons.lang3.StringUtils;
import com.velledex.common.db.schema.ColumnDefinition;
import com.velledex.common.db.schema.ColumnDefinition.ColumnType;
import com.velledex.common.db.schema.TableDefinition;

public final class ResourceStatisticTable extends TableDefinition {

	public static final String[] indexes = {
			"create index idx_resource_statistic_domain on resource_statistic(domain)",
			"create index idx_resource_statistic_resource_name on resource_statistic(resource_name)",
			"create index idx_resource_statistic_requests on resource_statistic(requests)",
			"create index idx_resource_statistic_bytes_out on resource_statistic(bytes_out)",
			"create index idx_resource_statistic_last_request_date on resource_statistic(last_request_date)" };

	/**
	 * The order here, not the definition order in the constructor, fixes the result positions:
	 * domain comes before resource_name.
	 */
	private final static String[] columnNames = { "_id", "domain", "resource_name", "requests", "bytes_in",
			"bytes_out", "last_request_date" };

	/**
	 * Joins to SELECT _id, domain, resource_name, requests, bytes_in, bytes_out, last_request_date
	 * FROM resource_statistic ORDER BY domain. columnNames must stay declared above this line,
	 * because static fields are initialized in textual order.
	 */
	public static final String selectQuery = "SELECT " + StringUtils.join(columnNames, ", ")
			+ " FROM resource_statistic ORDER BY domain";

	public ResourceStatisticTable() {
		super("resource_statistic", new ColumnDefinition[] {
				new ColumnDefinition("_id", ColumnType.INTEGER, "primary key autoincrement"),
				new ColumnDefinition("resource_name", ColumnType.TEXT, "not null"),
				new ColumnDefinition("domain", ColumnType.TEXT, "not null"),
				new ColumnDefinition("requests", ColumnType.INTEGER, "not null"),
				new ColumnDefinition("bytes_in", ColumnType.INTEGER, "not null"),
				new ColumnDefinition("bytes_out", ColumnType.INTEGER, "not null"),
				new ColumnDefinition("last_request_date", ColumnType.INTEGER, "not null") });
	}
}
