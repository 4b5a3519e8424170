/*
 * Contract for a storage service that is configured through initialize and torn down by
 * deinitialize. It hands out and takes back StorageHandles, and exposes the preferences store, the
 * account manager, backup clearing and a size.
 */
package com.velledex.common.storage.base;

import com.velledex.accountstore.AccountManager;
import com.velledex.accountstore.PreferencesStore;
import com.velledex.common.config.GlobalConfig;

/**
 * Interface for StorageManager
 */
public interface StorageManager {

    void initialize(boolean lazyInitializeBackups, boolean noBackups,
                    GlobalConfig config);

    StorageHandle getHandle() throws StorageException;

    void putHandle(StorageHandle handle) throws StorageException;

    PreferencesStore getPreferencesManager();

    AccountManager getAccountManager();

    void deinitialize();

    String clearBackups();

    long getSize();
}
