package com.velledex.cacheengine.vpn.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.velledex.cacheengine.manager.ServiceManagerDelegate;
import com.velledex.core.ServiceState2;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.util.ForegroundNotifier;

import org.slf4j.Logger;

/**
 * The service type with no license while background execution limits apply: the service may not
 * keep running in the foreground, so it does not bring the tunnel up. A start meets the platform's
 * startForegroundService contract and then stops the service; no restart is scheduled.
 */
public class BackgroundServiceType implements VpnLifecycleCallbacks {
    private static final Logger LOGGER = LoggerFactory2.INSTANCE.getLogger(BackgroundServiceType.class.getSimpleName());

    private final ForegroundNotifier foregrounder;
    private final Service service;
    private final Context context;
    private final ServiceManagerDelegate serviceManagerState;

    public BackgroundServiceType(final ForegroundNotifier foregrounder, final Service service,
                                 final Context context, final ServiceManagerDelegate serviceManagerState) {
        this.foregrounder = foregrounder;
        this.service = service;
        this.context = context;
        this.serviceManagerState = serviceManagerState;
    }

    @Override
    public void create() {
        LOGGER.warn("Unlicensed with background limits: tunnel not started");
        // Marks the shared state as not running in the foreground before any start command
        // arrives.
        serviceManagerState.setForegroundService(false);
    }

    @Override
    public int handleStartCommand(final Intent intent, final int flags, final int startId) {
        // Foreground first. A service started with startForegroundService must call
        // startForeground in time, even if it stops right after, or the platform ends the app.
        foregrounder.startForegroundIfNeeded(intent);
        stopService();
        // The system does not recreate the service after this stop.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void start() {
        stopService();
    }

    @Override
    public void pause(final boolean resume, final String string, final boolean immediate) {
        // A pause meant to resume leaves the service alone; any other pause stops it.
        if (!resume) {
            stopService();
        }
    }

    @Override
    public void revoke() {
        stopService();
    }

    @Override
    public void destroy() {
        // Only the state is set here; stopping was done earlier by stopService().
        serviceManagerState.setState(ServiceState2.STOPPED);
    }

    private void stopService() {
        LOGGER.warn("Stopping unlicensed service");
        // Passing true also removes the notification. The stop intent uses getClass(), so a
        // subclass instance stops itself.
        service.stopForeground(true);
        context.stopService(new Intent(context, service.getClass()));
    }
}
