/*
 * Wraps a NeoDatis ODB so it can pass through the generic StorageHandle interface;
 * ObjectStoreManager creates these in getHandle and unwraps them in putHandle.
 */
package com.velledex.common.objectstore;

import com.velledex.common.storage.base.StorageHandle;

import org.neodatis.odb.ODB;

public class ObjectStoreHandleODB implements StorageHandle
{
    private final ODB                           odb;

//    -------------------------------------------------------------------------

    public ObjectStoreHandleODB(ODB odb)
    {
        this.odb       = odb;
    }

//    -------------------------------------------------------------------------

    public ODB getOdb()
    {
        return odb;
    }
}
