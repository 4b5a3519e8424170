/*
 * Keeps at most one ManagerService, built lazily by the subclass's createManager and guarded by
 * lock. queryPolicy creates, enables and registers a manager on first use, then stores it and
 * reports it to managerRegistry; on later calls it passes the new listeners to the stored manager
 * through update. refresh detaches the stored manager under the lock, then reports it as failed
 * and flushes it, so the next queryPolicy builds a fresh one. The constructor stores its
 * collaborators and validates the bonding policy at once, and again each time MoboConfigInstance
 * delivers a config.
 */
package com.velledex.cacheengine.manager;

import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.core.Callback;
import com.velledex.core.NetworkCallbacks;
import com.velledex.core.PreferenceKey;
import com.velledex.core.TrialManager;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.json.JsonParser2;
import com.velledex.device.Synchronizer;
import com.velledex.mmcclient.ConnectionState;
import com.velledex.mmcclient.LogPostScheduler;
import com.velledex.mmcclient.ManagementConsoleClient;
import com.velledex.mmcclient.TimeSource;

import org.slf4j.Logger;

public abstract class BaseCacheManager implements ClientManager {
    /**
     * Named after ClientManager, not this class, so every subclass logs under that one name.
     */
    protected static final Logger log = LoggerFactory2.INSTANCE.getLogger( ClientManager.class.getSimpleName() );

    protected final com.velledex.cache2.ConnectionContext clientFactory;
    protected final Object lock = new Object();
    protected final ConnectionState serverConnector;
    protected final NetworkProbe taskExecutor;
    protected final com.velledex.core.Preferences preferences;
    protected final AgentHost deviceInfo;
    protected final com.velledex.common.storage.base.StorageManager eventSender;
    protected final com.velledex.cache4.BillingSettings sessionStore;
    protected final com.velledex.common.cache3.StoreFactory cacheConfig;
    protected final com.velledex.common.cache3.SqlStoreProvider cacheLimit;
    protected final com.velledex.proxyserver.ProxyTestCallback proxyServer;
    protected final com.velledex.cache2.ConnectionStateManager requestFactory;
    protected final com.velledex.device.BlacklistStore streamFactory;
    protected final com.velledex.common.cache3.CacheStoreProvider2 cacheStore;
    protected final com.velledex.cache4.ReportCallback managerRegistry;
    protected final CacheFront bbStore;
    protected final Synchronizer cacheSource;
    protected final JsonParser2 timer;
    protected final NetworkCallbacks statsTracker;
    protected final com.velledex.cache4.ServerQuotaOperations downloader;
    protected final ManagementConsoleClient sessionInitializer;
    protected final LogPostScheduler pageLoader;
    protected final TimeSource pageReader;
    protected final CacheManager cleaner;
    protected final com.velledex.cacheengine.NetworkSettingsManager cacheEngine;
    protected final TrialManager configListener;

    /**
     * Null until a queryPolicy call registers successfully, and null again after refresh.
     */
    protected ManagerService manager;
    /**
     * Read only when a manager is created; true makes the new manager start disabled.
     */
    protected boolean firstRun = false;

    protected BaseCacheManager(final com.velledex.cache2.ConnectionContext clientFactory,
                               ConnectionState serverConnector,
                               NetworkProbe taskExecutor,
                               com.velledex.core.Preferences preferences,
                               AgentHost deviceInfo,
                               com.velledex.common.storage.base.StorageManager eventSender,
                               com.velledex.cache4.BillingSettings sessionStore,
                               com.velledex.common.cache3.StoreFactory cacheConfig,
                               com.velledex.common.cache3.SqlStoreProvider cacheLimit,
                               com.velledex.proxyserver.ProxyTestCallback proxyServer,
                               com.velledex.cache2.ConnectionStateManager requestFactory,
                               com.velledex.device.BlacklistStore streamFactory,
                               com.velledex.common.cache3.CacheStoreProvider2 cacheStore,
                               com.velledex.cache4.ReportCallback managerRegistry,
                               CacheFront bbStore,
                               Synchronizer cacheSource,
                               JsonParser2 timer,
                               NetworkCallbacks statsTracker,
                               com.velledex.cache4.ServerQuotaOperations downloader,
                               ManagementConsoleClient sessionInitializer,
                               LogPostScheduler pageLoader,
                               TimeSource pageReader,
                               CacheManager cleaner,
                               com.velledex.cacheengine.NetworkSettingsManager cacheEngine,
                               TrialManager configListener) {

        this.clientFactory = clientFactory;
        this.serverConnector = serverConnector;
        this.taskExecutor = taskExecutor;
        this.preferences = preferences;
        this.deviceInfo = deviceInfo;
        this.eventSender = eventSender;
        this.sessionStore = sessionStore;

        this.cacheConfig = cacheConfig;
        this.cacheLimit = cacheLimit;
        this.proxyServer = proxyServer;

        this.requestFactory = requestFactory;
        this.streamFactory = streamFactory;
        this.cacheStore = cacheStore;

        this.managerRegistry = managerRegistry;

        this.bbStore = bbStore;
        this.cacheSource = cacheSource;
        this.timer = timer;

        this.statsTracker = statsTracker;
        this.downloader = downloader;
        this.sessionInitializer = sessionInitializer;

        this.pageLoader = pageLoader;
        this.pageReader = pageReader;
        this.cleaner = cleaner;

        this.cacheEngine = cacheEngine;
        this.configListener = configListener;

        // Validated once here so the policy is checked before any config arrives.
        cacheEngine.validateBondingPolicy();

        MoboConfigInstance.get(new Callback<MoboConfig>() {
            @Override
            public void callback(MoboConfig config) {
                // Validation runs before configListener sees the config, so the listener gets it
                // after the policy was checked again.
                cacheEngine.validateBondingPolicy();
                configListener.onConfigUpdated(config);
            }});
    }

