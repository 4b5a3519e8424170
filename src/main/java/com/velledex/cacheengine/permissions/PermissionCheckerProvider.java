/*
 * Singleton that holds the permission handler factory and returns it under a lock; the field is
 * public and may be replaced.
 */
package com.velledex.cacheengine.permissions;

public enum PermissionCheckerProvider {
  INSTANCE;
  
  public Object lock = new Object();
  public PermissionHandlerFactoryBase factory = new PermissionHandlerFactoryBase();
  
  public final PermissionHandlerFactoryBase get() {
    synchronized (lock) {
      return factory;
    }
  }
}
