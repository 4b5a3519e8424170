package com.velledex.cacheengine.manager;

import com.velledex.core.StoreHandle;

/**
 * Receives preference store changes from the event bus. Implemented by StorePreferenceListener.
 */
public interface AgentHost {
    void onEvent(StoreHandle storeHandle);
}
