/*
 * Schedules survey reminder alarms from config and records them in two preference string sets, so
 * later calls can tell what is already pending. One set holds "notificationId:triggerMillis"
 * entries and the other holds "reminderIdentifier:notificationId" entries. allocateIds reads the
 * first set to pick fresh ids, and the two is-scheduled checks read both. scheduleSurvey and
 * schedulePhase pick a start time and go through scheduleSurveyAt, which builds one batch per
 * repeat with scheduleReminders. The subclass supplies the install time and the actual alarm set
 * and cancel calls.
 */
package com.velledex;

import com.velledex.common.config.NotificationConfig;
import com.velledex.common.config.trial.ReminderConfig;
import com.velledex.common.config.trial.SurveyConfig;
import com.velledex.common.config.trial.TrialPhaseConfig;
import com.velledex.common.domain.DomainUtils;
import com.velledex.core.Diagnostics;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.core.TextUtils2;
import com.velledex.core.TrialScheduler;
import com.velledex.core.logging.LoggerFactory2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

public abstract class SurveyReminderScheduler implements TrialScheduler {

    private static final Logger log =
            LoggerFactory2.INSTANCE.getLogger(SurveyReminderScheduler.class.getName());

    protected final Preferences prefs;
    /**
     * Guards the read, allocate and write steps on the preference sets. Java monitors are
     * reentrant, so isReminderScheduled can take the lock again from inside scheduleSurveyAt.
     */
    private final Object lock = new Object();

    public SurveyReminderScheduler(Preferences prefs) {
        this.prefs = prefs;
    }

    @Override
    public final void scheduleSurvey(SurveyConfig config) {
        synchronized (lock) {
            // Zero lets scheduleSurveyAt start at the reminder's startAt if it lies in the future,
            // otherwise at now.
            long installTime = 0;
            scheduleSurveyAt(config, installTime);
        }
    }

    @Override
    public final void schedulePhase(TrialPhaseConfig config) {
        synchronized (lock) {

            SurveyConfig survey = config.getSurvey();
            int numReminders = survey.getReminder().getMaxReminders();
            allocateIds(numReminders);

            // The survey config turns the install time into a start time. A result of zero or
            // below falls back the same way as in scheduleSurvey.
            long dateInstalled = getInstallTime();
            long installTime = survey.getInstallOffset(dateInstalled);
            log.warn("Survey: detected offset for install/upgrade to start at: {}", installTime);

            scheduleSurveyAt(survey, installTime);
        }
    }

    @Override
    public final void scheduleReminder(ReminderConfig config) {
        synchronized (lock) {
            // Every id in the notification set is cancelled, not only this identifier's, using
            // this config's notification settings. Both sets are then emptied, so no identifier
            // counts as scheduled afterwards.
            for (int id : existingNotificationIds()) {
                cancelAlarm(id, config.getNotification(), config.isNotificationDriven());
            }
            log.warn("Notificationxx: clearSchedule");
            prefs.setStringSet(PreferenceKey.SCHEDULED_SURVEY_REMINDERS_NOTIFICATION_ID, new HashSet<String>());
            prefs.setStringSet(PreferenceKey.SCHEDULED_SURVEY_REMINDERS_ID,       new HashSet<String>());
        }
    }


    @Override
    public final boolean isReminderScheduled(ReminderConfig config) {
        boolean default_ = false;
        // While the override flag is set, this reports nothing scheduled, so scheduleSurveyAt goes
        // on to schedule. scheduleReminders clears the flag after one batch.
        if (prefs.getBoolean(PreferenceKey.OVERRIDE_SURVEY_REMINDER_SCHEDULES)) {
            return default_;
        }

        synchronized (lock) {
            String identifier = config.getIdentifier();
            Set<String> reminderIds = prefs.getStringSet(PreferenceKey.SCHEDULED_SURVEY_REMINDERS_ID);
            if (reminderIds== null) {
                return default_;
            }
            for (String reminderId : reminderIds) {
                try {
                    String configId= TextUtils2.splitOn(reminderId, ":")[0];
                    if (identifier.equals(configId)) {
                        return true;
                    }
                } catch(IllegalStateException e) {
                    log.warn("Failed to parse existing reminder preference");
                }
            }
            return default_;
        }
    }

