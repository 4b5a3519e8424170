package com.velledex.cacheengine.vpn.service;

import android.content.Intent;

/**
 * The service's lifecycle as one service type runs it (BaseVpnCacheService picks the type from the
 * license and background-limit state at create, start, pause and revoke).
 */
public interface VpnLifecycleCallbacks {
    /**
     * Each call runs one step of the service; a type that does not run the tunnel may stop the
     * service from any of them.
     */
    void create();

    /** Returns the Service.START_* mode for onStartCommand. */
    int handleStartCommand(Intent intent, int flags, int startId);

    void start();

    void pause(boolean resume, String string, boolean immediate);

    void revoke();

    void destroy();
}
