package com.velledex.cache2;

/**
 * Writes a request's body into its cache entry (CacheManager.CacheRequestHandle.writeHandler).
 * Nothing sets it yet, so it declares no members.
 */
public interface WriteHandler {
}
