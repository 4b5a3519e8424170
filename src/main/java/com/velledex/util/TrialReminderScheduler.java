/*
 * Schedules and cancels reminder notifications through AlarmManager and restores pending survey
 * reminders. Each alarm fires a broadcast to NotificationPublisher that carries a ready-built
 * Notification and its ID. The PendingIntent is keyed by the reminder ID, so cancelAlarm can
 * rebuild and cancel the same one. scheduleAlarm enables the NotificationPublisher component and
 * cancelAlarm disables it, so the most recent call decides the receiver's state. cancelAll reads
 * stored "id:time" entries, reschedules the future ones with the last enabled survey reminder
 * config and skips past ones.
 */
package com.velledex.util;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.velledex.SurveyReminderScheduler;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.NotificationConfig;
import com.velledex.common.config.trial.ReminderConfig;
import com.velledex.common.config.trial.TrialPhaseConfig;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.core.TextUtils2;
import com.velledex.core.logging.LoggerFactory2;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;

public class TrialReminderScheduler extends SurveyReminderScheduler {
    private static final Logger LOG = LoggerFactory2.INSTANCE.getLogger(TrialReminderScheduler.class.getName());
    protected final Context context;
    protected final AlarmManager alarmManager;
    protected final NetworkProbe configProvider;

    public TrialReminderScheduler(Context context, NetworkProbe configProvider, Preferences prefs) {
        super(prefs);
        this.context = context;
        // The AlarmManager is looked up once here and used for every schedule and cancel.
        alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        this.configProvider = configProvider;
    }

    @Override
    public final void cancelAlarm(int id, NotificationConfig notification, boolean showSurvey) {
        LOG.warn("Trial: cancelled reminder id: {}", id);

        // Rebuilt with the same ID, action and target as in scheduleAlarm, so the cancel refers to
        // the alarm that call set.
        PendingIntent pintent = buildReminderIntent(id, notification, showSurvey);

        alarmManager.cancel(pintent);
        ComponentName receiver = new ComponentName(context, NotificationPublisher.class);
        PackageManager pm = context.getPackageManager();
        int setting = pm.getComponentEnabledSetting(receiver);
        // The receiver is disabled only when it was explicitly enabled; a component still in its
        // default state is left as it is.
        if (setting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
            LOG.warn("Trial: Disabling NotificationPublisher");
        }
    }

    @Override
    public final void scheduleAlarm(int id, long timeStamp,
            NotificationConfig notification, boolean showSurvey)
    {
        PendingIntent pintent = buildReminderIntent(id, notification, showSurvey);

        // RTC uses wall-clock milliseconds and does not wake the device, so a reminder that falls
        // due while the device sleeps is delivered when it next wakes.
        alarmManager.set(AlarmManager.RTC, timeStamp, pintent);
        ComponentName receiver = new ComponentName(context, NotificationPublisher.class);
        PackageManager pm = context.getPackageManager();
        // DONT_KILL_APP keeps the running process alive while the component state changes.
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
        LOG.warn("Trial: Enabling NotificationPublisher");
    }

