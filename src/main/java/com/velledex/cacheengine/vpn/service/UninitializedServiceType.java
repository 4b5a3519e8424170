package com.velledex.cacheengine.vpn.service;

import android.app.Service;
import android.content.Intent;

import com.velledex.cacheengine.manager.ServiceManagerDelegate;
import com.velledex.core.ServiceState2;
import com.velledex.core.logging.LoggerFactory2;

import org.slf4j.Logger;

/**
 * The service type before the license status was ever checked, while background execution limits
 * apply: the tunnel stays down and the service stops, so the next start picks its type again once
 * the license check has run.
 */
public class UninitializedServiceType implements VpnLifecycleCallbacks {
    private static final Logger LOGGER = LoggerFactory2.INSTANCE.getLogger(UninitializedServiceType.class.getSimpleName());

    private final Service service;
    private final ServiceManagerDelegate serviceManagerState;

    public UninitializedServiceType(final Service service, final ServiceManagerDelegate serviceManagerState) {
        this.service = service;
        this.serviceManagerState = serviceManagerState;
    }

    @Override
    public void create() {
        LOGGER.warn("License status not checked yet: tunnel not started");
    }

    @Override
    public int handleStartCommand(final Intent intent, final int flags, final int startId) {
        // stopSelf(startId) stops the service only if startId is still the latest start, so a
        // newer start is not cut short. NOT_STICKY keeps the system from recreating the service
        // after it is killed.
        service.stopSelf(startId);
        return Service.START_NOT_STICKY;
    }

    @Override
    public void start() {
        service.stopSelf();
    }

    @Override
    public void pause(final boolean resume, final String string, final boolean immediate) {
    }

    @Override
    public void revoke() {
        service.stopSelf();
    }

    @Override
    public void destroy() {
        // Whichever path stopped the service, the manager is told it is stopped.
        serviceManagerState.setState(ServiceState2.STOPPED);
    }
}