    @Override
    public final boolean isSurveyScheduled(SurveyConfig config) {

        boolean default_ = true;  // reminders assumed to exist

        // surveys without an install delay are treated as scheduled
        if (config.getDelayFromInstall()==0) {
            return default_;
        }

        Set<String> notificationIds = prefs.getStringSet(PreferenceKey.SCHEDULED_SURVEY_REMINDERS_NOTIFICATION_ID);
        Set<String> reminderIds = prefs.getStringSet(PreferenceKey.SCHEDULED_SURVEY_REMINDERS_ID);

        ArrayList notificationIdsForSurvey = new ArrayList();

        // Notification ids after the colon are kept as strings, so the later contains check
        // compares text. Example: entries "r1:201" and "r2:202" with identifier r1 keep only
        // "201".
        String identifier = config.getReminder().getIdentifier();
        for (String reminderId: reminderIds) {
            try {
                String originalId = TextUtils2.splitOn(reminderId, ":")[0];
                if (originalId.equals(identifier)) {
                    notificationIdsForSurvey.add(TextUtils2.splitOn(reminderId, ":")[1]);
                    log.debug("NotificationXXX : adding {} to notification list", TextUtils2.splitOn(reminderId,":")[1]);
                }
            } catch (IllegalStateException e) {
                log.debug("failed to parse reminder: {}",e);
            }
        }


        long alertWindow = DomainUtils.startOfDay(System.currentTimeMillis());   // time is set to the start of the day
        // The pattern wraps its output in literal double quotes, and these formatters only feed
        // log lines.
        SimpleDateFormat formatter = new SimpleDateFormat("\"yyyy-MM-dd HH:mm:ss Z\"");
        Date date = new Date();

        date.setTime(System.currentTimeMillis());
        log.warn("Notificationxxx: current time: {}",formatter.format(date));
        date.setTime(alertWindow);
        log.warn("Notificationxxx: current normalized time: {}",formatter.format(date));

        for (String notificationId: notificationIds) {
            try {
                String originalId = TextUtils2.splitOn(notificationId,":")[0];
                if (notificationIdsForSurvey.contains(originalId)) {         //does this notification belong to this survey?
                    // Only the calendar day counts: a reminder earlier or later today matches,
                    // while one tomorrow does not, so a survey whose reminders all lie on other
                    // days returns false.
                    long notificationTime = Long.valueOf(TextUtils2.splitOn(notificationId,":")[1]);
                    date.setTime(notificationTime);
                    log.warn("Notificationxxx: notificationTime time: {}",formatter.format(date));

                    date.setTime(DomainUtils.startOfDay(notificationTime));
                    log.warn("Notificationxxx: notificationTime normalized time: {}",formatter.format(date));

                    // a reminder of this survey already falls on the current day: do not reschedule
                    if (DomainUtils.startOfDay(notificationTime)==alertWindow) {
                        log.warn("Notificationxxx: in alertWindow");

                        return default_;
                    }
                }
            } catch (IllegalStateException e) {
                log.debug("Failed to parse notification: {}", e);
            }
        }

        return false;   // no alerts in the window: have to schedule them
    }



    private void scheduleSurveyAt(SurveyConfig config, long time) {
        ReminderConfig reminderConfig = config.getReminder();
        List<Integer> notificationIds = allocateIds(reminderConfig.getMaxReminders());

        // Any recorded entry for the reminder identifier stops the whole survey, repeats included.
        if (isReminderScheduled(reminderConfig)) {
            log.warn("Survey: reminders for {} exist.  Do not schedule", config.getReminder().getIdentifier());
            return;
        }

        if (time <= 0) {
            if (reminderConfig.getStartAtMillis() > 0 && reminderConfig.getStartAtMillis() > System.currentTimeMillis()) {
                time = reminderConfig.getStartAtMillis();
            } else {
                time = System.currentTimeMillis();
            }
        }
        scheduleReminders(reminderConfig, notificationIds, time);


        // Each repeat gets a fresh block of ids above those just saved and starts interval days
        // after the previous batch. With interval 7 and two repeats, batches start at time, time +
        // 7 days and time + 14 days.
        SurveyConfig.RepeatConfig repeatConfig = config.getRepeat();
        if (null != repeatConfig) {
            int repeats = repeatConfig.getRepeatCount();
            if (repeats>0) {
                // process repeats with survey specified start
                long oneday = 1000*60*60*24;
                long increment = repeatConfig.getInterval() * oneday;
                for (int repeat = 1; repeat <= repeats; repeat++) {
                    log.debug("NotificationXXX: reminder count: {}", repeat);
                    notificationIds = allocateIds(reminderConfig.getMaxReminders());
                    time = time + increment;
                    scheduleReminders(reminderConfig, notificationIds, time);
                }
            }
        }
    }

