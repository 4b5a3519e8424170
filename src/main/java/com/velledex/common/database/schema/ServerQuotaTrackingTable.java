/*
 * Describes the server_quota_tracking table with one quota_remaining column, and supplies through
 * getInitializations an insert that seeds a first row with a quota of 0.
 */
package com.velledex.common.database.schema;

import com.velledex.common.db.schema.ColumnDefinition;
import com.velledex.common.db.schema.ColumnDefinition.ColumnType;
import com.velledex.common.db.schema.TableDefinition;

public final class ServerQuotaTrackingTable extends TableDefinition {

	public static final String[] initializations = {"insert into server_quota_tracking (quota_remaining) values (0)"};
	
	/**
	 * Private: outside code can only use the no-argument constructor, which fixes the name and the
	 * columns.
	 */
	private ServerQuotaTrackingTable(String tableName, ColumnDefinition[] columnDefinitions) {
		super(tableName, columnDefinitions);
		
	}
	
	public ServerQuotaTrackingTable() {
		this("server_quota_tracking", new ColumnDefinition[]{ 
          new ColumnDefinition("_id", ColumnType.INTEGER, "primary key autoincrement"),
          new ColumnDefinition("quota_remaining", ColumnType.INTEGER, "not null")});
	}

	@Override
  public final String[] getInitializations() {
	    return initializations;
  }
  
}
