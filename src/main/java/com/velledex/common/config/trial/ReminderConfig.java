/*
 * Holds the settings for one reminder: an on/off flag, an identifier, a notification, a cap on
 * reminders, and three ways to schedule it. The three ways are a fixed interval, fixed time-of-day
 * triggers, or random times drawn inside time frames. validate checks nothing when the reminder is
 * disabled; otherwise it needs an identifier and exactly one scheduling way, then passes on to the
 * notification. getRandomTime draws a time inside one time frame, and getReminderPeriodDays
 * divides the cap by the number of triggers in the chosen way.
 */
package com.velledex.common.config.trial;

import com.velledex.common.config.MoboConfigBase;
import com.velledex.common.config.NotificationConfig;
import com.velledex.common.config.utils.TimeFrameConfig;

public class ReminderConfig implements MoboConfigBase {

    private String identifier;
    private boolean enabled = false;
    private NotificationConfig notification = new NotificationConfig();
    /**
     * Defaults to 0, so getReminderPeriodDays returns 0 until a cap is set.
     */
    private int maxReminders = 0;

    private long intervalMillis = 0L;
    private long startAtMillis = 0L;

    /**
     * Starts as an empty array rather than null, so the length checks in getReminderPeriodDays
     * work on a default instance.
     */
    private Long[] timeOfDayTriggersMillis = new Long[0];

    // time frames from which reminder times are picked at random
    private TimeFrameConfig[] timeframeRandom = new TimeFrameConfig[0];

    private boolean notificationDriven = false;

    private boolean alertDriven = false;

    public boolean isAlertDriven() {
        return alertDriven;
    }

    public void setAlertDriven(boolean alertDriven) {
        this.alertDriven = alertDriven;
    }

    public boolean isNotificationDriven() {
        return notificationDriven;
    }

    public void setNotificationDriven(boolean notificationDriven) {
        this.notificationDriven = notificationDriven;
    }

    public TimeFrameConfig[] getTimeframeRandom() {
        return timeframeRandom;
    }

    public void setTimeframeRandom(TimeFrameConfig[] timeframeRandom) {
        this.timeframeRandom = timeframeRandom;
    }


    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public long getStartAtMillis() {
        return startAtMillis;
    }

    public void setStartAtMillis(long startAtMillis) {
        this.startAtMillis = startAtMillis;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public NotificationConfig getNotification() {
        return notification;
    }

    public void setNotification(NotificationConfig notification) {
        this.notification = notification;
    }

    public int getMaxReminders() {
        return maxReminders;
    }

    public void setMaxReminders(int maxReminders) {
        this.maxReminders = maxReminders;
    }

    public long getIntervalMillis() {
        return intervalMillis;
    }

    public void setIntervalMillis(long intervalMillis) {
        this.intervalMillis = intervalMillis;
    }

    public Long[] getTimeOfDayTriggersMillis() {
        return timeOfDayTriggersMillis;
    }

    /**
     * Returns 0 when no time frames are set; otherwise i must be from 0 to timeframeRandom.length
     * - 1.
     */
    public long getRandomTime(int i){
        return timeframeRandom.length > 0 ? getRandomizedTimeOfDay(timeframeRandom[i]) : 0L;
    }

    public void setTimeOfDayTriggersMillis(Long[] timeOfDayTriggersMillis) {
        this.timeOfDayTriggersMillis = timeOfDayTriggersMillis;
    }

    /**
     * Time frames win over time-of-day triggers, and the division is integer division:
     * maxReminders 7 with 2 time frames gives 3, and the remainder is dropped.
     */
    public int getReminderPeriodDays() {
        if (timeframeRandom.length > 0) {
            return maxReminders / timeframeRandom.length;
        }
        else if (timeOfDayTriggersMillis.length > 0) {
            return maxReminders / timeOfDayTriggersMillis.length;
        } else {
            return 0;
        }
    }


    @Override
    public void validate() throws IllegalArgumentException {
        // A disabled reminder skips every check, so it may have no identifier and no triggers.
        if (!this.enabled) {
            return;
        }
        if (this.identifier == null) {
            throw new IllegalArgumentException("Need to declare either id");
        }

        // A null array counts as not declared, the same as an empty one.
        boolean hasInterval = this.intervalMillis > 0;
        boolean hasTimeOfDay = this.timeOfDayTriggersMillis != null && this.timeOfDayTriggersMillis.length > 0;

        boolean hasTimeFrame = this.timeframeRandom != null && this.timeframeRandom.length > 0;

        // This branch rejects a config with none of the three ways set, and the else branch
        // rejects any pair, so exactly one way must be set to pass.
        if (!hasInterval && !hasTimeOfDay && !hasTimeFrame) {
            throw new IllegalArgumentException("Need to declare either intervalMillis, timeOfDayTriggersMillis, "
                    + "or randomizedTriggers");
        } else if ((hasInterval && (hasTimeOfDay || hasTimeFrame)) ||
                (hasTimeOfDay && hasTimeFrame))
        {
            throw new IllegalArgumentException("Only declare one of intervalMillis, timeOfDayTriggersMillis or randomizedTriggers");
        }

        // A null notification is allowed and simply not checked.
        if (this.notification != null) {
            notification.validate();
        }
    }

    private long getRandomizedTimeOfDay(TimeFrameConfig timeFrame){
        long startTime = timeFrame.getStart();
        long endTime = timeFrame.getEnd();

        //generate random time
        double random = Math.random();

        // Math.random gives a value from 0 up to, but not including, 1, so the result lies between
        // start and end, and the cast drops the fraction. For example, start 32,400,000, end
        // 36,000,000 and random 0.5 give 34,200,000.
        return startTime + (long)(random * (endTime - startTime));
    }

}
