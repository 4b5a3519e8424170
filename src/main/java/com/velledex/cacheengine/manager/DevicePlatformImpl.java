package com.velledex.cacheengine.manager;

import javax.inject.Inject;

/**
 * The Android device platform.
 */
public class DevicePlatformImpl implements DevicePlatform {
    @Inject
    public DevicePlatformImpl() {
    }
}
