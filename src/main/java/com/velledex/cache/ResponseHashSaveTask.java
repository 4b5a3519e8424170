/*
 * Runnable that replaces the stored response hashes with a given row set. run deletes every hash
 * from the engine's responseHashSource, then records each row from its ACCOUNT_UID, REQUEST_URL,
 * REQUEST_HEADERS, RESPONSE_HASH and RESPONSE_SIZE values.
 */
package com.velledex.cache;

import com.velledex.common.cache2.SettingsMap;
import com.velledex.common.cache3.ResponseHashStore;
import com.velledex.q.error.WrappedException;

import java.sql.SQLException;
import java.util.List;

final class ResponseHashSaveTask implements Runnable
{
    final CacheEngine engine;
    final List<SettingsMap> rows;
    
    ResponseHashSaveTask(CacheEngine engine, List<SettingsMap> rows)
    {
        this.engine = engine;
        this.rows = rows;
    }
    
    @Override
    public void run()
    {
        try {
            // Because deletion comes first, a failure while recording leaves only the rows
            // recorded before it. SQL and wrapped errors are logged, not rethrown.
            engine.responseHashSource.deleteAll();
            for (SettingsMap row : this.rows) {
                engine.responseHashSource.recordResponseHash(row.getInt("ACCOUNT_UID"), row.getString("REQUEST_URL"), row.getString("REQUEST_HEADERS"), row.getString("RESPONSE_HASH"), row.getLong("RESPONSE_SIZE"));
            }
        }
        catch (SQLException e)
        {
            CacheEngine.LOG.error("Error saving response hash", e);
        }
        catch (WrappedException e)
        {
            CacheEngine.LOG.error("Error saving response hash", e);
        }
        finally {
            ResponseHashStore hashSource = engine.responseHashSource;
        }
    }
}
