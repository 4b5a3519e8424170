/*
 * Forwards each permission result to a callback as a PermissionResult holding the permission and
 * its result code. Nothing is forwarded when the callback or the permission is null, and the
 * request code is only passed in, never checked.
 */
package com.velledex.cacheengine.permissions;

import com.velledex.core.Callback;

public final class PermissionResultHandler extends PermissionHandler {
    private final PermissionResultCallback callback;

    public PermissionResultHandler(PermissionResultCallback callback) {
        this.callback = callback;
    }

    /**
     * Only result is public; the permission string is kept private, with no accessor shown.
     */
    public static final class PermissionResult {
        private final String permission;
        public final int result;
        public PermissionResult(String permission, int result) {
            this.permission = permission;
            this.result = result;
        }
    }

    /**
     * Fixes the callback's type to PermissionResult so callers can subclass it anonymously.
     */
    public static abstract class PermissionResultCallback implements Callback<PermissionResult> {}

    @Override
    public final void onPermissionResult(int requestCode, String permission, int result) {
        LOG.warn("PERM: RequestPermission: {} result{}", permission, result);
        if (callback != null && permission != null) {
            callback.callback(new PermissionResult(permission, result));
        }
    }
}
