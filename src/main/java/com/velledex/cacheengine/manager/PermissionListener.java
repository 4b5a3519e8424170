package com.velledex.cacheengine.manager;

/**
 * Told when a call failed because the app lacks a runtime permission.
 */
public interface PermissionListener {
    /**
     * Called with the name of the permission the failed call lacked.
     */
    void notifyPermissionNeeded(String permission);
}
