/*
 * Describes the response_hash table of per-account response hashes and sizes, and supplies its
 * single composite index through getIndexes.
 */
package com.velledex.common.database.schema;

import com.velledex.common.db.schema.ColumnDefinition;
import com.velledex.common.db.schema.ColumnDefinition.ColumnType;
import com.velledex.common.db.schema.TableDefinition;

public final class ResponseHashTable extends TableDefinition {

	public static final String[] indexes = { "create index idx_response_hash_account_uid_response_hash_response_size on response_hash(account_uid,response_hash,response_size)" };

	@Override
  public final String[] getIndexes() {
	    // Returns the shared static array itself, so any change to its elements is seen by every
	    // later caller.
	    return indexes;
  }
  
	public ResponseHashTable() {
		super("response_hash", new ColumnDefinition[] {
				new ColumnDefinition("_id", ColumnType.INTEGER, "primary key autoincrement"),
				new ColumnDefinition("account_uid", ColumnType.INTEGER, "not null"),
				new ColumnDefinition("response_hash", ColumnType.TEXT, "not null"),
				new ColumnDefinition("response_size", ColumnType.INTEGER, "not null") });
	}
}
