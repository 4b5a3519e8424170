package com.velledex.cacheengine.manager;

import com.velledex.cacheengine.manager.blocktraffic.AccountStore;
import com.velledex.cacheengine.manager.blocktraffic.BlockedTrafficDetector;
import com.velledex.cacheengine.manager.blocktraffic.CacheEventNotifier;
import com.velledex.cacheengine.manager.blocktraffic.CacheStore;
import com.velledex.cacheengine.manager.blocktraffic.StoreService;
import com.velledex.common.logging.NetworkProbe;

/**
 * Makes the blocked-traffic listener of each proxied connection. All listeners share the
 * singleton registry, pending store, notifier, tester and uid filter given here.
 */
public class TrafficListenerFactory {
    /**
     * These objects are kept for the factory's lifetime and passed by reference to every listener
     * it makes.
     */
    private final Database recipients;
    private final AccountStore pendingStore;
    private final CacheEventNotifier notifier;
    private final StoreService tester;
    private final CacheStore uidFilter;
    private final ClientManager clientManager;
    private final NetworkProbe networkProbe;

    public TrafficListenerFactory(Database recipients, AccountStore pendingStore, CacheEventNotifier notifier,
            StoreService tester, CacheStore uidFilter, ClientManager clientManager, NetworkProbe networkProbe) {
        this.recipients = recipients;
        this.pendingStore = pendingStore;
        this.notifier = notifier;
        this.tester = tester;
        this.uidFilter = uidFilter;
        this.clientManager = clientManager;
        this.networkProbe = networkProbe;
    }

    /**
     * Each call makes a new detector, so state held inside one detector is not shared between
     * connections. Only the collaborators given to the constructor are shared.
     */
    public TrafficListener createListener() {
        return new BlockedTrafficDetector(recipients, pendingStore, notifier, tester, uidFilter);
    }
}
