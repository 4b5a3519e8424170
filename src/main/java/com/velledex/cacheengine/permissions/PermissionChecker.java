package com.velledex.cacheengine.permissions;

import android.content.Context;

import java.util.Map;

/**
 * Default policy: requestPermissions does nothing and isGranted returns true for every permission.
 */
public class PermissionChecker {
  protected final Context context;
  
  public PermissionChecker(Context context) {
    this.context = context;
  }
  
  public void requestPermissions(PendingPermissionRegistry registry, Map<String, PermissionHandler> map) {}
  
  public boolean isGranted(String str) {
    return true;
  }
}
