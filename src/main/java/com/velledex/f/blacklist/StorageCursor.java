/*
 * Forwards each call to a BlacklistStore: reset calls markUsed then setLastCleanup(0), getText
 * returns the store's next entry, and getOffset returns its count.
 */
package com.velledex.f.blacklist;

import com.velledex.device.BlacklistStore;

import java.sql.SQLException;

public final class StorageCursor {
	int lineCount = 0;
	final BlacklistStore cursor;

	public StorageCursor(BlacklistStore c) {
		this.cursor = c;
	}

	public final void reset() throws SQLException {
		cursor.markUsed("");
		cursor.setLastCleanup(0L);
	}
	
	public final String getText() throws SQLException {
		return cursor.getNextEntry();
	};
	
	public final long getOffset() throws SQLException {
		return cursor.count();
	};
}
