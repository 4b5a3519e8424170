package com.velledex.core;

/**
 * An enum to store all cache modes.
 */
public enum CacheMode2 {
  /** Requests and responses are processed by the cache normally. */
  NORMAL,
  /** Bypass the cache. */
  PASSTHROUGH_ONLY,
  /** Write the response to cache always. */
  WRITE_TO_CACHE,
  /** Read the content from cache always. */
  READ_FROM_CACHE,
}
