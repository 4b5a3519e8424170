/*
 * Indexes cached keys, with a map from key to account. isCached checks the key set while holding
 * that set's monitor, so it is serialized with any code that locks the same set.
 */
package com.velledex.cache2;

import com.velledex.common.account.Account2;
import com.velledex.core.logging.LoggerFactory2;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

public class ResponseCacheIndex {

    private final static Logger log = LoggerFactory2.INSTANCE.getLogger(ResponseCacheIndex.class.getSimpleName());

    private final Set<String> keys;
    private final Map<String, Account2> entries;
    private boolean dirty = false;

    public ResponseCacheIndex() {
        this.keys = new HashSet<String>();
        this.entries = new HashMap<String, Account2>();
    }

    /**
     * An exact, case-sensitive string match; a null key gives false.
     */
    public final boolean isCached(String key) {
        synchronized (this.keys) {
            return this.keys.contains(key);
        }
    }
}
