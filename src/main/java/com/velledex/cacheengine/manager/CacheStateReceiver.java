package com.velledex.cacheengine.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Hands the app's own command broadcasts (ACTION_COMMAND: "command", "int", "string") and service
 * state broadcasts (STATE_CHANGE: "state") to a CommandCallback. Register it with stateFilter.
 */
public class CacheStateReceiver extends BroadcastReceiver {
    /**
     * Senders must use these exact action strings, or stateFilter does not match them.
     */
    static final String ACTION_COMMAND = "com.velledex.cacheengine.ACTION_COMMAND";
    static final String ACTION_STATE_CHANGE = "com.velledex.cacheengine.STATE_CHANGE";

    /**
     * Filled in the constructor. Pass it to registerReceiver along with this receiver.
     */
    public final IntentFilter stateFilter = new IntentFilter();
    public final CommandCallback listener;

    public CacheStateReceiver(CommandCallback callback) {
        this.listener = callback;
        stateFilter.addAction(ACTION_COMMAND);
        stateFilter.addAction(ACTION_STATE_CHANGE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_STATE_CHANGE.equals(intent.getAction())) {
            // -1 when the broadcast has no "state" extra.
            listener.onStateChanged(context, intent.getIntExtra("state", -1));
        } else if (ACTION_COMMAND.equals(intent.getAction())) {
            // Missing extras give -1 for the command, 0 for the int argument and null for the
            // string.
            listener.onCommand(context, intent.getIntExtra("command", -1), intent.getIntExtra("int", 0),
                    intent.getStringExtra("string"));
        }
    }
}
