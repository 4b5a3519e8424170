package com.velledex.common.storage.base;

import com.velledex.q.error.LoadException;
import com.velledex.q.error.WrappedException;

/**
 * Reads the master list of objects.
 */
public interface StorageDao<T extends StorageEntity> {

    /**
     * Retrieves all objects in the master list
     */
	T[] getAll() throws StorageException;

    /**
     * Saves a single object to the master list
     */
    void createObject(T object) throws StorageException, LoadException;

    /**
     * Deletes a single object from the master list
     */
    void deleteObject(T object) throws StorageException, WrappedException;

    /**
     * Updates a single object in the master list
     */
    void updateObject(T object) throws StorageException, WrappedException;
}
