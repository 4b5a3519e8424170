package com.velledex.common.cache3;

import java.sql.SQLException;

/**
 * A unit of database work run in one transaction (see Database.execute).
 */
public interface Refreshable {
    /**
     * Called by Database.execute inside the transaction it runs.
     */
    void refresh() throws SQLException;
}
