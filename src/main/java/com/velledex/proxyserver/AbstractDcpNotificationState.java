/*
 * Reacts to results of a DCP (data compression proxy) accessibility test and tracks secured wifi
 * sessions. A subclass supplies setAccessible, which is called under the lock only when forwarding
 * is enabled and accessibility differs from the last stored result. When the proxy is reachable
 * over SSL and the callback reports STARTED, a new secured session is declared if the SSID differs
 * from the last secured one or too many seconds have passed. The new-session callback is then run,
 * and the SSID and time are saved to preferences, so a new instance resumes the same session.
 * Checks are ignored unless setState has marked the service STARTED or STARTING.
 */
package com.velledex.proxyserver;

import com.velledex.cache2.ConnectionContext;
import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.core.Callback;
import com.velledex.core.NetworkCallbacks;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.core.ServiceState2;
import com.velledex.core.Transformer;
import com.velledex.core.logging.LoggerFactory2;
import org.apache.commons.lang3.StringUtils;

import org.slf4j.Logger;

/**
 * Listener invoked when a config is retrieved indicating if the DCP is accessible.<br/>
 * Tracks secured wifi sessions.
 *
 */
public abstract class AbstractDcpNotificationState implements ProxyTestCallback {

    /**
     * Receives recordResult(dcpAccessible, true) after every check that is handled while started.
     */
    protected final ProxyTestState dcpListener;

    protected static final Logger LOG = LoggerFactory2.INSTANCE.getLogger(AbstractDcpNotificationState.class.getSimpleName());

    /**
     * Provides the current connection info
     */
    protected final ConnectionContext networkInfo;

    /**
     * Service state is used to determine if start has been called
     */
    protected ServiceState2 state = ServiceState2.STOPPED;

    /**
     * Supplies the forwarding config for the current connection on every accessibility check.
     */
    protected final DataCompressionProxyManager dcpManager;

    /**
     * Local global preferences
     */
    protected final Preferences settings;

    
    /**
     * Passed through to the DCP manager when the config is looked up.
     */
    protected final NetworkCallbacks configStore;
    /**
     * Guards state and the whole accessibility and session block of onDcpAccessibilityChange.
     */
    protected final Object lock = new Object();

    /**
     * state tracking for VPN change is only relevant when VPN is enabled
     */
    protected boolean protectionEnabled = false;
    /**
     * track the SSID change for stable wifi session
     */
    protected String lastSecureSsid = "";
    /**
     * Latest SSID from onRecentSsidChanged, which may set it to null; a null value never counts as
     * the same session.
     */
    protected String mostRecentSsid = "";
    /**
     * Wall clock millis of the last new secured session, or of a shutdown while protection was
     * enabled; saved under LAST_PROTECTED_WIFI_TIME.
     */
    protected long lastSecureConnectionTime;

    /**
     * Last known DCP accessibility, null until the first check
     */
    protected Boolean accessible;

    /**
     * Supplies the network traffic redirecting state
     */
    protected Transformer<Void, ServiceState2> callback;

    
    /**
     * Both SSID fields start from the saved SSID, so after a restart on the same network only the
     * elapsed time can start a new session.
     */
    protected AbstractDcpNotificationState(
            final ProxyTestState dcpListener,
            final Preferences settings,
            final ConnectionContext networkInfo,
            final DataCompressionProxyManager dcpManager,
            final NetworkCallbacks configStore) {
        this.dcpListener = dcpListener;
        this.settings = settings;
        this.networkInfo = networkInfo;
        this.dcpManager = dcpManager;
        this.configStore = configStore;

        
        this.mostRecentSsid = this.settings.getString(PreferenceKey.LAST_PROTECTED_WIFI_SSID);
        this.lastSecureSsid = this.mostRecentSsid;
        this.lastSecureConnectionTime = (this.settings.getLong(PreferenceKey.LAST_PROTECTED_WIFI_TIME));

        LOG.warn("new BaseDataCompressionProxyNotificationState mostRecentSSID: {}, lastSecureConnectionTime: {}", mostRecentSsid, lastSecureConnectionTime );
    }


    /**
     * Until this is set, an SSL-accessible result only logs an error and skips session detection.
     */
    @Override
    public final void setCallback(final Transformer<Void, ServiceState2> callback) {

        this.callback = callback;
    }

    /**
     * A non-null SSID that differs from lastSecureSsid clears the saved SSID. The in-memory
     * lastSecureSsid is kept, so the session test still compares against it.
     */
    @Override
    public final void onRecentSsidChanged(final String newSsid) {
        this.mostRecentSsid = newSsid;

        if (newSsid != null && !StringUtils.equals(newSsid, this.lastSecureSsid)) {

            //reset the stored SSID when ssid is changed
            this.settings.setString(PreferenceKey.LAST_PROTECTED_WIFI_SSID, "");
            LOG.warn("Updating most recent SSID: {}", newSsid);
        } else {
            LOG.debug("Most recent SSID unchanged: {}", newSsid);
        }
    }