    @Override
    public final long getInstallTime() {
        long lastInstallTime;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // firstInstallTime does not change across upgrades, so reminders are timed from the
            // first install; if the package lookup fails, the current time is used instead.
            lastInstallTime = info.firstInstallTime;
        } catch (PackageManager.NameNotFoundException ex) {
            LOG.error("Failed to trigger reminders from upgrade: {}", ex);
            lastInstallTime = System.currentTimeMillis();
        }
        return lastInstallTime;
    }

    private PendingIntent buildReminderIntent(int id, NotificationConfig notification, boolean showSurvey) {
        Intent launchIntent = NotificationOverlayManager.getLaunchIntent(context);
        // The show_survey extra and action let the launched activity tell survey reminders from
        // plain ones, and the action also keeps the two kinds as separate PendingIntents.
        if (showSurvey) {
            launchIntent.putExtra("show_survey", true);
            launchIntent.setAction("show_survey");
        }

        NotificationCompat.Builder builder = NotificationOverlayManager.createBuilder(context)
                .setContentTitle(notification.getTitle())
                .setContentText(notification.getBody())
                .setSmallIcon(configProvider.getRetryCount());

        // 2 is NotificationCompat.PRIORITY_MAX, which ranks the reminder highest on devices
        // without notification channels.
        builder.setPriority(2);

        NotificationCompat.Builder builderWithSound = builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        // Request code 0 with FLAG_UPDATE_CURRENT means reminders of the same kind share one tap
        // PendingIntent, updated with the latest extras.
        PendingIntent overlayIntent = PendingIntent.getActivity(context, 0,
                launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        builderWithSound.setContentIntent(overlayIntent);
        Notification overlayNotification = builderWithSound.build();

        Intent publishNotification = new Intent(context, NotificationPublisher.class);
        publishNotification.putExtra("notification_id", id);
        // The finished Notification is passed as a Parcelable extra, so NotificationPublisher can
        // post it without building it again.
        publishNotification.putExtra("notification", overlayNotification);
        publishNotification.setAction("com.velledex.notificationAction");

        // Using id as the request code keeps alarms with different IDs apart, and
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for the same ID so that its
        // extras are current.
        return PendingIntent.getBroadcast(context, id, publishNotification, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    @Override
    public final void cancelAll() {
        // Handles the boot case: alarms set through AlarmManager are lost on reboot, so stored
        // reminders are set again here.
        LOG.warn("Survey: Scheduler received onBoot");
        Set<String> scheduled = prefs.getStringSet(
                PreferenceKey.SCHEDULED_SURVEY_REMINDERS_NOTIFICATION_ID);
        if (scheduled == null || scheduled.isEmpty()) {
            LOG.warn("Survey: no pending reminders on boot");
            return;
        }
        TrialPhaseConfig[] phaseConfig = MoboConfigInstance.get().getGlobal().getTrial().getPhases();
        ReminderConfig reminderConfig = null;
        // Each enabled phase overwrites the one before, so the reminder config of the last enabled
        // phase is the one used.
        for (TrialPhaseConfig trialPhaseConfig : phaseConfig) {
            if (trialPhaseConfig.getSurvey().getReminder().isEnabled()) {
                reminderConfig = trialPhaseConfig.getSurvey().getReminder();
            }
        }
        // The reminder-ID set is cleared before rescheduling, and saveReminderIds is then called
        // for each entry that gets rescheduled.
        prefs.setStringSet(PreferenceKey.SCHEDULED_SURVEY_REMINDERS_ID, null);
        if (reminderConfig == null) {
            LOG.warn("Survey: onBoot not active reminder config, clearing scheduled items");
            // With no enabled reminder config, the stored entries are dropped so they are not
            // retried on the next boot.
            prefs.setStringSet(PreferenceKey.SCHEDULED_SURVEY_REMINDERS_NOTIFICATION_ID, null);
            return;
        }
        long now = System.currentTimeMillis();
        for (String item : scheduled) {
            try {
                // Entries have the form "id:time"; for example, with now = 80000, "5:90000" is
                // scheduled again as ID 5 at 90000, while "4:70000" is logged and skipped.
                String[] idTime = TextUtils2.splitOn(item, ":");
                // Entries that do not split into exactly two parts are ignored without a log.
                if (idTime.length == 2) {
                    if (Long.valueOf(idTime[1]) > now) {

                        try {
                            // isNotificationDriven decides whether the restored reminder opens the
                            // survey when tapped.
                            this.scheduleAlarm(Integer.valueOf(idTime[0]),
                                    Long.valueOf(idTime[1]),
                                    reminderConfig.getNotification(),
                                    reminderConfig.isNotificationDriven());
                            LOG.warn("Survey: onBoot schedulling id: {}, time: {}, showSurvey: {} body: {}",
                                    Integer.valueOf(idTime[0]), Long.valueOf(idTime[1]),
                                    reminderConfig.isNotificationDriven(),
                                    reminderConfig.getNotification().getBody());
                            List<Integer> pending = new ArrayList<>(Integer.valueOf(idTime[0]));
                            saveReminderIds(reminderConfig, pending);
                        } catch (NumberFormatException e) {
                            //ignore
                        }
                    } else {
                        LOG.warn("Survey: onBoot skipping past notification id: {} time: {}",
                                Integer.valueOf(idTime[0]), Long.valueOf(idTime[1]));
                    }
                }
            } catch (IllegalStateException e) {
                LOG.debug("Failed to parse reminders: {}", e);
            }
        }
    }
}
