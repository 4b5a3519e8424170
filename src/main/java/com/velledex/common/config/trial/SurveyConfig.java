/*
 * Describes a survey: its URL and completion URL, optional repeat settings, a nested
 * ReminderConfig, a flag for sending on completion with its description, a delay in days after
 * install, and whether it can be dismissed. validate rejects null URLs and then validates the
 * reminder. getInstallOffset turns the install time plus the day delay into a start time that is
 * never earlier than the current time.
 */
package com.velledex.common.config.trial;

import com.velledex.common.config.MoboConfigBase;

public class SurveyConfig implements MoboConfigBase
{
    /**
     * Has no default, so getRepeat returns null until a repeat is set.
     */
    private RepeatConfig repeat;

     private String url = "";
    private String completionUrl = "";
    private ReminderConfig reminder = new ReminderConfig();
    private boolean sendPROnCompletion = false;
    private String prDescription = "";
    private int delayFromInstall = 0; // number of days after install before the survey starts
    private boolean dismissible = false;

    public boolean isDismissible() {
        return dismissible;
    }

    public void setDismissable(boolean dismissible) {
        this.dismissible = dismissible;
    }

    /**
     * Holds an interval and a repeat count, both 0 by default; its validate accepts any values.
     */
    public static class RepeatConfig implements MoboConfigBase
    {
        private int interval = 0;
        private int repeatCount = 0;

        public int getRepeatCount() {
            return repeatCount;
        }

        public void setRepeatCount(int repeatCount) {
            this.repeatCount = repeatCount;
        }

        public int getInterval() {
            return interval;
        }

        public void setInterval(int interval) {
            this.interval = interval;
        }

        @Override
        public void validate() throws IllegalArgumentException {
        }
    }


    public RepeatConfig getRepeat() {
        return repeat;
    }

    public void setRepeat(RepeatConfig repeat) {
        this.repeat = repeat;
    }

    public int getDelayFromInstall() {
        return delayFromInstall;
    }

    public void setDelayFromInstall(int delayFromInstall) {
        this.delayFromInstall = delayFromInstall;
    }

    public String getPrDescription() {
        return prDescription;
    }

    public void setPrDescription(String prDescription) {
        this.prDescription = prDescription;
    }


    public boolean isSendPROnCompletion() {
        return sendPROnCompletion;
    }

    public void setSendPROnCompletion(boolean sendPROnCompletion) {
        this.sendPROnCompletion = sendPROnCompletion;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCompletionUrl() {
        return completionUrl;
    }

    public void setCompletionUrl(String completionUrl) {
        this.completionUrl = completionUrl;
    }


    public ReminderConfig getReminder() {
        return reminder;
    }

    public void setReminder(ReminderConfig reminder) {
        this.reminder = reminder;
    }

    @Override
    public void validate() throws IllegalArgumentException {
        // Only null is rejected, so the default empty string passes.
        if (url == null) {
            throw new IllegalArgumentException("Survey url is empty");
        }
        if (completionUrl == null) {
            throw new IllegalArgumentException("Survey completion url is empty");
        }
        if (this.reminder != null) {
            this.reminder.validate();
        }
    }

    public long getInstallOffset(long installTime) {
        // 86,400,000 is the number of milliseconds in a day, and the L suffix keeps the
        // multiplication in long. For example, install time 1,000,000 with a delay of 2 gives
        // 173,801,000.
        long startTime = installTime + ((getDelayFromInstall()) * 86400000L);

        long currentTime = System.currentTimeMillis();

        // If the delayed start is already in the past, the start moves up to now.
        if (currentTime > startTime) {
                startTime = currentTime;
        }

        return startTime;
    }
}
