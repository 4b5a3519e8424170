package com.velledex.cacheengine.manager;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.core.Callback;
import com.velledex.core.NetworkEvents;
import com.velledex.core.ServiceState2;
import com.velledex.core.StoreHandle;
import com.velledex.core.Transformer;

/**
 * Contract for the object that keeps the service state and receives store, network and event
 * callbacks on the service's behalf. Implemented by ConnectionPauseManager / BaseCacheService and,
 * in the VPN build, by VpnCacheManager.
 */
public interface ServiceManagerDelegate {
    /**
     * Returns the state in effect after the call; a STARTING request while STARTED and a repeated
     * state are ignored.
     */
    ServiceState2 setState(ServiceState2 state);

    ServiceState2 getState();

    Transformer<Void, ServiceState2> getStateSupplier();

    boolean isShowingMainUi();

    void setShowingMainUi(String tag, boolean showing);

    /**
     * The service's own state code (1 starting, 2 stopping, 3 paused, 4 running, -1 stopped), kept
     * for it here; returns the code set.
     */
    int setNetworkType(int state);

    int getNetworkType();

    void handleConnectionType(ConnectionType connectionType);

    void onPreferenceChanged(StoreHandle event);

    void onNetworkEvent(Object networkEvent);

    void onEventData(Object eventData);

    void setListener(ClientManager listener);

    void onIdle();

    void updateServiceState(boolean scheduledStart);

    /**
     * Takes two separate flags: whether to pause and resume, and whether to restart the service.
     */
    void setServiceChange(boolean pauseAndResume, boolean serviceRestart);

    void setPowerSaveMode(boolean powerSave);

    void setDozeMode(boolean doze);

    void setCaptivePortal(boolean captivePortal);

    boolean isCaptivePortal();

    /**
     * Re-evaluates the connection for the event; true when the service should pause.
     */
    boolean evaluateAndPause(NetworkEvents.EventType eventType);

    boolean evaluateAndResume(NetworkEvents.EventType eventType);

    void setWifiApOn(boolean wifiApOn);

    void setForegroundService(boolean foreground);

    boolean isForceResume();

    void queryBackgroundRestrictions(Callback<Boolean> callback);

    void startRestrictionWatch();

    void resumeService();

    void pauseService();

    Class<?> getServiceClass();

    /**
     * True while the service is paused because safe DNS could not be made ready, so the screens
     * can tell the user.
     */
    boolean isSafeDnsBlockFailed();

    void setSafeDnsBlockFailed(boolean failed);
}
