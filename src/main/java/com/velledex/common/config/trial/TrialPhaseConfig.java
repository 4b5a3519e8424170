/*
 * Holds one trial phase: a name, a start time, a sendPRAtStart flag, a notification, description
 * and footer text, and a survey. validate checks the notification and the survey and skips either
 * one if it is null. Because the survey validates its reminder in turn, one call checks the
 * phase's whole nested set of settings.
 */
package com.velledex.common.config.trial;

import com.velledex.common.config.MoboConfigBase;
import com.velledex.common.config.NotificationConfig;

public class TrialPhaseConfig implements MoboConfigBase {
    private String name = "";
    private long startAtMillis = 0;
    private boolean sendPRAtStart = false;
    private NotificationConfig notification = new NotificationConfig();

    private String descriptionText = "";
    private String footerText = "";

    /**
     * The default survey has empty URLs and a disabled reminder, so it passes validation
     * unchanged.
     */
    private SurveyConfig survey = new SurveyConfig();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getStartAtMillis() {
        return startAtMillis;
    }

    public void setStartAtMillis(long startAtMillis) {
        this.startAtMillis = startAtMillis;
    }

    /**
     * This boolean getter uses the get prefix rather than is.
     */
    public boolean getSendPRAtStart() {
        return sendPRAtStart;
    }

    public void setSendPRAtStart(boolean sendPRAtStart) {
        this.sendPRAtStart = sendPRAtStart;
    }

    public NotificationConfig getNotification() {
        return notification;
    }

    public void setNotification(NotificationConfig notification) {
        this.notification = notification;
    }

    public String getDescriptionText() {
        return descriptionText;
    }

    public void setDescriptionText(String descriptionText) {
        this.descriptionText = descriptionText;
    }

    public String getFooterText() {
        return footerText;
    }

    public void setFooterText(String footerText) {
        this.footerText = footerText;
    }

    public SurveyConfig getSurvey() {
        return survey;
    }

    public void setSurvey(SurveyConfig survey) {
        this.survey = survey;
    }

    @Override
    public void validate() throws IllegalArgumentException {
        if (this.notification != null) {
            this.notification.validate();
        }
        if (this.survey != null) {
            this.survey.validate();
        }
    }
}
