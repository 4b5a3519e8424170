/*
 * Describes the products table: the constructor hands the name products and the column array from
 * createColumns to TableDefinition. No index statements are declared here.
 */
package com.velledex.common.database.schema;

import com.velledex.common.db.schema.ColumnDefinition;
import com.velledex.common.db.schema.ColumnDefinition.ColumnType;
import com.velledex.common.db.schema.TableDefinition;

public final class ProductsTable extends TableDefinition {

	public ProductsTable() {
		super("products", createColumns());
	}

	/**
	 * Public and static, so the column list can be built without an instance, and each call
	 * returns a new array. Only short_description, long_description and terms_and_conditions may
	 * be null.
	 */
	public static ColumnDefinition[] createColumns() {
		return new ColumnDefinition[] {
				new ColumnDefinition("_id", ColumnType.INTEGER, "primary key autoincrement"),
				new ColumnDefinition("product_id", ColumnType.TEXT, "not null"),
				new ColumnDefinition("product_name", ColumnType.TEXT, "not null"),
				new ColumnDefinition("oid", ColumnType.INTEGER, "not null"),
				new ColumnDefinition("short_description", ColumnType.TEXT, "null"),
				new ColumnDefinition("long_description", ColumnType.TEXT, "null"),
				new ColumnDefinition("terms_and_conditions", ColumnType.TEXT, "null"),
				new ColumnDefinition("product_category", ColumnType.TEXT, "not null"),
				new ColumnDefinition("create_date", ColumnType.INTEGER, "not null"),
				new ColumnDefinition("update_date", ColumnType.INTEGER, "not null"),
				new ColumnDefinition("product_billing", ColumnType.TEXT, "not null") };
	}
}
