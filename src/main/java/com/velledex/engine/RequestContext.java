package com.velledex.engine;

/**
 * The context of the request that holds a cache handle (CacheManager.CacheRequestHandle.requestContext).
 * Nothing sets it yet, so it declares no members.
 */
public interface RequestContext {
}
