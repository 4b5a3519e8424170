package com.velledex.cacheengine.manager;

/**
 * The holder of the manager's shared dependencies, as injected into VpnServiceManager.
 * Implemented by ManagerDependencies2.
 */
public interface ManagerInstance {
}
