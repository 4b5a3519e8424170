package com.velledex.common.cache3;

/**
 * Hands out the blacklist store.
 */
public interface CacheStoreProvider2 {
    /**
     * May return the same store on every call, as CacheStoreProvider does.
     */
    CacheStore getStore();
}
