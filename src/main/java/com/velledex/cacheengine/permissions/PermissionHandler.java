/*
 * A base callback for one requested permission. The requester sets its request id and permission
 * name before registering it, and the result path later calls onPermissionResult. Subclasses
 * override that method to act on the outcome.
 */
package com.velledex.cacheengine.permissions;

import com.velledex.core.logging.LoggerFactory2;

import org.slf4j.Logger;

public class PermissionHandler {

    protected final static Logger LOG = LoggerFactory2.INSTANCE.getLogger(PermissionHandler.class.getName());
    protected int requestId;
    protected String requestedPermission;

    public PermissionHandler() {
    }

    public final void setRequestId(int requestId) {
        this.requestId = requestId;
    }

    public final void setRequestedPermission(String permissionName) {
        this.requestedPermission = permissionName;
    }

    public final String getRequestedPermission() {
        return requestedPermission;
    }

    /**
     * The default only logs every value and does not compare the request code with requestId.
     */
    public void onPermissionResult(int requestCode, String permission, int permissionResult) {
        LOG.warn("requestedPermission="+requestedPermission+" requestId="+requestId+" requestCode="+requestCode+" permission="+permission+" grantResult="+permissionResult);
    }
}
