/*
 * Runs the main VPN cache front screen. On each resume it chooses between the disable notice, the
 * trial-expired view, the setup wizard, the activation email, permission prompts and the VPN
 * consent check, and then decides whether to show a trial survey or a feedback dialog. Some of
 * these steps wait for registration: waitForRegistration shows a blocking progress dialog and
 * records the reason, and onSharedPreferenceChanged carries out that pending action once the AOID
 * preference leaves its default. The survey runs as a SurveyFragment inside the main layout and
 * reports back through onSurveyExit.
 */
package com.velledex.cacheengine.vpn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.billing.google.AbstractBillingProvider;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.app.cachefront.SimpleCacheFrontActivity;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.cacheengine.savings.SurveyFragment;
import com.velledex.client.R;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.trial.ReminderConfig;
import com.velledex.common.config.trial.SurveyConfig;
import com.velledex.common.config.trial.TrialPhaseConfig;
import com.velledex.common.util.LicenseFeatures;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.core.TrialManager;
import com.velledex.resources.AppResources;
import com.velledex.util.ConnectivityUtils;
import com.velledex.util.ServiceStarter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class VpnSimpleCacheFrontActivity extends SimpleCacheFrontActivity implements SurveyFragment.SurveyExitListener {

    /**
     * Tag under which the survey fragment is added to the fragment manager.
     */
    private static final String SURVEY_FRAGMENT_TAG = "survey_fragment_tag";

    /**
     * Intent extra that, when true, makes onResume skip the setup wizard check even if
     * VpnSetupWizardActivity would otherwise show it.
     */
    public static final String EXTRA_SETUPWIZARD_DONE = "setup_wizard_done";

    /**
     * Filled lazily by OEMCompatability from the configured OEM whitelist values, then compared
     * with Build.MANUFACTURER ignoring case.
     */
    private String[] oems = null;
    // When true we should (re)display the vpn confirmation.
    private boolean showVpnDialog = true;

    /**
     * Together with promptedLocationPermission, this lets the Wi-Fi boost scan permission check in
     * onResume run only once per activity instance; this flag is cleared when the check reports
     * the permission is not on.
     */
    private boolean shouldShowLocationPermission = true;

    private boolean promptedLocationPermission = false;

    // When not null it's showing the web client
    private SurveyFragment surveyFragment = null;

    /**
     * AOID value before registration; waitForRegistration and onSharedPreferenceChanged treat any
     * other stored AOID as registered.
     */
    private long defaultAOID = -1;

    /**
     * True while a survey fragment is being shown.
     */
    protected boolean showingSurvey = false;

    /**
     * A flag set to true when a feedback survey request is first launched.
     * Ensures user is only prompted once.
     */
    protected boolean promptedFeedback = false;

    /**
     * Feedback survey has been launched. If set, then launch the feedback
     * survey.
     */
    protected boolean showSurveyFeedback = false;

    // Do we need a registration call coming back?
    enum RegistrationReason {
        /**
         * ACTIVATION_EMAIL and SURVEY choose what onSharedPreferenceChanged does once the AOID
         * arrives; MMC_REGISTRATION only dismisses the dialog and is the only reason that starts a
         * timeout timer.
         */
        NOT_WAITING, ACTIVATION_EMAIL, SURVEY, MMC_REGISTRATION
    }

    /**
     * Reason given to the waitForRegistration call that opened the progress dialog; reset to
     * NOT_WAITING once the AOID arrives.
     */
    private RegistrationReason pendingRegistrationReason = RegistrationReason.NOT_WAITING;

    /**
     * Stops a second waitForRegistration call from opening another progress dialog while one is
     * pending; only onSharedPreferenceChanged clears it.
     */
    private boolean waitingForRegistration = false;

    /**
     * Delay after which the MMC_REGISTRATION progress dialog is cancelled even if no AOID has
     * arrived; it is public, so it can be set before onResume runs.
     */
    public long registrationWaitTimeMs = 10000;

    private ProgressDialog progressDialog;

    private EmailHelper emailHelper;

    /**
     * Built once in onCreate and reused, so promptForDataUsagePermission can check isShowing and
     * avoid stacking copies.
     */
    private Dialog usagePermissionPrompt;

    /**
     * Read from the "show_survey" extra on each resume and passed to findSurveyPhase; when true,
     * onResume goes straight to the survey instead of the feedback dialog.
     */
    private boolean showSurveyFromNotification;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean allowDisable = false;
        // ALLOW_DISABLE is written as false every time the screen is created.
        moboSharedPrefs.setBoolean(PreferenceKey.ALLOW_DISABLE, allowDisable);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Unregistered in onDestroy; onSharedPreferenceChanged relies on this registration to
        // learn when an AOID is delivered or the client is disabled.
        prefs.registerOnSharedPreferenceChangeListener(VpnSimpleCacheFrontActivity.this);

        usagePermissionPrompt = makeUsagePermissionPromptDialog();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Replacing the stored intent lets the next onResume read the new extras, such as
        // show_survey, enable_and_close and force_check_vpn.
        setIntent(intent);
    }

    @Override
    public void onPause() {
        // Leaving the screen re-arms the VPN check, so the next resume runs checkVpn again while
        // ENABLED is set; a cancelled consent clears this in onActivityResult.
        showVpnDialog = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        boolean setupWizardCompleted = getIntent().getBooleanExtra(EXTRA_SETUPWIZARD_DONE, false);
        ui.launchingWizard = false;
        Intent intent = getIntent();
        showSurveyFromNotification = intent.getBooleanExtra("show_survey", false);
        // The extra is removed after reading so that a later resume with the same intent does not
        // reopen the survey.
        intent.removeExtra("show_survey");

        LOGGER.warn("Survey: onResume: setupWizardCompleted={} MMC_DISABLE={} showSurvey: {}", setupWizardCompleted,
                moboSharedPrefs.getBoolean(PreferenceKey.MMC_CLIENT_DISABLED), showSurveyFromNotification);

        trialUtils.scheduleInstallSurvey();

        // When the client is disabled, the notice is shown and the wizard, email, permission and
        // VPN branch is skipped; the registration and survey section below still runs.
        if (moboSharedPrefs.getBoolean(PreferenceKey.MMC_CLIENT_DISABLED)) {
            onMMCClientDisable();
        } else {
            if (TrialManager.getTrialConfig().isEnabled() && TrialManager.isTrialExpired()) {
                // super.onResume runs here so the early return below keeps the lifecycle contract;
                // if the survey is not yet completed, execution continues and super.onResume runs
                // again at the end of this method.
                super.onResume();
                // An expired trial shows the expired view only after the current phase's survey is
                // done, so an unfinished survey can still be offered.
                if (presenter.trialManager.isSurveyCompleted(presenter.trialManager.findCurrentPhase())) {
                    ui.showTrialExpired();
                    return;
                }
            }

            if (!setupWizardCompleted && VpnSetupWizardActivity.shouldShowWizard(getApplicationContext(),
                    serviceManagerState, moboSharedPrefs)) {
                LOGGER.warn("WIZ: start setup wizard");
                // Starts the input class from clientContext and forwards enable_and_close; this
                // screen finishes, and launchingWizard blocks the VPN check and the survey steps
                // below.
                Intent i = new Intent(this, clientContext.getInputClass());
                if (intent != null)
                    i.putExtra("enable_and_close", intent.getBooleanExtra("enable_and_close", false));
                startActivity(i);
                finish();
                ui.launchingWizard = true;
            } else {
                // The activation email is needed only when recipients are configured and it has
                // not been sent yet. While registration is pending, waitForRegistration returns
                // true and the email is sent later from onSharedPreferenceChanged.
                if (MoboConfigInstance.get().getGlobal().getActivationEmailConfig().getRecipients().length > 0
                        && !moboSharedPrefs.getBoolean(PreferenceKey.ACTIVATION_EMAIL_SENT)) {
                    LOGGER.warn("WIZ: setup is complete, sending email");
                    if (emailHelper == null) {
                        emailHelper = new EmailHelper(moboSharedPrefs, this);
                    }
                    if (!waitForRegistration(
                            getString(R.string.registration_progress_dialog_email),
                            RegistrationReason.ACTIVATION_EMAIL)) {
                        emailHelper.sendActivationEmail();
                    }
                    LOGGER.warn("WIZ: Activation email required.");
                } else {
                    if (LicenseFeatures.isWifiLoadBalancingEnabled(moboSharedPrefs) && shouldShowLocationPermission
                            && !promptedLocationPermission) {
                        boolean locationOn = CacheUtilities.checkWifiBoostScanPermission(this);
                        if (!locationOn) {
                            shouldShowLocationPermission = false;
                        }
                        promptedLocationPermission = true;
                    }
                    LOGGER.warn("WIZ: Activation email already sent.");
                    handlePermissions();
                }
            }
            // Every resume that is not disabled starts the cache service, whichever branch ran
            // above.
            ServiceStarter.startServiceCompat(this, new Intent(getApplicationContext(), VpnCacheService.class),
                    platformRestrictions);

            // checkVpn needs ENABLED plus either the re-armed showVpnDialog or the force_check_vpn
            // extra, and is skipped while the wizard is launching.
            if (moboSharedPrefs.getBoolean(PreferenceKey.ENABLED) && ((showVpnDialog || shouldForceCheckVpn())
                    && !ui.launchingWizard)) {
                LOGGER.warn("VpnSimpleActivity: checkVpn()");
                checkVpn();
            }
        }

        // Show the user a registration progress dialog if a registration event is pending.
        // Do not progress if the device does not have data connectivity
        if (trialUtils.findCurrentPhase() != null
                && ConnectivityUtils.getActiveConnectionType(getApplicationContext()) != ConnectionType.NONE) {
            // If a survey phase is due, the wait is for SURVEY; otherwise it is for
            // MMC_REGISTRATION, the reason that has the timeout.
            TrialPhaseConfig trialSurveyConfig = trialUtils.findSurveyPhase(showSurveyFromNotification);
            String msg = null;
            RegistrationReason reason = RegistrationReason.NOT_WAITING;
            if (trialSurveyConfig != null) {
                msg = getString(R.string.registration_progress_dialog_trial_survey);
                reason = RegistrationReason.SURVEY;
            } else {
                msg = getString(R.string.registration_progress_dialog);
                reason = RegistrationReason.MMC_REGISTRATION;
            }

            // Skip while the wizard is launching or while waiting for registration
            if (!ui.launchingWizard && (msg == null || !waitForRegistration(msg, reason))) {
                // Coming from the notification, or having already shown the feedback dialog in
                // this instance, skips the feedback decision and goes straight to the survey.
                if (showSurveyFromNotification || promptedFeedback) {
                    showTrialSurveyIfNeeded();
                } else {
                    // A feedback dialog replaces the direct survey only when the current phase's
                    // survey is incomplete, has an enabled alert-driven reminder, and the
                    // scheduler has that survey scheduled.
                    boolean shouldShowFeedbackDialog = false;
                    TrialPhaseConfig currentPhase = trialUtils.findCurrentPhase();
                    if (!trialUtils.isSurveyCompleted(currentPhase)) {
                        SurveyConfig survey = currentPhase.getSurvey();
                        if (survey != null) {
                            ReminderConfig reminder = survey.getReminder();
                            if (reminder != null && reminder.isEnabled() && reminder.isAlertDriven()) {
                                shouldShowFeedbackDialog = trialUtils.scheduler.isSurveyScheduled(survey);
                            }
                        }
                    }
                    if (shouldShowFeedbackDialog) {
                        ReminderConfig reminderCfg = trialUtils.findCurrentPhase().getSurvey()
                                .getReminder();
                        launchFeedbackDialog(reminderCfg);
                        // Makes later resumes of this instance go straight to
                        // showTrialSurveyIfNeeded, so the dialog appears once per instance.
                        promptedFeedback = true;
                    } else {
                        showTrialSurveyIfNeeded();
                    }
                }
            }
        }
        super.onResume();
    }

    /**
     * Needs the trial config to be enabled and no survey already showing; findSurveyPhase receives
     * true when the screen was opened from the notification or the user accepted the feedback
     * dialog.
     */
    private void showTrialSurveyIfNeeded() {
        if (TrialManager.getTrialConfig().isEnabled() && !showingSurvey) {
            final TrialPhaseConfig surveyConfig = trialUtils.findSurveyPhase(
                showSurveyFromNotification || showSurveyFeedback);
            if (surveyConfig != null) {
                startWebSurveyActivity(surveyConfig);
                showingSurvey = true;
            }
        }
    };

    /**
     * Returns false as soon as the AOID differs from the default, so callers act immediately.
     * Otherwise the first call opens a non-cancelable progress dialog, records the reason and
     * returns true; later calls return true without opening another dialog. Example: AOID still
     * -1, call with SURVEY, so the dialog shows and true is returned; when the AOID later changes,
     * onSharedPreferenceChanged shows the survey.
     */
    private boolean waitForRegistration(String message, RegistrationReason reason) {
        if (moboSharedPrefs.getLong(PreferenceKey.AOID) != this.defaultAOID) {
            LOGGER.warn("survey: AOID has been set: {} ",
                    Boolean.valueOf(moboSharedPrefs.getLong(PreferenceKey.AOID) != this.defaultAOID));
            return false;
        }

        if (!waitingForRegistration) {
            LOGGER.warn("launchRegistrationDialog");
            // Use an extra flag here in preferences to communicate waiting
            // state to MMClient in case
            // app is restarted.
            moboSharedPrefs.setBoolean(PreferenceKey.MMC_WAITING_FOR_REGISTRATION, true);
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.show();
            waitingForRegistration = true;
            this.pendingRegistrationReason = reason;

            // Only MMC_REGISTRATION gets a timeout: after registrationWaitTimeMs (10000 ms by
            // default), the timer cancels the progress dialog.
            if (reason.equals(RegistrationReason.MMC_REGISTRATION)) {
                Timer timer = new Timer();
                LOGGER.warn("Timer: start registration timer");
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        clearActivationDialog();
                        // Cancelling ends the Timer's background thread after its single run.
                        timer.cancel();
                    }
                }, registrationWaitTimeMs);
            }

        }
        return waitingForRegistration;
    }

    @Override
    public void onStateChanged(Context context, int serviceState) {
        super.onStateChanged(context, serviceState);
    }

    private void checkVpn() {
        // When VpnChecks.canStartVpn returns false, nothing happens here.
        if (VpnChecks.canStartVpn(this, serviceManagerState, moboSharedPrefs)) {
            startVpn();
            presenter.applyFeatureDisplay();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 111 always finishes the activity, and 113 is ignored. A purchase's result
        // goes back to the billing provider that started it. Any other code is treated as the VPN
        // consent result.
        if (requestCode == 111) {
            finish();
        } else if (requestCode == 113) {
            return;
        } else if (AbstractBillingProvider.onPurchaseResult(requestCode, resultCode, data)) {
            return;
        } else if (resultCode == RESULT_OK) {
            // RESULT_OK records HASVPN as true and then starts the VPN.
            LOGGER.warn("HASVPN to true");
            moboSharedPrefs.setBoolean(PreferenceKey.HASVPN, true);
            startVpn();
            presenter.applyFeatureDisplay();
        } else if (resultCode == RESULT_CANCELED) {
            // Cancelling consent stops the re-prompt until the next onPause; with
            // enable_and_close, the screen closes.
            showVpnDialog = false;
            if (shouldCloseActivity()) {
                finish();
            }
        }
    }

    /**
     * The OK button saves the checkbox choice, dismisses the dialog and only then runs checkVpn.
     * WHITELIST_SHOWN is set as soon as the dialog shows, so OEMCompatability will not show it
     * again.
     */
    private void showIncompatabilityDialog(final Preferences prefs, Context context) {
        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);

        final android.app.AlertDialog dialog;
        LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.incompatability_dialog, null);

        builder.setTitle("Compatibility Warning").setCancelable(true).setView(view);
        dialog = builder.create();

        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.show_again);
        final View button = view.findViewById(R.id.ok_button);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If checkbox is checked, set WHITELIST_CHECKBOX to false;
                // if not, set to true again
                if (checkBox.isChecked()) {
                    prefs.setBoolean(PreferenceKey.WHITELIST_CHECKBOX, false);
                } else {
                    prefs.setBoolean(PreferenceKey.WHITELIST_CHECKBOX, true);
                }
                // Dismiss dialog
                dialog.dismiss();
                // When Ok is pressed, show the VPN config.
                checkVpn();
            }

        });
        prefs.setBoolean(PreferenceKey.WHITELIST_SHOWN, true);
        dialog.show();
    }

    /**
     * A manufacturer that matches a whitelist entry (ignoring case) never sees a warning. Any
     * other manufacturer sees it only on API 19, and only when neither WHITELIST_CHECKBOX nor
     * WHITELIST_SHOWN is set. Example: no match and SDK 21 gives needWarning false.
     */
    private void OEMCompatability(Context context) {
        if (oems == null) {
            oems = oems = MoboConfigInstance.get().getGlobal().getOemWhitelist().values()
                .toArray(new String[0]);
        }
        String manufacturer = Build.MANUFACTURER;

        boolean whitelisted = false;

        // A null or empty list, or an unknown manufacturer, leaves whitelisted false.
        if (oems != null && oems.length > 0 && manufacturer != null) {
            for (String s : oems) {
                if (s.equalsIgnoreCase(manufacturer)) {
                    whitelisted = true;
                    break;
                }
            }
        }

        if (whitelisted) {
            return;
        }

        final boolean needWarning = !moboSharedPrefs.getBoolean(PreferenceKey.WHITELIST_CHECKBOX)
                && !moboSharedPrefs.getBoolean(PreferenceKey.WHITELIST_SHOWN)
                && Build.VERSION.SDK_INT == 19;

        if (needWarning) {
            showIncompatabilityDialog(moboSharedPrefs, context);
        }
        return;
    }

    /**
     * The enable_and_close extra closes the screen after the VPN is started or consent is
     * cancelled.
     */
    private boolean shouldCloseActivity() {
        return getIntent().getBooleanExtra("enable_and_close", false);
    }

    /**
     * The force_check_vpn extra makes onResume run checkVpn even when showVpnDialog is false.
     */
    private boolean shouldForceCheckVpn() {
        return getIntent().getBooleanExtra("force_check_vpn", false);
    }

    private void startVpn() {
        // Sends command 111 through ServiceManager, then closes the screen when enable_and_close
        // was requested.
        ServiceManager.sendCommand(this, 111);
        if (shouldCloseActivity()) {
            finish();
        }
    }

    @Override
    public void startCacheService() {
        ServiceStarter.startServiceCompat(this, new Intent(this, VpnCacheService.class), platformRestrictions);
    }

    /**
     * This override and the three below send the base screen's feature links to the VPN-specific
     * activities in this package.
     */
    @Override
    public Class<?> getSimpleSecureWifiClass() {
        return VpnSimpleSecureWifiActivity.class;
    }

    @Override
    public Class<?> getSimpleDataSaverClass() {
        return VpnSimpleDataSaverActivity.class;
    }

    @Override
    public Class<?> getSimpleSafeWebClass() {
        return VpnSimpleSafeWebActivity.class;
    }

    @Override
    public Class<?> getSimpleWifiBoostClass() {
        return VpnSimpleWifiBoostActivity.class;
    }

    @Override
    public void startSettingsActivity() {
        Intent intent = new Intent(this, VpnSettingsActivity.class);
        this.startActivity(intent);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);

        // Reacts only when the AOID changes to a non-default value. It dismisses the progress
        // dialog and runs the pending action (MMC_REGISTRATION only dismisses), then resets the
        // wait flags and asks the presenter to recheck the setup wizard.
        if(key.equalsIgnoreCase(PreferenceKey.AOID.key) &&
            moboSharedPrefs.getLong(PreferenceKey.AOID) != defaultAOID) {

            // Null when no registration wait has started in this instance.
            if(progressDialog != null)
                progressDialog.dismiss();

            if (pendingRegistrationReason == RegistrationReason.ACTIVATION_EMAIL) {
                LOGGER.warn("WIZ: AOID changed: {}", moboSharedPrefs.getLong(PreferenceKey.AOID));
                if (emailHelper == null) {
                    emailHelper = new EmailHelper(moboSharedPrefs, this);
                }
                emailHelper.sendActivationEmail();
            } else if (pendingRegistrationReason == RegistrationReason.SURVEY) {
                showTrialSurveyIfNeeded();
            }
            waitingForRegistration = false;
            pendingRegistrationReason = RegistrationReason.NOT_WAITING;
            presenter.onSetupWizardCheck();
        } else if (key.equalsIgnoreCase(PreferenceKey.MMC_CLIENT_DISABLED.key) &&
            moboSharedPrefs.getBoolean(PreferenceKey.MMC_CLIENT_DISABLED)) {
            // The disable notice appears as soon as the flag turns true while this screen is
            // registered.
            onMMCClientDisable();
        }
    }

    /**
     * When the configured message is empty, this only logs. Otherwise it hides the features and
     * shows a non-cancelable dialog whose OK finishes the activity.
     */
    private void onMMCClientDisable() {
        if (!MoboConfigInstance.get().getGlobal().getMmcClientDisableMessage().isEmpty()) {
            LOGGER.warn("WIZ: DISABLE: MMC_CLIENT_DISABLED message: {}",
                    MoboConfigInstance.get().getGlobal().getMmcClientDisableMessage());
            hideFeaturesUI();
            final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            final android.app.AlertDialog dialog;
            LayoutInflater inflater = LayoutInflater.from(this);
            builder.setMessage(MoboConfigInstance.get().getGlobal().getMmcClientDisableMessage())
                    .setCancelable(false)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            dialog = builder.create();
            dialog.show();

        } else {
            LOGGER.warn("DISABLE: No MMC client disable messsge found");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Pairs with the registration in onCreate.
        prefs.unregisterOnSharedPreferenceChangeListener(VpnSimpleCacheFrontActivity.this);
    }

    // Prompts for the needed permissions first, then re-prompts for declined
    // ones, then for the data usage permission; stops at the first prompt shown.
    protected void handlePermissions() {
        // Stays true while any prompt is shown and is cleared only when no prompt was needed.
        ui.promptingPermissions = true;

        // Needed permissions are filtered to those that can still be prompted; if
        // promptPermissions reports that it prompted, the method stops.
        List<String> permissions = filterPromptablePermissions(CacheUtilities.getNeededPermissions(telephonyManager,
                gpsLocation, featureManager, prHelper));

        if (!permissions.isEmpty()) {
            if (CacheUtilities.promptPermissions(
                this,
                permissions,
                moboSharedPrefs
            )) {
                LOGGER.warn("Prompting for permissions {}", Arrays.toString(permissions.toArray(new String[0])));
                return;
            }
        }

        // The list from prHelper.listReportFiles is filtered the same way; a non-empty result is
        // prompted with the extra true flag and ends the method.
        List<String> userDeclinedPermissions = filterPromptablePermissions(prHelper.listReportFiles());
        if (!userDeclinedPermissions.isEmpty()) {
            // Re-prompt for permissions the user has declined before
            LOGGER.warn("Re-prompting for permission {}", Arrays.toString(
                    filterPromptablePermissions(prHelper.listReportFiles()).toArray(new String[0])));
            CacheUtilities.promptPermissions(
                    this,
                    filterPromptablePermissions(prHelper.listReportFiles()),
                    moboSharedPrefs,
                    true
            );
            return;
        } else if (prHelper.isAvailable()) {
            LOGGER.warn("Prompting for datausage permission");
            promptForDataUsagePermission();
            return;
        }

        ui.promptingPermissions = false;
    }

    /**
     * Filters out permissions that have already been asked from the user and
     * that the user do not allow to prompt again. Essentially this is
     * whatever is left over after a user clicks 'never ask again'
     *
     * @param permissions
     *            and initial list of permissions
     * @return a list that does not have the 'never asked again' permissions
     */
    protected List<String> filterPromptablePermissions(List<String> permissions) {
        // A permission is kept if it has never been prompted, or if Android says a rationale
        // should be shown. Example: one prompted before with no rationale is dropped, while one
        // never prompted on first run is kept.
        List<String> promptablePermissions = new ArrayList<String>();
        for (String permission : permissions) {
            if (CacheUtilities.hasNeverPromptedPermission(permission, moboSharedPrefs)
                    ||
                (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))) {
                promptablePermissions.add(permission);
            } else {
                LOGGER.warn("Excluding {} perm, user says don't ask again", permission);
            }
        }

        return promptablePermissions;
    }

    protected void promptForDataUsagePermission() {
        // Showing the dialog only when it is not already visible avoids stacking it on repeated
        // resumes.
        if (!usagePermissionPrompt.isShowing()) {
            usagePermissionPrompt.show();
        }
    }

    protected Dialog makeUsagePermissionPromptDialog() {
        // Replaces the ${APP_NAME} placeholder in the configured text with the application name;
        // the positive button opens the system usage access settings.
        String dialogMessage = MoboConfigInstance.get().getGlobal().getUsagePermissionPromptConfig().getDialogText();
        dialogMessage = dialogMessage.replace("${APP_NAME}", CacheUtilities.getApplicationName(this));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(MoboConfigInstance.get().getGlobal().getUsagePermissionPromptConfig().getDialogTitle())
                .setMessage(dialogMessage)
                .setCancelable(false)
                .setPositiveButton(AppResources.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startActivity(new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS));
                    }
                });

        return builder.create();
    }

    /** Callback from the survey fragment */
    @Override
    public void onSurveyExit(boolean success) {
        // Removes the fragment and clears the survey flags. On success, the activity restarts with
        // its current intent, so its extras carry over except the removed show_survey.
        if (surveyFragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(surveyFragment);
            transaction.commit();
        }
        this.surveyFragment = null;
        showingSurvey = false;

        if (success) {
            LOGGER.warn("Survey: UI completed closing web fragment");

            // Restart the activity to force a re-check for trial survey / feedback dialog.
            Intent intent = getIntent();
            finish();
            startActivity(intent);

        } else {
            LOGGER.warn("Survey: UI failed to load");
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        // Sets the listener on any SurveyFragment that attaches, including one the fragment
        // manager restores after recreation, so onSurveyExit still arrives.
        if (fragment instanceof SurveyFragment)
            ((SurveyFragment) fragment).listener = this;
    }

    private void startWebSurveyActivity(TrialPhaseConfig surveyConfig) {
        // Adds the fragment into the main_cacheFront_UI container by id and passes the phase name
        // as "phase_name".
        if (!showingSurvey) {
            View fragmentView = findViewById(R.id.main_cacheFront_UI);

            Bundle fragArgs = new Bundle();
            fragArgs.putString("phase_name", surveyConfig.getName());
            surveyFragment = new SurveyFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            surveyFragment.setArguments(fragArgs);
            transaction.add(fragmentView.getId(), surveyFragment, SURVEY_FRAGMENT_TAG);
            transaction.commit();
            LOGGER.warn("survey: start fragment webview");
            showingSurvey = true;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While a survey fragment is present, Back goes to it; otherwise the default handling
        // applies.
        if (event.getAction() == KeyEvent.ACTION_DOWN)
    	{
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                	if (surveyFragment!=null)
                	{
                		surveyFragment.handleBackPressed();
                		return true;
                	}
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Title and body come from the reminder's notification config. Yes starts the survey through
     * onFeedbackNeeded, and No only cancels the dialog.
     */
    private void launchFeedbackDialog(ReminderConfig config) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(config.getNotification().getTitle())
                .setMessage(config.getNotification().getBody())
                .setPositiveButton(getString(R.string.feedback_dialog_btn_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onFeedbackNeeded();
                    }
                })
                .setNegativeButton(getString(R.string.feedback_dialog_btn_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setCancelable(true);

        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void onFeedbackNeeded() {
        LOGGER.warn("Feedback: onFeedbackNeeded");
        // Makes showTrialSurveyIfNeeded pass true to findSurveyPhase.
        showSurveyFeedback = true;
        showTrialSurveyIfNeeded();
    }


    @Override
    public void setShowingFalse() {
        // Marks the main UI as not showing only when the wizard has steps and is completed.
        if (MoboConfigInstance.get().getGlobal().getSetupWizardConfig().getSteps().size() > 0
                && MoboConfigInstance.get().getGlobal().getSetupWizardConfig().isWizardCompleted(moboSharedPrefs)) {
            serviceManagerState.setShowingMainUi(getClass().getSimpleName(), false);
        }

    }

    private void clearActivationDialog() {
        LOGGER.warn("Timer: clear registration");
        // Runs on the Timer's thread when the MMC_REGISTRATION wait times out.
        progressDialog.cancel();
    }

}