    @Override
    public final void onDcpAccessibilityChange(final boolean dcpAccessible, final Callback<String> onNewSsidSecuredCallback) {
 
        if (isStopped()) {

            LOG.debug("ignoreAccessibilityChange");

        } else {
            LOG.debug("DCP accessible={}", dcpAccessible);

            // The config is fetched before the lock is taken.
            final DataCompressionProxyForwardingConfig config = this.dcpManager.getDcpConfig(this.networkInfo.getCurrentConnectionInfo(), this.settings, this.configStore);
            
            synchronized (this.lock) {
                
                // Proceeds on the first result, when accessible is null, or when the result flips.
                // For example, a stored TRUE and an incoming true skips this block.
                if ( config.isEnableForwarding()
                && !(this.accessible != null && (dcpAccessible == this.accessible.booleanValue()))
                ) {
                    
                    LOG.debug("dcpAccessible state change, accessible={}, isUseSSL={}", dcpAccessible, config.isUseSSL() );

                    setAccessible(dcpAccessible);

                    if (config.isUseSSL() && dcpAccessible) {
                        
                        // Successfully DCP traffic is SSL protected 
                        this.protectionEnabled = true;
                        LOG.warn("addCount: protectionEnabled");

                        if (this.callback != null) {
                            // Query the traffic redirecting state

                            if (this.callback.func(null) == ServiceState2.STARTED) {

                                // For example, with the same SSID, a last secure time 600 s ago
                                // and a configured limit of 300, the seconds test alone makes this
                                // a new session.
                                final boolean isSameWifiSession = (this.lastSecureSsid != null && this.mostRecentSsid != null && this.lastSecureSsid.equals(this.mostRecentSsid));
                                final long secondsSinceSecure = ((System.currentTimeMillis() - this.lastSecureConnectionTime) / 1000L);
                                if (!isSameWifiSession || secondsSinceSecure > MoboConfigInstance.get().getGlobal().getSecondsBeforeNewWifiSession()) {

                                    // At this point, it's safe to assume the wifi session has changed, the DCP is accessible and SSL
                                    LOG.warn("onDcpAccessibilityChange - new Secured Session: new={} last={} secs={}",  this.mostRecentSsid,  this.lastSecureSsid, secondsSinceSecure);

                                    if (onNewSsidSecuredCallback != null) {
                                        onNewSsidSecuredCallback.callback(mostRecentSsid);
                                    }

                                    // Records the session in memory and in preferences, so a later
                                    // check on the same SSID inside the time limit is not counted
                                    // again.
                                    lastSecureSsid = mostRecentSsid;
                                    lastSecureConnectionTime = System.currentTimeMillis();

                                    settings.setString(PreferenceKey.LAST_PROTECTED_WIFI_SSID, lastSecureSsid);
                                    settings.setLong(PreferenceKey.LAST_PROTECTED_WIFI_TIME, lastSecureConnectionTime);
                                }
                            }

                        } else {

                            LOG.error("getNetworkTrafficRedirectingState is null, cannot determine VPN state");
                        }
                    }
                }
                // Store the last accessibility check
                this.accessible = dcpAccessible;

                dcpListener.recordResult(dcpAccessible, true);
            }
        }
    }

    @Override
    public final void setState(final ServiceState2 state) {
        synchronized (this.lock) {
            this.state = state;
        }
    }

    /**
     * This method does not take the lock. It stamps the time only if a secured result was seen
     * since the last shutdown, then clears the flag so a repeated call does nothing.
     */
    @Override
    public final void onShutdown() {

        LOG.warn("onShutdown: log LAST_PROTECTED_WIFI_TIME if protectionEnabled: {}", this.protectionEnabled );
        if (this.protectionEnabled) {
            this.protectionEnabled = false;
            this.lastSecureConnectionTime = (System.currentTimeMillis());
            
            this.settings.setLong(PreferenceKey.LAST_PROTECTED_WIFI_TIME, lastSecureConnectionTime);
        }
    }

    /**
     * Called with the lock held, only on the first result or when the accessibility result
     * changes, and only while forwarding is enabled.
     */
    public abstract void setAccessible(boolean val);
    
    private boolean isStarted() {

        synchronized (lock) {

            // STARTING counts as started, so results that arrive during startup are processed.
            return (state == ServiceState2.STARTED || state == ServiceState2.STARTING);
        }
    }

    public boolean isStopped() {

        return !isStarted();
    }
}
