package com.velledex.cacheengine.manager;

import com.velledex.accountstore.AccountManager;
import com.velledex.accountstore.PreferencesStore;
import com.velledex.cache4.DynamicCacheAllocator;
import com.velledex.common.storage.base.StorageManager;
import com.velledex.core.StoreHandle;

/**
 * The engine's host: receives preference store changes from the event bus, the stores the
 * manager opens, and tells the console registration. Implemented by StorePreferenceListener /
 * CacheEngineService.
 */
public interface AgentHost {
    /**
     * Called for each preference store change posted on the bus.
     */
    void onEvent(StoreHandle storeHandle);

    void updateEnabledState();

    /**
     * The setters hand over the stores the manager opened. The host may use them only after they
     * are set.
     */
    void setDynamicCacheAllocator(DynamicCacheAllocator dynamicCacheAllocator);

    void setAccountManager(AccountManager accountManager);

    void setPreferencesStore(PreferencesStore preferencesStore);

    void setObjectStoreManager(StorageManager objectStoreManager);

    /**
     * True once the agent is registered with the management console.
     */
    boolean isConnected();

    String getServerUrl();

    String getGuid();

    String getLicenseInfo();

    String getVersion();

    /**
     * Whether the engine is running; unlike isConnected, this says nothing about registration.
     */
    boolean isRunning();

    /** The following clear engine data and return an error text, empty when all went well. */
    String clearCache();

    String clearLogs();

    String clearObjectStore();

    String resetStats();
}
