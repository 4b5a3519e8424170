/*
 * Broadcasts an intent limited to the calling app's package; the caller's intent is modified.
 */
package com.velledex.platform;

import android.content.Context;
import android.content.Intent;

public final class BroadcastHelper {
    public static void broadcastToPackage(Context context, Intent intent) {
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
