/*
 * Picks trial phases and surveys from the global trial config held by MoboConfigInstance, records
 * survey completion in Preferences, and hands reminder and phase scheduling to a TrialScheduler.
 * Every phase query goes through getPhases2, which returns null when the trial is disabled, so
 * callers then do nothing. scheduleInstallSurvey schedules at most one install-delayed phase and
 * then the earliest pending reminder through scheduleSurveyReminders, which onConfigUpdated also
 * reruns. createSurveyUrl fills in the stored AOID, and sendPr forwards a description with the
 * held state to ProblemReporter.
 */
package com.velledex.core;

import java.util.Set;

import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.trial.ReminderConfig;
import com.velledex.common.config.trial.TrialConfig;
import com.velledex.common.config.trial.TrialPhaseConfig;
import com.velledex.common.storage.base.StorageManager;
import com.velledex.q.error.WrappedException;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.cache4.ProblemReporter;
import com.velledex.cache4.ReportFileSource;
import com.velledex.mmcclient.DeferralPolicy;

import org.slf4j.Logger;

/**
 * Trial phase and survey logic.
 */
public  class TrialManager {
	/**
	 * Static and set by the first constructor call, so static methods that log, such as
	 * matchesCompletionUrl on a match, need an instance to have been built first.
	 */
	protected static Logger LOG;

	// Reminder, scheduling, and event reporting related
	private final StorageManager eventReporter;
	public final TrialScheduler scheduler;
	private final ReportFileSource appContext;
	public Preferences prefs = null;

	private DeferralPolicy installInfo;

	public TrialManager(Preferences prefs, TrialScheduler scheduler, StorageManager storageManager, ReportFileSource appContext) {
		if (LOG == null) {
			LOG = LoggerFactory2.INSTANCE
				.getLogger(TrialManager.class.getSimpleName());
		}
		this.prefs = prefs;
		this.scheduler = scheduler;
		this.eventReporter = storageManager;
		this.appContext = appContext;

	}

	/**
	 * Throws WrappedException for a null URL or when no AOID is stored; otherwise returns the URL
	 * with the AOID inserted and/or appended.
	 */
	public final String createSurveyUrl(String url) throws WrappedException {
		String newSurveyUrl = null;
		if (url != null) {
			// A stored value of -1 is treated as no AOID.
			Long aoid = prefs.getLong(PreferenceKey.AOID);
			if (aoid != -1) {
				String s1 = "%%AOID%%";         // placeholder replaced by the aoid
				if (url.contains(s1)) {
					// replaceAll reads the placeholder as a regex, which matches it literally
					// because % is not special; every occurrence is replaced.
					newSurveyUrl = url.replaceAll(s1, String.valueOf(aoid));
				} else {
					newSurveyUrl = url;
				}
				// Runs after substitution: "survey?aoid=" with AOID 42 becomes "survey?aoid=42".
				if (newSurveyUrl.endsWith("aoid=")) {
					newSurveyUrl = newSurveyUrl.concat(String.valueOf(aoid));
				}
				LOG.warn("Survey: url: {}, aoid: {}", newSurveyUrl, aoid);
			} else {
				String msg = "Survey: cannot create survey url because aoid=" + aoid;
				LOG.error(msg);
				throw new WrappedException(msg);
			}
		} else {
			LOG.error("Survey: cannot create survey url from null input url.");
			throw new WrappedException("Survey: cannot create survey url from null input url.");
		}
		return newSurveyUrl;
	}

	/**
	 * A null phase or one with an empty survey URL counts as completed, so phases without a survey
	 * never hold anything up; otherwise the phase name is looked up in the SURVEY_COMPLETED set.
	 */
	public final boolean isSurveyCompleted(TrialPhaseConfig trialPhase) {
		boolean isCompleted = true;
		if (trialPhase != null && !trialPhase.getSurvey().getUrl().isEmpty()) {
			Set<String> completedSurveys = prefs.getStringSet(PreferenceKey.SURVEY_COMPLETED);
			isCompleted = completedSurveys.contains(trialPhase.getName());
		}
		return isCompleted;
	}

