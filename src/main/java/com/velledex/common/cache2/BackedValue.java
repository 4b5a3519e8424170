package com.velledex.common.cache2;

import com.velledex.common.storage.base.StorageException;
import com.velledex.common.identity.Preferences;
import com.velledex.q.error.WrappedException;

/**
 * A value that can be backed by disk
 */
public interface BackedValue {

    /**
     * Whether or not the value is backed by disk.
     *
     * @return True if backed by disk, false otherwise.
     */
    boolean isBackedByStore();

    /**
     * Gets the value.
     *
     * @return The value
     * @throws StorageException Thrown if data could not be retrieved from disk
     */
    Preferences getValue() throws StorageException, WrappedException;

    /**
     * Refreshes the value, reloading from backing store.
     */
    void refresh() throws StorageException, WrappedException;
}
