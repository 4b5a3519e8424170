package com.velledex.cacheengine.savings;

import com.velledex.common.logging.NetworkProbe;
import com.velledex.core.Preferences;
import com.velledex.core.TrialManager;
import com.velledex.core.TrialScheduler;

/**
 * Sets SurveyFragment's injected fields, one static helper each.
 */
public final class SurveyFragment_MembersInjector {

    /**
     * Each helper only assigns its field, with no null check.
     */
    public static void injectSettings(SurveyFragment instance, Preferences settings) {
        instance.settings = settings;
    }

    /**
     * Public and static, so a component can set one field without an injector instance.
     */
    public static void injectTrialConfig(SurveyFragment instance, NetworkProbe trialConfig) {
        instance.trialConfig = trialConfig;
    }

    public static void injectTrialManager(SurveyFragment instance, TrialManager trialManager) {
        instance.trialManager = trialManager;
    }

    public static void injectReminderScheduler(SurveyFragment instance, TrialScheduler reminderScheduler) {
        instance.reminderScheduler = reminderScheduler;
    }
}