	/**
	 * Substring check of the visited URL; an empty completion URL matches every URL, since
	 * contains("") is true.
	 */
	public static boolean matchesCompletionUrl(TrialPhaseConfig survey,  String Url) {
		boolean didComplete = false;
		if (Url.contains(survey.getSurvey().getCompletionUrl())) {
			LOG.warn("survey: complete {}", Url);
			didComplete = true;
		}
		return didComplete;
	}

	/**
	 * Returns the earliest-starting phase that has begun, has a survey URL and is not completed;
	 * phases with notification-driven reminders qualify only when showSurvey is true. With pending
	 * phases starting at 10 and 20 and now at 30, the one at 10 is returned.
	 */
	public final TrialPhaseConfig findSurveyPhase(boolean showSurvey) {
		LOG.warn("Survey: getSurvey request with showSurvey: {}", showSurvey);
		TrialPhaseConfig currentSurveyPhase = null;
		TrialPhaseConfig[] phases = getPhases2();

		if (phases != null) {
			long now = System.currentTimeMillis();


			for (TrialPhaseConfig phase : phases) {
				if (!phase.getSurvey().getUrl().isEmpty()
						&& now > phase.getStartAtMillis()
						&& !isSurveyCompleted(phase )
						&& (currentSurveyPhase == null || phase.getStartAtMillis() < currentSurveyPhase.getStartAtMillis())) {

					// The earliest-start test is checked before this, so a skipped
					// notification-driven phase does not block a later one from being chosen.
					if (!phase.getSurvey().getReminder().isNotificationDriven() || showSurvey) {
						currentSurveyPhase = phase;
						LOG.warn("Survey: getSurvey request returning: {}", phase);
					}
				}
			}
		}
		return currentSurveyPhase;
	}

	/**
	 * True only when the trial is enabled, has a nonzero end time and that time has passed; an end
	 * time of 0 means the trial never expires.
	 */
	public static boolean isTrialExpired() {
		final boolean enabled = getTrialConfig().isEnabled();
		final long expirationDate = getTrialConfig().getEndAtMillis();
		final boolean trialExpired = (System.currentTimeMillis() > expirationDate);
		return enabled && expirationDate != 0 && trialExpired;
	}

	/**
	 * Returns the started phase with the latest start time; with starts at 10, 20 and 40 and now
	 * at 30, the phase at 20 wins, and equal starts keep the first in array order.
	 */
	public final TrialPhaseConfig findCurrentPhase() {
		TrialPhaseConfig currentTrialPhase = null;
		TrialPhaseConfig[] phases = getPhases2();

		if (phases != null) {
			long now = System.currentTimeMillis();

			for (TrialPhaseConfig phase : phases) {
				if (now > phase.getStartAtMillis()) {
					if (currentTrialPhase == null || phase.getStartAtMillis() > currentTrialPhase.getStartAtMillis()) {
						currentTrialPhase = phase;
					}
				}
			}
		}
		return currentTrialPhase;
	}

	public static TrialConfig getTrialConfig() {
		return MoboConfigInstance.get().getGlobal().getTrial();
	}

	/**
	 * Logs the phase count of the passed config beside that of the current MoboConfigInstance;
	 * rescheduling reads only the current instance.
	 */
	public final void onConfigUpdated(MoboConfig config) {
		LOG.warn("Trial: config update detected");

		int oldSize =config.getGlobal().getTrial().getPhases().length;
		int newSize = MoboConfigInstance.get().getGlobal().getTrial().getPhases().length;
		LOG.warn("Trial: previous trial phase count: {} current: {}", oldSize, newSize);

		scheduleSurveyReminders();
	}


