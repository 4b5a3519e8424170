package com.velledex.common.cache3;

import java.sql.SQLException;

/**
 * The remaining server quota (implemented by ServerQuotaDao).
 */
public interface ConsistencyDao extends TransactionalStore {
    /**
     * Opens the store if it is not open yet.
     */
    void open() throws java.sql.SQLException;

    long getRemainingQuota() throws SQLException;

    /**
     * The quota is one long value, read back by getRemainingQuota.
     */
    void setRemainingQuota(long remaining) throws SQLException;
}
