package com.velledex.cache4;

import java.sql.SQLException;

/**
 * The remaining data-compression server quota: read and charged by the proxy request router,
 * read by the whitelist capabilities, written back to the database by the data usage aggregator.
 */
public interface ServerQuotaOperations {

    /**
     * The remaining quota in bytes; consume and reset change what this returns.
     */
    long getRemaining() throws SQLException;

    /** Adds delta (negative to charge bytes) and returns the new remaining quota, never below 0. */
    long consume(long delta) throws SQLException;

    /** Ends the quota: nothing remains. */
    void reset() throws SQLException;

    /** Writes the tracked remaining quota to the database. */
    void flush() throws SQLException;
}
