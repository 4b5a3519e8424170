/*
 * Supplies a new RuntimePermissionHandler as the PermissionChecker for the given context on each
 * call.
 */
package com.velledex.cacheengine.permissions;

import android.content.Context;

public final class RuntimePermissionHandlerFactory extends PermissionHandlerFactoryBase {

    @Override
    public final PermissionChecker forContext(Context context) {
        return new RuntimePermissionHandler(context);
    }
}
