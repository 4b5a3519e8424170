/*
 * Broadcast receiver that posts scheduled notifications and clears scheduled trials after boot.
 * For the custom notification action it reads the notification and its id from the extras and
 * makes it auto-cancel. For ids 201 to 250 it first cancels the notification with the previous id,
 * then posts. On BOOT_COMPLETED it calls trialScheduler.cancelAll(). Injection runs on every
 * broadcast.
 */
package com.velledex.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velledex.cacheengine.CacheHolder;
import com.velledex.cacheengine.InjectionComponent;
import com.velledex.cacheengine.manager.CacheManager;
import com.velledex.core.TrialScheduler;
import com.velledex.core.logging.LoggerFactory2;

import javax.inject.Inject;

import org.slf4j.Logger;

public class NotificationPublisher extends BroadcastReceiver {
    private static final Logger log = LoggerFactory2.INSTANCE.getLogger(NotificationPublisher.class.getName());

    @Inject TrialScheduler trialScheduler;
    @Inject CacheManager cacheManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        ((InjectionComponent) CacheHolder.INSTANCE.getCache(context.getApplicationContext()).load())
                .injectNotificationPublisher(this);

        String action = intent.getAction();
        log.warn("Survey: NotificationPublisher received action: {}", action);

        if("com.velledex.notificationAction".equals(action))  {
            int id  = intent.getExtras().getInt("notification_id");
            Notification notification = (Notification) intent.getExtras().getParcelable("notification");
            // Auto-cancel removes the notification when the user taps it.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // For example id 205 removes notification 204 before showing 205, while id 200 or 251
            // removes nothing.
            if (200 < id && id <= 250) {
                log.warn("Survey: notificationPublisher cancelling: {}", id-1);
                manager.cancel(id-1);
            }
            log.warn("Survey: notificationpublisher received broadcast: time: {} id: {}, notification: {}",System.currentTimeMillis(), id, notification);
            manager.notify(id, notification);
        }
        else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            trialScheduler.cancelAll();
        }
    }

}
