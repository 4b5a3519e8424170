package com.velledex.cacheengine.wifisecurity;

import android.content.BroadcastReceiver;

/**
 * Base of the receiver for the secure Wi-Fi heads-up notification. The notification's intents
 * carry a list of NotificationAction values that the receiver performs in order.
 */
public abstract class BaseSecureWifiHeadsUpNotificationBroadcastReceiver extends BroadcastReceiver {

    /**
     * The receiver runs these in the order of the intent's list, not the order they are declared
     * here.
     */
    public enum NotificationAction {
        LAUNCH_VPN,
        ADD_TO_AUTO_SECURE,
        REMOVE_FROM_AUTO_SECURE,
        LAUNCH_SECURE_WIFI_ACTIVITY,
        ADD_DO_NOT_WARN,
        PROCEED_WITHOUT_PLUS_ONE,
        TRACK_IGNORE,
        TRACK_ADDSECURITY,
        TRACK_PROCEEDWITHOUT
    }
}
