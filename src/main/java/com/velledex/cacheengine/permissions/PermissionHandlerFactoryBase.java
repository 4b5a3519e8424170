/*
 * Default factory: each call builds a new PermissionChecker for the given context.
 */
package com.velledex.cacheengine.permissions;

import android.content.Context;

public class PermissionHandlerFactoryBase {
  public PermissionChecker forContext(Context context) {
    return new PermissionChecker(context);
  }
}
