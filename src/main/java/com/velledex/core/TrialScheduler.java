package com.velledex.core;

import com.velledex.common.config.trial.ReminderConfig;
import com.velledex.common.config.trial.SurveyConfig;
import com.velledex.common.config.trial.TrialPhaseConfig;

/**
 * TrialScheduler is the interface used by the TrialManager to schedule reminders, surveys, and phases.
 * This interface is passed to the TrialManager constructor.
 *
 */
public interface TrialScheduler {
	// Schedules a reminder
	void scheduleReminder(ReminderConfig reminder);

	// Schedules a survey
	void scheduleSurvey(SurveyConfig survey);

	// Schedules a phase
	void schedulePhase(TrialPhaseConfig trialPhase);

	// Cancels all
	void cancelAll();

	// Returns true if specified reminder is already scheduled
	boolean isReminderScheduled(ReminderConfig reminder);

	/**
	 * Reports whether a reminder for the given survey is already scheduled.
	 */
	boolean isSurveyScheduled(SurveyConfig currentSurvey);
}