    private void scheduleReminders(ReminderConfig config, List<Integer> notificationIds, long ts) {
        // Both callers allocate exactly maxReminders ids.
        Diagnostics.check(notificationIds.size() == config.getMaxReminders());
        long time;
        if (ts > 0) {
            time = ts;
        } else if (config.getStartAtMillis() > 0 && config.getStartAtMillis() > System.currentTimeMillis()) {
            time = config.getStartAtMillis();
        } else {
            time = System.currentTimeMillis();
        }
        int reminderId = 0;
        Map<Integer, Long> scheduled = new HashMap<Integer, Long>();
        // The strategies are exclusive and tried in this order: override, fixed interval,
        // time-of-day triggers, random timeframe. If none applies, the map stays empty and no
        // alarm is set, yet saveReminderIds still records the identifier.
        if (prefs.getBoolean(PreferenceKey.OVERRIDE_SURVEY_REMINDER_SCHEDULES)) {
            scheduled = buildOverrideSchedule(notificationIds);
            // Clearing the flag makes the override one-shot: with repeats, only the first batch
            // uses it.
            prefs.setBoolean(PreferenceKey.OVERRIDE_SURVEY_REMINDER_SCHEDULES, false);
        } else if (config.getIntervalMillis() > 0) {
            for (Integer id : notificationIds) {
                long interval = config.getIntervalMillis();
                // Example: time T, a one-hour interval and three ids give T + 1h, T + 2h and T +
                // 3h, so nothing fires at T itself.
                scheduled.put(id, time + (reminderId + 1) * interval);
                reminderId++;
            }
        } else if (null != config.getTimeOfDayTriggersMillis() && config.getTimeOfDayTriggersMillis().length > 0) {
            scheduled = buildTimedSchedule(config, notificationIds, time);
        } else if (config.getTimeframeRandom().length > 0) {
            scheduled = buildTimedSchedule(config, notificationIds, ts);
        }
        // Both saves run after all alarm calls, so an exception from scheduleAlarm leaves nothing
        // recorded for this batch.
        for (Map.Entry<Integer, Long> event : scheduled.entrySet()) {
            scheduleAlarm(event.getKey(), event.getValue(), config.getNotification(), config.isNotificationDriven());
            log.warn("Trial: alarm scheduled for id: {}/{} when: {}, notificationDriven: {}",
                    config.getIdentifier(),event.getKey(), new Date(event.getValue()), config.isNotificationDriven());
        }
        saveScheduledIds(scheduled);
        saveReminderIds(config, notificationIds);
    }

    private static Map<Integer, Long> buildOverrideSchedule(List<Integer> notficationIds) {
        log.warn("Survey: overriding survey reminder schedule");
        Long increment = 60 * 1000L;
        Long result   = System.currentTimeMillis();
        Map<Integer, Long> scheduled = new HashMap<Integer, Long>();
        for (int i = 0; i < notficationIds.size(); i++) {
            // Reminders fire 2, 3, 4... minutes after now. The offset is the current time, so
            // computeTriggerTime anchors them to the start of the current day.
            long time = DomainUtils.millisSinceMidnight() + (i + 2) * increment;
            log.warn("Survey: override trigger time: {}, offset: {}", time, result);
            scheduled.put(notficationIds.get(i), computeTriggerTime(result, time));
        }
        log.warn("Survey: number of override reminders scheduled: {} ", scheduled.size());
        return scheduled;
    }

    private static Map<Integer, Long> buildTimedSchedule(ReminderConfig config, List<Integer> notficationIds, Long ts) {
        int timedLength;
        // Callers reach this only when one of the two arrays is non-empty, so timedLength is never
        // zero below.
        if (null != config.getTimeOfDayTriggersMillis() && config.getTimeOfDayTriggersMillis().length > 0) {
            timedLength = config.getTimeOfDayTriggersMillis().length;
        } else {
            timedLength = config.getTimeframeRandom().length;
        }
        Long time = 0L;
        Map<Integer, Long> scheduled = new HashMap<Integer, Long>();
        // Each id uses trigger i % timedLength, applied on result's day or the next. Example: ts
        // at 10:00 with triggers 09:00, 13:00 and 20:00 gives results 10:00, 18:00 and 02:00 next
        // day, which map to 09:00, 13:00 and 20:00, all on the next day. With more ids than
        // triggers, result passes 24 hours.
        for (int i = 0; i < notficationIds.size(); i++) {
            long result = 0L;
            // spread the reminders evenly over a day
            result = ts + i * 86400000L / timedLength;
            if (null != config.getTimeOfDayTriggersMillis() && config.getTimeOfDayTriggersMillis().length > 0) {
                time = config.getTimeOfDayTriggersMillis()[i % timedLength];
            } else if (config.getTimeframeRandom().length > 0) {
                time = config.getRandomTime(i % timedLength);
                log.debug("Notificationxxx: Survey: random trigger time: {} scheduledOffset: {}", time, result);
            }
             scheduled.put(notficationIds.get(i), computeTriggerTime(result, time));
        }
        log.warn("Survey: number of schedule: {} ", scheduled.size());
        return scheduled;
    }

