/*
 * Wraps a single string key, set once and readable within the package.
 */
package com.velledex.cache2;

public final class CacheKey {
    final String key;

    public CacheKey(String key) {
        this.key = key;
    }
}
