package com.velledex.cacheengine.permissions;

import android.content.Context;

import java.util.Map;

/**
 * Default policy: configure does nothing and isAllowed returns true for every permission.
 */
public class PermissionChecker {
  protected final Context context;
  
  public PermissionChecker(Context context) {
    this.context = context;
  }
  
  public void configure(PendingPermissionRegistry registry, Map<String, PermissionHandler> map) {}
  
  public boolean isAllowed(String str) {
    return true;
  }
}
