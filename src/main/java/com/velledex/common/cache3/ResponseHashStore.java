package com.velledex.common.cache3;

import com.velledex.common.cachestats.RepeatResponseStats;
import com.velledex.q.error.WrappedException;
import java.sql.SQLException;

/**
 * Hashes of responses, to find repeated downloads (implemented by ResponseHashDao).
 */
public interface ResponseHashStore extends TransactionalStore {
    /**
     * Opens the store if it is not open yet.
     */
    void open() throws java.sql.SQLException;

    /**
     * Can throw WrappedException as well as SQLException, unlike the other methods here.
     */
    RepeatResponseStats findAccountStats(int accountUid) throws SQLException, WrappedException;

    void deleteAll() throws SQLException;

    void deleteByDomain(String domain) throws SQLException;

    /**
     * The response hash is passed as hex text, together with the response size.
     */
    void recordResponseHash(int accountUid, String requestUrl, String requestHeaders, String responseHashHex, long responseSize) throws SQLException;
}
