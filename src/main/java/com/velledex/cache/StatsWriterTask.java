/*
 * Runnable that passes the values of an entry map, keys ignored, to the engine's statistics writer
 * in a single call.
 */
package com.velledex.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class StatsWriterTask implements Runnable
{
    final CacheEngine engine;
    final Map<String, CacheResult> entries;
    
    StatsWriterTask(CacheEngine engine, Map<String, CacheResult> entries)
    {
        this.engine = engine;
        this.entries = entries;
    }

    @Override
    public void run()
    {
        try {
            List<CacheResult> transferEntries = new ArrayList<CacheResult>();
            for (Map.Entry<String, CacheResult> entry : this.entries.entrySet()) {
                transferEntries.add(entry.getValue());
            }
            // An empty map skips the write. Any Throwable is caught and logged, so run itself
            // never throws.
            if (transferEntries.size() > 0) {
                engine.statistics.writeEntries(transferEntries);
            }
        }
        catch (Throwable e) {
            CacheEngine.LOG.error("Error writing stats", e);
        }
    }
}
