/*
 * Contract shared by MessageStore and SqlStore: an open check and callback execution.
 */
package com.velledex.common.cache3;

import java.sql.SQLException;

public interface TransactionalStore {
	void checkOpen() throws SQLException;
    void execute(Refreshable callback) throws SQLException;
}