    private List<Integer> allocateIds(int size) {
        List<Integer> ids = new ArrayList<Integer>();
        // ids start at 200 and continue above the highest one in use
        int minId = 200;
        List<Integer> existing = existingNotificationIds();
        // The loop ends at the larger of 200 and the highest id + 1, whatever the list order.
        // Example: existing ids 200 and 203 with size 2 give 204 and 205. Ids count as used only
        // once saveScheduledIds writes them.
        for (Integer id : existing) {
            if (id >= minId) {
                minId = id + 1;
            }
        }
        for (int i = 0; i < size; i++) {
            ids.add(minId + i);
        }
        return ids;
    }

    private List<Integer> existingNotificationIds() {
        List<Integer> existing = new ArrayList<Integer>();
        Set<String> ids = prefs.getStringSet(PreferenceKey.SCHEDULED_SURVEY_REMINDERS_NOTIFICATION_ID);
        if (ids != null) {
            for (String pair : ids) {
                try {
                    String[] id = TextUtils2.splitOn(pair, ":");
                    // Entries that do not split into two parts are skipped silently. A non-numeric
                    // id becomes IllegalStateException, so the outer catch logs and skips it.
                    if (id.length == 2) {
                        try {
                            existing.add(Integer.valueOf(id[0]));
                        } catch (NumberFormatException e) {
                            throw new IllegalStateException();
                        }
                    }
                } catch (IllegalStateException e) {
                    log.debug("Failed to parse existing notification id: {}", e);
                }
            }
        }
        return existing;
    }

    private static long computeTriggerTime(long offset, long triggerTime) {
        long targetTime = DomainUtils.startOfDay(offset) + triggerTime;
        // Example: an offset at 15:00 and a trigger of 09:00 give 09:00 the next day; an equal
        // time is kept.
        if (targetTime < offset) {
            targetTime += 1000*60*60*24;
        }
        SimpleDateFormat formatter = new SimpleDateFormat("\"yyyy-MM-dd HH:mm:ss Z\"");
        Date date = new Date();
        date.setTime(System.currentTimeMillis());
        date.setTime(targetTime);
        log.debug("Notificationxxx: targetTime: {}",formatter.format(date));

        return targetTime;
    }

    private void saveScheduledIds(Map<Integer, Long> scheduled) {
        Set<String> previous = prefs.getStringSet(PreferenceKey.SCHEDULED_SURVEY_REMINDERS_NOTIFICATION_ID);
        // Earlier entries are kept in the new set. An id saved again with a different time ends up
        // as two entries.
        Set<String> serialized = new HashSet<String>(previous.size() + scheduled.size());
        serialized.addAll(previous);
        for (Map.Entry<Integer, Long> entry : scheduled.entrySet()) {
            Integer id = entry.getKey();
            Long time = entry.getValue();
            String entryString = String.format(id + ":" + time);
            serialized.add(entryString);
        }
        prefs.setStringSet(PreferenceKey.SCHEDULED_SURVEY_REMINDERS_NOTIFICATION_ID, serialized);
    }

    /**
     * Records "identifier:id" for every id in the list, whether or not an alarm was set for it.
     */
    protected final void saveReminderIds(ReminderConfig config, List<Integer> scheduledIds) {
        for (int scheduledId : scheduledIds) {
            final String reminderIdsString = String.format(config.getIdentifier() + ":" + scheduledId);
            prefs.addToStringSet(PreferenceKey.SCHEDULED_SURVEY_REMINDERS_ID, reminderIdsString);
        }

    }

    /**
     * These are subclass hooks: the install time fed to getInstallOffset, and the platform calls
     * that set or cancel one alarm by notification id.
     */
    protected abstract long getInstallTime();
    protected abstract void scheduleAlarm(int id, long time, NotificationConfig config, boolean notificationDriven);
    protected abstract void cancelAlarm(int id, NotificationConfig config, boolean notificationDriven);

}
