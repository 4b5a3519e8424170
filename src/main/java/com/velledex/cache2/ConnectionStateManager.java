/*
 * Tracks the device's network type, subtype, usability and captive-portal state, and leaves the
 * platform detection to subclasses. Each refresh or updateConnection call saves the previous state
 * and, under lock, asks detectConnection for the new one. When the type or subtype changed, it
 * clears the captive flags. After releasing the lock, a change resets the speed tracker and passes
 * the new type to each registered listener.
 */
package com.velledex.cache2;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.core.Preferences;
import com.velledex.core.Callback;
import com.velledex.core.NetworkCallbacks;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.cache4.ConnectionSpeedTracker;
import com.velledex.mmcclient.ConnectionState;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;

public abstract class ConnectionStateManager {

    protected final static Logger log = LoggerFactory2.INSTANCE.getLogger(ConnectionStateManager.class.getSimpleName());

    protected ConnectionContext context;
    protected Preferences appSettings;
    protected NetworkCallbacks networkSettings;
    protected ConnectionState globalVars;
    protected ConnectionSpeedTracker connectionCallback;
    protected volatile boolean connected = false;
    protected volatile ConnectionType connectionType = ConnectionType.NONE;
    protected volatile ConnectionType previousConnectionType = ConnectionType.NONE;
    protected volatile String previousSubType = "";
    protected volatile String subType = "";
    protected volatile boolean captive = false;
    /**
     * Unlike captive, this flag latches: setCaptive sets it once, and only a type or subtype
     * change clears it.
     */
    protected boolean captivePortalDetected;

    protected final Object lock = new Object();
    /**
     * A set, so registering the same callback twice keeps one entry.
     */
    protected Set<Callback> listeners = new HashSet<Callback>();

    protected abstract void notifyConnectionChanged(boolean notify);
    protected abstract Boolean isAirplaneMode();
    /**
     * Returns the type and fills the single-slot out arrays: slot 0 of connectionSubType gets the
     * subtype, and slot 0 of isConnected says whether the connection is usable.
     */
    protected abstract ConnectionType detectConnection(String[] connectionSubType, boolean[] isConnected);
    public abstract void start();

    public ConnectionStateManager(ConnectionContext context,
                                   Preferences appSettings,
                                   NetworkCallbacks networkSettings,
                                   ConnectionState globalVars,
                                   ConnectionSpeedTracker connCallback)
    {
        log.info("new conn details mgt");
        this.context = context;
        this.appSettings = appSettings;
        this.networkSettings = networkSettings;
        this.globalVars = globalVars;
        this.connectionCallback = connCallback;
    }

    public final void refresh() {
        onConnectionChange(false);
    }

    /**
     * forceRefresh is only passed on to notifyConnectionChanged; change detection does not depend
     * on it.
     */
    private void onConnectionChange(boolean forceRefresh) {
        boolean newConnection = false;

        // critical section to set connection state outside of anything else
        synchronized (lock) {
            log.info("onConnectionChange entered: prev {}/{} current {}/{}", previousConnectionType,
                        previousSubType, connectionType, subType);

            // Saved before detection so the comparison below sees old against new.
            previousConnectionType = connectionType;
            previousSubType = subType;

            // If detectConnection leaves these slots untouched, the subtype becomes "" and
            // connected becomes false.
            String[] arrayHelper = new String[] { "" };
            boolean[] usableOut = new boolean[] { false };

            connectionType = detectConnection(arrayHelper, usableOut);

            subType = arrayHelper[0];
            boolean usableConn = usableOut[0];
            connected = usableConn;

            // Example: WIFI/"" followed by CELLULAR/"LTE" counts as new, while the same type and
            // subtype only update connected, with no listener calls. detectConnection must return
            // a non-null type and leave a non-null subtype, or these equals calls throw
            // NullPointerException.
            if (!connectionType.equals(previousConnectionType) || !subType.equals(previousSubType)) {
                log.warn("Connection change: previous={}/{} current={}/{}",
                        previousConnectionType, previousSubType,
                        connectionType, subType);

                newConnection = true;
                captive = false;
                captivePortalDetected = false;
            }

            // Called on every refresh, changed or not.
            notifyConnectionChanged(forceRefresh);
        }

        if (connectionType == ConnectionType.NONE) {
            log.warn("No active network, isAirplaneMode={}", isAirplaneMode());
        } else {
            log.debug("Active network: {}/{} isConnected={}", connectionType, subType, connected);
        }

        // Outside the lock, listeners get the connectionType field as read at that moment.
        if(newConnection) {
            connectionCallback.reset();

            for (Callback callback : listeners) {
                callback.callback(connectionType);
            }
        }
    }


    public final ConnectionType getConnectionType() {
        return this.connectionType;
    }

    public final String getSubType() { return this.subType; }

    public final void updateConnection(boolean forceRefresh) {
        onConnectionChange(forceRefresh);
    }

    /**
     * Copies the type and usability into the shared ConnectionState, skipped while the type is
     * null.
     */
    public final void publishGlobalVars() {
        if (connectionType != null) {
            globalVars.connectionType = connectionType;
            globalVars.enabled = connected;
        }

        log.debug("setGlobalVars - connectionType={}, connectionSubType={}, effectiveOptimizationLevel={}",
                    connectionType, subType, networkSettings);
    }

    public boolean isConnected() {
        return connected;
    }

    public final boolean isCaptive() {
        return captive;
    }

    /**
     * Logs only on a real change. A captive report also latches captivePortalDetected, which only
     * onConnectionChange clears.
     */
    public final void setCaptive(boolean newCaptive) {
        if (captive != newCaptive) {
            log.warn("{}/{}: captive changed {}->{}", connectionType, subType, captive, newCaptive);
            captive = newCaptive;
        }

        if (newCaptive && !captivePortalDetected) {
            log.warn("{}/{}: now captive", connectionType, subType);
            captivePortalDetected = true;
        }
    }

    public final boolean isCaptivePortalDetected() {
        return captivePortalDetected;
    }

    public final void addListener(Callback<ConnectionType> callback) {
        listeners.add(callback);
    }

    public final void removeListener(Callback<ConnectionType> callback) {
        listeners.remove(callback);
    }
}
