/*
 * Starts a service with startForegroundService on API 26+ when the state checker reports ready,
 * and with plain startService otherwise, returning the platform's ComponentName.
 */
package com.velledex.util;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.velledex.cacheengine.manager.ServiceStateChecker;
import com.velledex.core.logging.LoggerFactory2;

import org.slf4j.Logger;

public class ServiceStarter {
    private static final Logger log =
            LoggerFactory2.INSTANCE.getLogger(ServiceStarter.class.getSimpleName());

    @TargetApi(Build.VERSION_CODES.O)
    public static ComponentName startServiceCompat(final Context context, final Intent intent,
                                                   final ServiceStateChecker serviceStateChecker) {
        final ComponentName cn;
        // The intent needs an explicit component, because its class name is read for this log
        // line.
        log.warn("startService: {}", intent.getComponent().getClassName());
        // Under the platform's rules, a service started with startForegroundService must call
        // startForeground itself within a short time.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                serviceStateChecker.isReady()) {
            log.warn("starting foreground {}", intent);
            cn = context.startForegroundService(intent);
        } else {
            log.warn("starting normal {}", intent);
            cn = context.startService(intent);
        }

        return cn;
    }
}
