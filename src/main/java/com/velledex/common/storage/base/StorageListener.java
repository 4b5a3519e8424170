package com.velledex.common.storage.base;

/**
 * Listener attached to a {@link StorageEntity}
 */
public interface StorageListener {
}
