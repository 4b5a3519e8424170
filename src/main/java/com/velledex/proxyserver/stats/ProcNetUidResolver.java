/*
 * Resolves which app owns a proxied socket, as a uid plus a pair of names: package and label. On
 * Android Q and later the uid comes from ConnectivityManager. Earlier versions read the process's
 * /proc/net tables through the native helper, trying IPv4 and then IPv6. Callers either ask
 * synchronously through findNames, or enqueue endpoints that a background thread started by start
 * resolves in batches before configuring each endpoint. Results are cached: one slot per protocol
 * for the last source port, and a map for uid names. Placeholder pairs stand for unknown,
 * uninstalled and system owners.
 */
package com.velledex.proxyserver.stats;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.system.OsConstants;

import com.velledex.datasource.cache.DataUsageAggregator;
import com.velledex.nio.ChannelEndpoint;
import com.velledex.proxyserver.ProxyRequestListener;
import com.velledex.core.Diagnostics;
import com.velledex.q.error.WrappedException;
import com.velledex.core.logging.LoggerFactory2;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

public class ProcNetUidResolver implements ProxyRequestListener, Runnable {

    /**
     * Shared placeholder pairs, returned as they are rather than copied. isResolvedName recognizes
     * them by their first element.
     */
    private static final String[] unknownNames = new String[]{"UNKNOWN", "UNKNOWN"};
    private static final String[] uninstalledNames = new String[]{"UNINSTALLED", "UNINSTALLED"};
    private static final String[] systemNames = new String[]{"SYSTEM", "SYSTEM"};

    private static final AtomicInteger threadCount = new AtomicInteger();
    private static final Logger logger = LoggerFactory2.INSTANCE.getLogger(ProcNetUidResolver.class.getSimpleName());

    private static final String tcpPath = "/proc/" + android.os.Process.myPid() + "/net/tcp";
    private static final String tcp6Path = "/proc/" + android.os.Process.myPid() + "/net/tcp6";
    private static final String udpPath = "/proc/" + android.os.Process.myPid() + "/net/udp";
    private static final String udp6Path = "/proc/" + android.os.Process.myPid() + "/net/udp6";

    /**
     * Endpoints waiting for the reader thread. Guarded by its own monitor.
     */
    private final List<ChannelEndpoint> pendingRequests = new ArrayList<>();
    /**
     * Starts with no permits. Each enqueue or stop releases one, so the waiting reader thread
     * wakes up.
     */
    private final Semaphore wakeSignal = new Semaphore(0);
    private final Object lock = new Object();
    private final ConnectivityManager connectivityManager;
    private final PackageManager packageManager;
    private final Map<Integer, String> uidToPackage;
    private boolean running;
    private boolean readerFailed;
    private boolean enabled;

    /**
     * One-entry caches indexed 0 for TCP and 1 for other protocols. They hold the uid and names of
     * the last source port looked up, guarded by cachedNames.
     */
    private int[] cachedUids = {-1, -1};
    private int[] cachedPorts = {-1, -1};
    private final String[][] cachedNames = {null, null};

    /**
     * Synchronized map; it is touched by the reader thread, by findNames callers and
     * by evictUid.
     */
    private Map<Integer, String[]> uidNameCache = Collections.synchronizedMap(new HashMap<Integer, String[]>());

    public ProcNetUidResolver(Context context, PackageManager packageManager, Map<Integer, String> uidToPackage,
                              boolean readerFailed, boolean enabled) {
        this.connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.packageManager = packageManager;
        this.uidToPackage = uidToPackage;
        this.readerFailed = readerFailed;
        this.enabled = enabled;
    }

    /**
     * Drops the request while resolution is disabled, so the endpoint is never configured by this
     * resolver.
     */
    @Override
    public final void enqueue(ChannelEndpoint request) {
        if (!enabled) return;

        synchronized (pendingRequests) {
            pendingRequests.add(request);
        }

        wakeSignal.release();
    }

    /**
     * The one-element array receives the uid as an out value for lookup. Only the names are
     * returned to the caller.
     */
    @Override
    public final String[] findNames(int family, InetSocketAddress src, InetSocketAddress dst) throws WrappedException {
        int[] ubuf = new int[1];

        return lookup(family, src, dst, ubuf);
    }

