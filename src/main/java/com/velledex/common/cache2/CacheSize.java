package com.velledex.common.cache2;

import com.velledex.q.error.WrappedException;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.q.transfer.EntryReader;

import java.io.File;

import org.slf4j.Logger;

/**
 * holds the current size of the cache, read from storage when constructed
 */
public class CacheSize {

    public static final Logger log = LoggerFactory2.INSTANCE.getLogger(CacheSize.class.getSimpleName());

    private final EntryReader storage;

    private final File cacheDir;


    /** @return the record value from the storage, if any, else 0 (zero) **/
    public final long loadSize() {
        // A storage read error is ignored and the size falls back to 0, so a cache that was never
        // stored starts at zero.
        try {
            return storage.readEntry(cacheDir).lastModified;
        } catch (WrappedException x) {
            // ignore
        }
        return 0; //default
    }


    /**
     * A public field that callers can change; it is not written back to storage here.
     */
    public long size;


    /**
     * construct and attempt to load the value from the storage
     * @param storage the storage the size is read from
     */
    public CacheSize(EntryReader storage) {

        this.storage = storage;
        this.cacheDir = CacheDirectory.getCacheDirectory();
        // The fields it needs are set above before this call, so it must stay the last step.
        this.size = loadSize();
    }

}
