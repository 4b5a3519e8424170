package com.velledex.common.storage.base;

/**
 * Interface for a storage handle.
 */
public interface StorageHandle {
}
