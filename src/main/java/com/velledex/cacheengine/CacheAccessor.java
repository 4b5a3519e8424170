package com.velledex.cacheengine;

/**
 * Stores and loads a shared object.
 */
public interface CacheAccessor {

    /**
     * Replaces the shared object held by this accessor.
     */
    void store(Object object);

    Object load();
}
