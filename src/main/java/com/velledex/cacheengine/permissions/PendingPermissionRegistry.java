/*
 * A single shared registry of permission handlers that are waiting for a result, keyed by request
 * code. Requesters put handlers straight into pendingHandlers under one code per batch.
 * hasPendingPermission lets them skip a permission that is already waiting. removePendingHandlers
 * later takes out the whole list for a code.
 */
package com.velledex.cacheengine.permissions;

import com.velledex.core.logging.LoggerFactory2;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

public enum PendingPermissionRegistry {

    INSTANCE;

    private final static Logger LOG = LoggerFactory2.INSTANCE.getLogger(PendingPermissionRegistry.class.getSimpleName());

    // all request codes and permissions here
    final ConcurrentHashMap<Integer, List<PermissionHandler>> pendingHandlers = new ConcurrentHashMap<>();

    /**
     * Scans every waiting list across all request codes and returns true at the first handler
     * whose requested permission equals the argument.
     */
    public final boolean hasPendingPermission(String requestedPermission) {
        final Collection<List<PermissionHandler>> values = pendingHandlers.values();
        for (List<PermissionHandler> handlers : values) {
            for (PermissionHandler handler : handlers) {
                if (handler.getRequestedPermission().equals(requestedPermission))
                    return true;
            }
        }
        return false;
    }

    /**
     * Returns null when the code has no entry. Otherwise it logs each handler's permission, drops
     * the entry and hands the list to the caller.
     */
    public final List<PermissionHandler> removePendingHandlers(int requestCode) {
        final List<PermissionHandler> handlers = pendingHandlers.get(requestCode);
        if (handlers != null) {
            LOG.warn("PERM: remove candidate found, id: {}", requestCode);
            for (PermissionHandler handler : handlers) {
                LOG.warn("PERM: registry removing hander: {}", handler.getRequestedPermission());
            }
            pendingHandlers.remove(requestCode);
        }
        return handlers;
    }
}
