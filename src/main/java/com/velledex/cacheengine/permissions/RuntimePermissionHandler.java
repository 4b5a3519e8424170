/*
 * Checks and requests runtime permissions for one context. isGranted treats coarse location
 * specially on newer platform levels. requestPermissions gathers every handler whose permission is
 * not already waiting under one new request id and registers them in the registry's
 * pendingHandlers. It then starts the permission request activity with the permission names and
 * that id, so the id can later be passed to removePendingHandlers to get the handlers back.
 */
package com.velledex.cacheengine.permissions;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.velledex.cacheengine.CacheUtilities;
import com.velledex.core.logging.LoggerFactory2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class RuntimePermissionHandler extends PermissionChecker {

    private static final Logger LOG = LoggerFactory2.INSTANCE.getLogger(RuntimePermissionHandler.class.getName());

    public RuntimePermissionHandler(Context context) {
        super(context);
    }

    @Override
    public final boolean isGranted(String permission) {
        // True only for SDK levels above P, that is Q and later.
        final boolean mmOrLater = Build.VERSION.SDK_INT > Build.VERSION_CODES.P;
        // On those levels, coarse location counts as granted only when both background and coarse
        // location are granted. Below them only coarse location is checked. Every other permission
        // is checked as given.
        return permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION) ? mmOrLater ?
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                : ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                : ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public final void requestPermissions(PendingPermissionRegistry registry, Map<String, PermissionHandler> handlers) {
        final List<String> permissionsToRequest = new ArrayList<>();
        Intent intent = null;
        // Stays 0 when every permission is already waiting; in that case no intent is built.
        int lastRequestId = 0;
        for (Map.Entry<String, PermissionHandler> entry : handlers.entrySet()) {
            LOG.warn("Prompting for permission={}", entry.getKey());

            // A permission already waiting in any request is not prompted again, and the handler
            // passed in for it is neither stamped nor registered.
            if (registry.hasPendingPermission(entry.getKey())) {
                continue;
            }

            // The intent and request id are created on the first permission that needs a prompt,
            // so the whole batch shares one id. For example, three new permissions all go under
            // the same counter value.
            if (intent == null) {
                intent = new Intent(context, CacheUtilities.getPermissionRequestActivityClass())
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                lastRequestId = RequestCodes.INSTANCE.requestIdCounter.getAndIncrement();
            }

            // handler
            if (entry != null) {
                // Stamping the handler with its permission and the batch id is what lets handlers
                // such as PermissionResultReceiver match the incoming result.
                entry.getValue().setRequestedPermission(entry.getKey());
                entry.getValue().setRequestId(lastRequestId);
                final PermissionHandler handler = entry.getValue();

                // Appends to the batch's list in the shared map, creating the list on first use.
                List<PermissionHandler> items = registry.pendingHandlers.get(lastRequestId);
                if (items == null) {
                    items = new ArrayList<>();
                    registry.pendingHandlers.put(lastRequestId, items);
                }
                items.add(handler);
            }

            // permission
            permissionsToRequest.add(entry.getKey());
        }

        // Both extras use the same id the handlers were stamped with, so the result can be matched
        // to them.
        if (intent != null) {
            intent.putExtra("permission", permissionsToRequest.toArray(new String[0]));
            intent.putExtra("requestId", lastRequestId);
            context.startActivity(intent);
        } else {
            // Every permission was already waiting, so no activity starts; the current waiting
            // handlers are only logged.
            LOG.warn("PERM: target is null handlers: {}");
            for (Map.Entry<Integer, List<PermissionHandler>> myEntry : registry.pendingHandlers.entrySet()) {
                List<PermissionHandler> handlers2 = myEntry.getValue();
                for (PermissionHandler handler : handlers2) {
                    LOG.warn("PERM: handler: {}", handler.getRequestedPermission());
                }
            }
        }
    }
}
