package com.velledex.cacheengine.firebase;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.velledex.cacheengine.CacheHolder;
import com.velledex.cacheengine.InjectionComponent;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.core.logging.LoggerFactory2;

import java.util.Map;

import org.slf4j.Logger;

/**
 * Receives push messages of the management console; a message with a "command" value is sent to
 * the service manager as that command. The push SDK that would call onMessageReceived is not part
 * of this build.
 */
public class MobolizeFirebaseMessagingService extends Service {
    private static final Logger LOG = LoggerFactory2.INSTANCE.getLogger(MobolizeFirebaseMessagingService.class.getSimpleName());

    @Override
    public void onCreate() {
        super.onCreate();
        ((InjectionComponent) CacheHolder.INSTANCE.getCache(getApplicationContext()).load()).injectFirebaseMessagingService(this);
    }

    public void onMessageReceived(Map<String, String> data) {
        // Null data and a message without a "command" key are both ignored.
        final String command = data == null ? null : data.get("command");
        if (command == null) {
            return;
        }
        try {
            // Only the command number is forwarded; all other message values are dropped. Text
            // that is not a plain integer, including text with surrounding spaces, is logged and
            // dropped.
            ServiceManager.sendCommand(getApplicationContext(), Integer.parseInt(command));
        } catch (NumberFormatException e) {
            LOG.warn("Invalid push command: " + command);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
