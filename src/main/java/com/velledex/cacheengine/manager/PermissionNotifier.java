package com.velledex.cacheengine.manager;

import android.content.Context;
import android.content.Intent;

import com.velledex.core.logging.LoggerFactory2;
import com.velledex.platform.BroadcastHelper;

import org.slf4j.Logger;

/**
 * Tells the registered listener apps, like SimRestrictionNotifier does, that a permission is needed.
 */
public class PermissionNotifier implements PermissionListener {
    private static final Logger LOG = LoggerFactory2.INSTANCE.getLogger(PermissionNotifier.class.getSimpleName());
    private final Context context;
    private final Database recipients;

    public PermissionNotifier(Context context, Database recipients) {
        this.context = context;
        this.recipients = recipients;
    }

    @Override
    public final void notifyPermissionNeeded(String permission) {
        // One intent is reused and only its action changes per recipient, so every broadcast
        // carries the same reason 2 and permission.
        Intent intent = new Intent();
        intent.putExtra("notification_reason", 2).putExtra("permission", permission);
        // With no registered recipients, nothing is sent.
        for (String action : recipients.getNotificationRecipients()) {
            intent.setAction(action);
            BroadcastHelper.broadcastToPackage(context, intent);
            LOG.warn("Sent permission needed notification to " + action + ": " + permission);
        }
    }
}