    @Override
    public final boolean queryPolicy(UsageRecorder eventListener, Callback<MoboConfig> configCallback) {
        synchronized (lock) {
            if (manager == null) {

                // Built while holding the lock, which is also held through register, so concurrent
                // callers cannot create two managers.
                final ManagerService newManager = createManager();
                // With firstRun false this is setEnabled(true); with true the manager starts
                // disabled.
                newManager.setEnabled(!firstRun);
                try {
                    // Called before register here and before update below; its return value is not
                    // used.
                    taskExecutor.getLoaderClass();
                    newManager.register(eventListener, configCallback);

                    // Set only after register returns, so a manager whose registration threw is
                    // dropped and is never reachable through getManager.
                    manager = newManager;
                    // Only a stored manager goes to the registry; refresh() takes it off again.
                    managerRegistry.onSuccess(newManager);
                } catch (ManagerException e) {
                    // The failure is logged and swallowed: manager stays null, the call returns
                    // false, and the next call tries again with a new instance.
                    log.warn("Error initializing Manager: "+e);
                } catch (RuntimeException e) {
                    // A RuntimeException gets the same handling; an Error is not caught and
                    // propagates out of the lock.
                    log.warn("Error initializing Manager: "+e);

                }
            } else {
                taskExecutor.getLoaderClass();
                // Exceptions from update are not caught here and reach the caller.
                manager.update(eventListener,configCallback);
            }
            return manager != null;
        }
    }


    @Override
    public final ManagerService getManager() {
        synchronized (lock) {
            // May be null, and a concurrent refresh can clear the field right after this returns.
            return manager;
        }
    }

    @Override
    public final void refresh() {
        ManagerService oldManager;
        synchronized (lock) {
            // Unregister external requesters and shutdown the current manager.
            oldManager = manager;
            // Because the field is cleared under the lock, only one of several concurrent refresh
            // calls receives the old manager.
            manager = null;
        }
        if (oldManager == null) {
            // Either nothing was stored or another refresh already took it, so no registry call or
            // flush happens.
            return;
        }
        // Both calls run without the lock, so a slow flush does not block queryPolicy, which may
        // already be building the next manager.
        managerRegistry.onFailure(oldManager);
        oldManager.flush();
    }


    @Override
    public final void reset() {
        // Passes true, so reset always records the shutdown timestamp before notifying
        // proxyServer.
        setClientEnabled(true);
    }


    @Override
    public final void setClientEnabled(boolean enabled) {
        log.debug("recordShutdown");

        if (enabled) {
            preferences.setLong(PreferenceKey.LAST_SHUTDOWN_TIMESTAMP, System.currentTimeMillis());
        }

        // Runs for both true and false; only the timestamp write depends on the flag.
        proxyServer.onShutdown();
    }

    @Override
    public final String getServerAddress() {
        // The four parts are joined with no separator: server "S", GUID "G", license "L" and
        // version "1" give "SGL1", and a null part is appended as the text "null".
        String url = "";
        url += deviceInfo.getServerUrl();
        url += deviceInfo.getGuid();
        url += deviceInfo.getLicenseInfo();
        return url += deviceInfo.getVersion();
    }

    /**
     * Called with the lock held and only while no manager is stored; the result is kept only if
     * its register call succeeds.
     */
    protected abstract ManagerService createManager();

}
