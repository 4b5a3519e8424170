package com.velledex.cacheengine.manager;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.core.Callback;
import com.velledex.core.ServiceState;
import com.velledex.core.StoreHandle;
import com.velledex.core.Transformer;
import com.velledex.core.EventType;

/**
 * Contract for the object that keeps the service state and receives store, network and event
 * callbacks on the service's behalf.
 */
public interface ServiceManagerDelegate {
    /**
     * Returns a ServiceState; what it returns in relation to the state passed in is up to the
     * implementation.
     */
    ServiceState setState(ServiceState state);

    ServiceState getCurrentState();

    Transformer<Void, ServiceState> getState();

    boolean isShowingMainUi();

    int getNetworkType();

    void start();

    void onStoreChanged(StoreHandle event);

    void onNetworkEvent(Object networkEvent);

    void onEventData(Object eventData);

    boolean isEventSupported(EventType type);

    void setListener(ClientManager listener);

    void onIdle();

    /**
     * The callback is typed to receive a Boolean enable flag.
     */
    void setCallback(Callback<Boolean> enable);

    void setShowingMainUi(String tag, boolean showing);

    void updateServiceState(boolean enabled);

    /**
     * Takes two separate flags: whether the service changed, and whether to notify about it.
     */
    void setServiceChange(boolean changed, boolean notify);

    void setPowerSaveMode(boolean powerSave);

    void setDozeMode(boolean doze);

    void setCaptivePortal(boolean captivePortal);

    boolean isCaptivePortal();

    void recordEvent(EventType type);

    void setWifiApOn(boolean wifiApOn);

    int mapNetworkType(int type);

    void setConnectionType(ConnectionType connectionType);

    void setForegroundService(boolean foreground);

    boolean isForceResume();

    boolean isEventHandled(EventType alertEvent);

    void resumeService();

    void pauseService();

    Class<?> getServiceClass();

}
