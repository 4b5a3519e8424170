/*
 * Callback contract that receives a command with its status and notification id, and receives
 * changes of a state level.
 */
package com.velledex.cacheengine.manager;

import android.content.Context;

public interface CommandCallback {

    void onCommand(Context context, int status, int notificationId, String command);

    void onStateChanged(Context context, final int stateLevel);

}
