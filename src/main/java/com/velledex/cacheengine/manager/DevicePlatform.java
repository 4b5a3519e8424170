package com.velledex.cacheengine.manager;

/**
 * The device platform binding of CacheEngineModule. Implemented by DevicePlatformImpl.
 */
public interface DevicePlatform {
}