    /**
     * Writes the owner uid into ubuf[0] and returns its name pair. Any failure to find an owner is
     * thrown as WrappedException.
     */
    private String[] lookup(int family, InetSocketAddress src, InetSocketAddress dst, int[] ubuf) throws WrappedException {
        long startTimeMillis = System.currentTimeMillis();
        String[] names = unknownNames;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    // Any exception from the platform call is treated as no owner, the same as a
                    // -1 result.
                    ubuf[0] = connectivityManager.getConnectionOwnerUid(family, src, dst);
                } catch (Exception e) {
                    ubuf[0] = -1;
                }
                if (ubuf[0] == -1) {
                    throw new WrappedException("Unable to find socket source");
                }
                names = resolveNames(ubuf[0]);
            } else {
                // Before Q, only the source port and whether the protocol is TCP are used, and the
                // addresses are ignored.
                names = lookupCached(src.getPort(), family == OsConstants.IPPROTO_TCP, ubuf);
            }
            return names;
        } finally {
            if (logger.isDebugEnabled()) {
                String protocol = "";
                switch (family) {
                    // 6 and 17 are the IP protocol numbers for TCP and UDP.
                    case 6:
                        protocol = "TCP";
                        break;
                    case 17:
                        protocol = "UDP";
                        break;
                    default:
                        protocol = String.valueOf(family);
                        break;
                }
                logger.debug("findUid: {}ms {} src={} dst={} uid={} names={}",
                        System.currentTimeMillis() - startTimeMillis,
                        protocol, src, dst, ubuf, Arrays.toString(names));
            }
        }
    }

    /**
     * Returns the cached names when the same port is asked again on the same protocol. Otherwise
     * it reads the uid and resolves it, and stores the result.
     */
    private String[] lookupCached(int srcPort, boolean isTcp, int[] pubUid) throws WrappedException {
        int port = (isTcp ? 0 : 1);

        synchronized (cachedNames) {
            if (cachedPorts[port] == srcPort && cachedNames[port] != null) {
                pubUid[0] = cachedUids[port];
                return cachedNames[port];
            }
            // The slot is cleared before the uncached read, so if readUid or resolveNames throws,
            // the slot stays empty and no stale entry is left behind.
            cachedUids[port] = -1;
            cachedPorts[port] = -1;
            cachedNames[port] = null;
        }

        // The lock is not held during the read, so two threads can both miss and both refill the
        // slot. The last writer wins.
        pubUid[0] = readUid(srcPort, isTcp);
        String[] names = resolveNames(pubUid[0]);

        synchronized (cachedNames) {
            cachedUids[port] = pubUid[0];
            cachedPorts[port] = srcPort;
            cachedNames[port] = names;
            return cachedNames[port];
        }
    }

    @Override
    public final void evictUid(int uid) {
        uidNameCache.remove(uid);
    }

    /**
     * Uids below the first application uid are looked up only in the supplied map, and anything
     * unmapped is reported as system. App uids use the cache, then the package manager.
     */
    private String[] resolveNames(int uid) throws WrappedException {
        Diagnostics.check(uid != -1);

        if (uid < android.os.Process.FIRST_APPLICATION_UID) {
            String[] names = new String[2];
            names[0] = uidToPackage.get(uid);
            if (names[0] != null) {
                // For mapped system uids the same string fills both the package and the label.
                names[1] = uidToPackage.get(uid);
                return names;
            }

            return systemNames;
        }

        String[] cached = uidNameCache.get(uid);
        if (cached != null) return cached;

        try {
            String[] names = new String[2];
            // A uid shared by several packages is named after the first package returned.
            String[] packages = packageManager.getPackagesForUid(uid);
            if (packages != null) {
                names[0] = packages[0];
                names[1] = packageManager.getApplicationInfo(packages[0], PackageManager.GET_META_DATA)
                        .loadLabel(packageManager).toString();
            } else {
                names[0] = packageManager.getNameForUid(uid);
                names[1] = packageManager.getApplicationInfo(names[0], PackageManager.GET_META_DATA)
                        .loadLabel(packageManager).toString();
            }

            uidNameCache.put(uid, names);
            return names;
        } catch (PackageManager.NameNotFoundException e) {
            logger.warn("NameNotFoundException for uid: " + uid);
            return uninstalledNames;
        }
    }

    /**
     * Starts at most one reader thread per running period. Thread names get a counter shared by
     * all instances.
     */
    @Override
    public final void start() {
        if (!running) {
            running = true;
            String name = "ProcReader-" + threadCount.getAndIncrement();
            new Thread(this, name).start();
        }
    }

    @Override
    public final void stop() {
        running = false;
        // The extra permit wakes a reader blocked in acquire, so it sees running as false and
        // exits.
        wakeSignal.release();
    }

    /**
     * False for null and for each placeholder name, true for a real package name.
     */
    @Override
    public final boolean isResolvedName(String packageName) {
        return packageName != null && !packageName.equals(systemNames[0]) && !packageName.equals(uninstalledNames[0]) && !packageName.equals(unknownNames[0]);
    }

    @Override
    public void run() {
        while (running) {
            ChannelEndpoint[] requests = null;
            // Takes the whole queue at once and releases the queue lock before the slow lookups,
            // so enqueue is not blocked while they run.
            synchronized (pendingRequests) {
                if (pendingRequests.size() > 0) {
                    requests = new ChannelEndpoint[pendingRequests.size()];
                    pendingRequests.toArray(requests);
                    pendingRequests.clear();
                }
            }

            if (requests != null) {
                synchronized (lock) {
                    for (ChannelEndpoint request : requests) {
                        int[] ubuf = new int[] {-1};
                        String[] names;
                        try {
                            // The endpoint's remote address is passed as the source and its local
                            // address as the destination.
                            names = lookup(request.getProtocol(), request.getRemoteAddress(),
                                    request.getLocalAddress(), ubuf);
                        } catch (WrappedException e) {
                            // A failed lookup still configures the endpoint, using the uninstalled
                            // names. The uid is whatever lookup left in ubuf, which is -1 if it
                            // was never set.
                            names = uninstalledNames;
                        }

                        request.configure(ubuf[0], names[0], names[1]);
                    }
                }
            } else {
                try {
                    wakeSignal.acquire();
                    // Permits from several enqueues collapse into one wake-up, since a single pass
                    // drains the whole queue.
                    wakeSignal.drainPermits();
                } catch (InterruptedException e) {
                    // Interruption ends the loop. start can launch a new thread afterwards because
                    // running is now false.
                    running = false;
                }
            }
        }
    }

    /**
     * Returns the uid from the IPv4 table, or from the IPv6 table when the IPv4 lookup gives -1.
     * It throws when neither finds one, or when reading is disabled or has failed.
     */
    private int readUid(int srcPort, boolean isTcp) throws WrappedException {
        int uid = -1;
        if (enabled && !readerFailed) {
            try {
                if(isTcp) {
                    uid = ProcFileHelper.readFile(tcpPath, srcPort, 10, 71);
                } else {
                    uid = ProcFileHelper.readFile(udpPath, srcPort, 11, 72);
                }
                if (uid == -1) {
                    if (isTcp) {
                        uid = ProcFileHelper.readFile(tcp6Path, srcPort, 34, 119);
                    } else {
                        uid = ProcFileHelper.readFile(udp6Path, srcPort, 35, 120);
                    }
                }
            } catch (Error e) {
                // An Error here, such as a failure to load or link the native library, permanently
                // turns off reading and the browser app mode flag, and this lookup then throws.
                logger.error("Error initializing stat source reader, will turn off." + e);
                readerFailed = true;
                enabled = false;
                DataUsageAggregator.browserAppMode = false;
            }
        }

        if (uid == -1) {
            throw new WrappedException("No uid for " + srcPort);
        }

        return uid;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final void setEnabled(boolean enable) {
        enabled = enable;
    }

    @Override
    public final boolean isReaderFailed() {
        return readerFailed;
    }
}
