/*
 * Describes the response_hash_request table, which links a request URL and its header text to a
 * row of response_hash through hash_id, plus one composite index over those three columns.
 */
package com.velledex.common.database.schema;

import com.velledex.common.db.schema.ColumnDefinition;
import com.velledex.common.db.schema.ColumnDefinition.ColumnType;
import com.velledex.common.db.schema.ForeignKeyColumn;
import com.velledex.common.db.schema.TableDefinition;

public final class ResponseHashRequestTable extends TableDefinition {

	public static final String[] indexes = { "create index idx_response_hash_request_request_url_request_headers_hash_id on response_hash_request(request_url,request_headers,hash_id)" };
	
	public ResponseHashRequestTable() {
		// hash_id appears twice: once as an integer column with a null constraint argument, and
		// once as a ForeignKeyColumn naming response_hash._id.
		super("response_hash_request", new ColumnDefinition[] {
				new ColumnDefinition("_id", ColumnType.INTEGER, "primary key autoincrement"),
				new ColumnDefinition("request_url", ColumnType.TEXT, "not null"),
				new ColumnDefinition("request_headers", ColumnType.TEXT, "not null"),
				new ColumnDefinition("hash_id", ColumnType.INTEGER, null),
				new ForeignKeyColumn("hash_id", "response_hash", "_id") });
	}
}
