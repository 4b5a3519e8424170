package com.velledex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.velledex.cacheengine.manager.ServiceManagerDelegate;
import com.velledex.cacheengine.manager.UsageRecorder;
import com.velledex.cacheengine.vpn.BaseVpnCacheService;
import com.velledex.cacheengine.vpn.VpnCacheService;
import com.velledex.common.domain.ResourceRecord;
import com.velledex.core.ServiceState2;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.List;

/**
 * Host side of the phone's VPN support, which Robolectric lacks: the builder records what the app
 * asks for and establishes a {@link HostTun} stand-in, and protect() lets every socket out (this
 * machine has no tunnel that a socket could loop back into).
 */
public final class HostVpn {

    /** Addresses and DNS servers of the last interface the app established. */
    public static volatile List<String> addresses = new ArrayList<>();
    public static volatile List<String> dnsServers = new ArrayList<>();

    private HostVpn() {
    }

    /**
     * Starts VpnCacheService as the phone's system would and keeps it up: a service that stops
     * itself is destroyed, and the alarm it sets to be started again starts it when due. Returns
     * the running service once it is STARTED with a tunnel that stayed open two seconds, or
     * whatever runs after 30 s.
     */
    public static VpnCacheService runService(Application app, Intent intent, ServiceManagerDelegate state)
            throws InterruptedException {
        // Taken before starting, so only a tunnel established during this call counts.
        int establishedBefore = HostTun.establishCount();
        ServiceController<VpnCacheService> service =
                Robolectric.buildService(VpnCacheService.class, intent).create().startCommand(0, 1);
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        long upSince = 0;
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
            // A service that stopped itself is destroyed here, as the system would do, which
            // leaves room for the alarm to start a new one.
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
                Intent alarmIntent = alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent();
                // Alarms are used only while no service runs, and each one used is cancelled so it
                // does not start a second service.
                if (service == null && alarmIntent != null && alarm.triggerAtTime <= System.currentTimeMillis()
                        && intent.getComponent().equals(alarmIntent.getComponent())) {
                    alarmManager.cancel(alarm.operation);
                    service = Robolectric.buildService(VpnCacheService.class, alarmIntent).create().startCommand(0, 1);
                }
            }
            HostTun tun = HostTun.current();
            // The count check comes before tun.isOpen(), so current() is non-null by then.
            if (service != null && state.getState() == ServiceState2.STARTED
                    && HostTun.establishCount() > establishedBefore && tun.isOpen()) {
                // All conditions must hold without a break for over 2 s, checked about every 100
                // ms. Any lapse restarts the clock.
                if (upSince == 0) {
                    upSince = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - upSince > 2000) {
                    return service.get();
                }
            } else {
                upSince = 0;
            }
        }
        // Null if the service stopped itself and no alarm brought it back in time.
        return service == null ? null : service.get();
    }

    /**
     * The bytes the engine recorded as served to the device from its cache: the requests its
     * usage recorder holds (handed over, as to the stats aggregation).
     */
    public static long bytesServedFromCache(VpnCacheService service) throws ReflectiveOperationException {
        // The field is read by name, so renaming statHandler breaks this at run time, not at
        // compile time.
        Field recorder = BaseVpnCacheService.class.getDeclaredField("statHandler");
        recorder.setAccessible(true);
        long bytes = 0;
        for (List<ResourceRecord> records : ((UsageRecorder) recorder.get(service)).drainRequests().values()) {
            for (ResourceRecord record : records) {
                // the recorder's bytesSession slot carries the handler's bytesInFromCache
                bytes += record.bytesSession;
            }
        }
        return bytes;
    }

    @Implements(VpnService.Builder.class)
    public static class BuilderShadow {
        @RealObject
        private VpnService.Builder builder;
        private final List<String> builderAddresses = new ArrayList<>();
        private final List<String> builderDnsServers = new ArrayList<>();

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) {
            builderAddresses.add(address + "/" + prefixLength);
            // Returns the real builder so the app's chained calls go on.
            return builder;
        }

        /**
         * Routes are accepted and dropped, as are disallowed applications below.
         */
        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) {
            return builder;
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) {
            builderDnsServers.add(address);
            return builder;
        }

        @Implementation
        protected VpnService.Builder addDisallowedApplication(String packageName) {
            return builder;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            // The statics take this builder's lists, replacing those of any earlier establish.
            addresses = builderAddresses;
            dnsServers = builderDnsServers;
            return HostTun.open().descriptor;
        }
    }

    @Implements(VpnService.class)
    public static class ServiceShadow extends ShadowVpnService {
        /**
         * Only the DatagramSocket overload is replaced here.
         */
        @Implementation
        protected boolean protect(DatagramSocket socket) {
            return true;
        }
    }
}
