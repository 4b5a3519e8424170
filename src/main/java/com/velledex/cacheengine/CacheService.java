/*
 * Abstract background Service base that binds to the ProxyManager service, starts the traffic
 * listener once bound and not roaming, and rebinds whenever that connection drops. A 15-second
 * CountDownTimer marks the service dormant when it runs out, and isIncompatible checks package
 * names against patterns from the global configuration. The injected TrafficStateListener and
 * UsageRecorder are used by the connection callback and by the timer, so injection has to happen
 * before either of them fires.
 */
package com.velledex.cacheengine;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.Messenger;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.velledex.cacheengine.manager.CommandCallback;
import com.velledex.cacheengine.manager.ProxyManager;
import com.velledex.cacheengine.manager.TrafficStateListener;
import com.velledex.cacheengine.manager.UsageRecorder;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.net.SocketCallbackSsl;
import com.velledex.nio.SocketManager;
import com.velledex.nio.TcpServer;
import com.velledex.core.Callback;
import com.velledex.core.logging.LoggerFactory2;

import java.nio.channels.SocketChannel;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

import org.slf4j.Logger;

public abstract class CacheService extends Service implements
        SharedPreferences.OnSharedPreferenceChangeListener, CommandCallback,
        SocketManager, Callback<MoboConfig> {

    /**
     * One static logger, named after the simple class name, is shared by every instance and
     * subclass.
     */
    protected final static Logger log = LoggerFactory2.INSTANCE.getLogger(CacheService.class.getSimpleName());
    private final long timeoutMillis = 15000;
    @SuppressWarnings("FieldCanBeLocal")
    private final ConcurrentHashMap<SocketChannel, SocketCallbackSsl> channelSessions = new ConcurrentHashMap<>();
    private final AtomicInteger pendingCount = new AtomicInteger();
    private final AtomicInteger completedCount = new AtomicInteger();
    private TcpServer statusMonitor = null;
    private PhoneStateListener phoneStateListener = null;
    private boolean dormant = false;
    private boolean registered = false;
    private Messenger serviceMessenger = null;
    private boolean serviceBound = false;

    protected int retryCount = 0;

    /**
     * Holds the Messenger for the bound service while connected and restarts the binding after a
     * disconnect.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            log.warn("onServiceConnected");
            serviceMessenger = new Messenger(service);
            TelephonyManager manager = (TelephonyManager) getApplicationContext()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // Traffic listening starts only when the phone is not roaming; on a roaming network
            // the binding still completes but connectionManager is not started.
            if (!manager.isNetworkRoaming()) {
                connectionManager.start();
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            log.warn("onServiceDisconnected");
            serviceMessenger = null;
            serviceBound = false;

            // Restart Service if it was stopped
            Intent serviceIntent = new Intent(CacheService.this, ProxyManager.class);
            // The service is started explicitly before rebinding, so it keeps running as a started
            // service independent of this binding; serviceBound then records whether bindService
            // succeeded.
            startService(serviceIntent);
            if (!serviceBound) {
                log.warn("binding to service");
                serviceBound = bindService(serviceIntent, serviceConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }
    };
    protected boolean started = false;
    @Inject
    TrafficStateListener connectionManager;
    @Inject
    protected UsageRecorder dormantManager;
    /**
     * Both the total time and the tick interval are 15000 ms and onTick is left empty, so all the
     * work happens in onFinish once 15 seconds pass.
     */
    private final CountDownTimer dormantTimer = new CountDownTimer(15000, 15000) {

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            // On expiry the recorder's connection is closed and its dormant time cleared before
            // the dormant flag is set.
            dormantManager.closeConnection();
            dormantManager.setDormantTime((Date) null);
            log.info("Phone State TO DORMANT!");
            dormant = true;
        }
    };

    /**
     * Returns true when packageName fully matches any regex from the global incompatible-apps
     * list; String.matches needs the whole name to match, so pattern "com\\.foo" matches "com.foo"
     * but not "com.foo.bar". A null or empty list gives false, and packageName must not be null.
     */
    public static boolean isIncompatible(String packageName) {

        String[] patterns = MoboConfigInstance.get().getGlobal()
                .getIncompatibleInstalledApps();
        if (patterns != null) {
            for (String pattern : patterns) {
                if (packageName.matches(pattern)) {
                    return true;
                }
            }
        }
        return false;
    }
}
