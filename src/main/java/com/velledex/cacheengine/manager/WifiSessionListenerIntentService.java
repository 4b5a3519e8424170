package com.velledex.cacheengine.manager;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.velledex.cacheengine.CacheHolder;
import com.velledex.cacheengine.InjectionComponent;
import com.velledex.cacheengine.WifiSecurityUtils;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.util.ConnectivityUtils;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Counts a session of the Wi-Fi network the device has joined, as secured or unsecured, off the
 * main thread.
 */
public class WifiSessionListenerIntentService extends IntentService {
    private static final Logger LOG = LoggerFactory2.INSTANCE.getLogger(WifiSessionListenerIntentService.class.getSimpleName());

    @Inject SsidCountRecorder recorder;

    public WifiSessionListenerIntentService() {
        super("WifiSessionListenerIntentService");
    }

    /**
     * Each call queues one intent. The IntentService handles them one at a time, so sessions are
     * counted in arrival order.
     */
    public static void start(Context context) {
        context.startService(new Intent(context, WifiSessionListenerIntentService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ((InjectionComponent) CacheHolder.INSTANCE.getCache(getApplicationContext()).load()).injectWifiSessionListenerService(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The SSID is read when the intent is handled, not when it was queued, so a network joined
        // in between is the one counted.
        final String ssid = ConnectivityUtils.getWifiSsid(getApplicationContext());
        // No Wi-Fi connection means nothing to count.
        if (ssid == null) {
            LOG.debug("No Wi-Fi session to record");
            return;
        }
        // Remove is false, so one session is added to today's row.
        recorder.addCount(ssid, WifiSecurityUtils.isConnectedWifiSecured(getApplicationContext()), false);
    }
}