	/**
	 * The install branch runs when an uncompleted phase has a positive install delay or a reminder
	 * for such a phase is already scheduled.
	 */
	public final void scheduleInstallSurvey() {

		// Set install/upgrade reminders.
		TrialPhaseConfig[] phases =  getPhases2();

		if (phases != null) {
			boolean hasInstallReminder = hasInstallReminder(phases);

			if (hasInstallReminder || isInstallReminderSet(phases)) {
				for (TrialPhaseConfig trialPhase : phases) {
					// Takes the first phase in array order with a positive install delay without
					// checking completion, so it may differ from the phase hasInstallReminder
					// found.
					if (trialPhase.getSurvey() != null && trialPhase.getSurvey().getDelayFromInstall() > 0) {
						scheduler.schedulePhase(trialPhase);
						// only schedule one
						break;
					}
				}
			}

			// Schedule regular survey reminders
			scheduleSurveyReminders();
		}
	}

	/**
	 * Passes the description with the preferences, storage manager and report source to
	 * ProblemReporter for sending in the background.
	 */
	public final void sendPr(String args) {
		LOG.warn("Trial: sendPR with desc: {}", args);
		ProblemReporter.sendReportInBackground(args, prefs, eventReporter, appContext, installInfo);
	}

	/**
	 * Schedules only the survey of the earliest-starting uncompleted phase whose reminder is
	 * enabled; unlike findSurveyPhase, start times are not compared with now, so phases that have
	 * not begun qualify.
	 */
	public final void scheduleSurveyReminders() {
		TrialPhaseConfig schedulePhase = null;
		TrialPhaseConfig[] phases = getPhases2();
		if (phases != null) {
			for (TrialPhaseConfig phase : phases) {
				if (!isSurveyCompleted(phase)) {
					ReminderConfig reminderConfig = phase.getSurvey().getReminder();
					if (reminderConfig != null && reminderConfig.isEnabled()) {
						// Get earliest phase by start time
						if (schedulePhase == null || (schedulePhase.getStartAtMillis() > phase.getStartAtMillis())) {
							schedulePhase = phase;
						}
					}
				}
			}

			// Schedule the reminders of the selected phase's survey
			if (schedulePhase != null) {
				LOG.warn("will attempt to schedule survey reminders for phase=" + schedulePhase.getName());
				scheduler.scheduleSurvey(schedulePhase.getSurvey());
			} else {
				LOG.warn("no survey reminders to schedule.");
			}
		}
	}

	/**
	 * Stops at the first uncompleted phase with a positive install delay and logs that phase's
	 * survey URL.
	 */
	private boolean hasInstallReminder(TrialPhaseConfig[] phases) {
		boolean isInstallReminder = false;
		String phaseName = "";

		for (TrialPhaseConfig phase : phases) {
			if (!isSurveyCompleted(phase)
					&& phase.getSurvey() != null
					&& phase.getSurvey().getDelayFromInstall() > 0) {
				isInstallReminder = true;
				phaseName = phase.getSurvey().getUrl();
				break;
			}
		}
		if (isInstallReminder) {
			LOG.warn("Survey: has install/upgrade reminder for survey: {}", phaseName);
		}

		return isInstallReminder;
	}

	/**
	 * Asks the scheduler about the reminder of each install-delayed phase in turn and stops at the
	 * first one already scheduled.
	 */
	private boolean isInstallReminderSet(TrialPhaseConfig[] phases) {
		boolean isInstallReminderSet = false;
		String phaseName = "";

		for (TrialPhaseConfig phase : phases) {
			if (phase.getSurvey().getDelayFromInstall() > 0 && scheduler.isReminderScheduled(phase.getSurvey().getReminder())) {
				isInstallReminderSet = true;
				phaseName = phase.getSurvey().getReminder().getIdentifier();
				LOG.warn("Survey: reminder already set for:  {}", phaseName);
				break;
			}
		}
		if (isInstallReminderSet) {
			LOG.warn("Survey: install/upgrade reminder already set: {}", "");
		}

		return isInstallReminderSet;
	}

	/**
	 * Returns null when the trial is disabled; each caller here checks for null before iterating.
	 */
	public static TrialPhaseConfig[] getPhases2() {
		if ( getTrialConfig().isEnabled()) {
			return getTrialConfig().getPhases();
		} else {
			return null;
		}
	}
}
