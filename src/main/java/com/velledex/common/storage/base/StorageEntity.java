package com.velledex.common.storage.base;

/**
 * An object which includes the associated version
 */
public class StorageEntity {

    /**
     * Listener attached to this entity.
     */
    public transient StorageListener listener;
    /**
     * Version of this entity, as in the class description.
     */
    public int revision;
    public Object payload;

}
