package com.velledex.cacheengine.vpn;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.velledex.cache4.ReportCallback;
import com.velledex.cacheengine.NetworkSettingsManager;
import com.velledex.cacheengine.manager.ServiceManagerDelegate;
import com.velledex.common.config.SetupStepConfig;
import com.velledex.common.config.SetupWizardConfig;
import com.velledex.core.Callback;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.util.ConnectivityUtils;

import java.util.Map;

import org.slf4j.Logger;

/**
 * The steps of the setup wizard: the configured steps in order, each done once its action is
 * carried out; done steps are kept in SETUP_WIZARD_STEPS_COMPLETED.
 */
final class SetupWizardController {
    private static final Logger LOGGER = LoggerFactory2.INSTANCE.getLogger(SetupWizardController.class.getSimpleName());

    private final SetupWizardConfig config;
    private final Context context;
    private final Preferences prefs;
    private final ReportCallback eventBus;
    private final ServiceManagerDelegate serviceManagerState;
    private final NetworkSettingsManager featureManager;

    /** Whether Wi-Fi is on; the activity updates it from the Wi-Fi state broadcasts. */
    boolean wifiEnabled;

    SetupWizardController(SetupWizardConfig config, Context context, Preferences prefs, ReportCallback eventBus,
            ServiceManagerDelegate serviceManagerState, NetworkSettingsManager featureManager) {
        this.config = config;
        this.context = context;
        this.prefs = prefs;
        this.eventBus = eventBus;
        this.serviceManagerState = serviceManagerState;
        this.featureManager = featureManager;
    }

    void start() {
        wifiEnabled = ConnectivityUtils.isWifiEnabled2(context);
        // Recorded when the wizard starts, even if no step is ever done.
        prefs.setBoolean(PreferenceKey.SETUP_WIZARD_SHOWN, true);
    }

    /**
     * The first step not done yet, or null when all are. A VPN step whose consent was given while
     * the prompt was open counts as done.
     */
    SetupStepConfig getCurrentStep() {
        // Steps are checked in the map's iteration order, so that order decides which step is
        // current.
        for (Map.Entry<String, SetupStepConfig> entry : config.getSteps().entrySet()) {
            if (!prefs.getStringSet(PreferenceKey.SETUP_WIZARD_STEPS_COMPLETED).contains(entry.getKey())) {
                // A VPN step whose consent already exists is recorded as done and skipped, so the
                // prompt is never shown for it again.
                if (entry.getValue().getStepAction() == SetupStepConfig.SetupWizardStepAction.PROMPT_VPN
                        && VpnCacheManager.isVpnPrepared(context, serviceManagerState)) {
                    markDone(entry.getValue());
                    continue;
                }
                return entry.getValue();
            }
        }
        // Also reached with an empty step map, so a config with no steps counts as complete at
        // once.
        return null;
    }

    SetupStepConfig getDefaultStep() {
        return config.getStep(0);
    }

    boolean isComplete() {
        // Runs the full scan of getCurrentStep, so this check can write to preferences when a
        // consented VPN step is found.
        return getCurrentStep() == null;
    }

    /**
     * The main screen can follow once every step is done.
     */
    boolean isMainUiAvailable() {
        return isComplete();
    }

    /**
     * Carries out the step's action. The callback (may be null) gets true when the step is done,
     * false when it waits for the user (VPN consent, Wi-Fi settings).
     */
    void performStep(SetupStepConfig step, Callback<Boolean> callback) {
        // Actions with no check of their own, including OPTIMIZE_CELLULAR and any unlisted action,
        // count as done at once.
        boolean done = true;
        switch (step.getStepAction()) {
            case PROMPT_VPN:
                if (!VpnCacheManager.isVpnPrepared(context, serviceManagerState)) {
                    context.startActivity(new Intent(context, VpnPromptActivity.class)
                            .putExtra("enable_and_close", true)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    // Left pending here; getCurrentStep marks it done once the consent exists.
                    done = false;
                }
                break;
            case PROMPT_WIFI:
                // wifiEnabled is read in start() and kept current by the activity. Once the user
                // has skipped Wi-Fi, the step ends even with Wi-Fi off.
                if (!wifiEnabled && !prefs.getBoolean(PreferenceKey.SETUP_WIFI_STATE_IGNORED)) {
                    context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    // Stays pending until it is performed again with Wi-Fi on, or after
                    // skipWifiPrompt().
                    done = false;
                }
                break;
            case OPTIMIZE_CELLULAR:
                prefs.setBoolean(PreferenceKey.OPTIMIZE_OPTED_IN, true);
                break;
            default:
                break;
        }
        if (done) {
            markDone(step);
        }
        LOGGER.warn("WIZ: step {} done={}", step.getStepAction(), done);
        if (callback != null) {
            // Called synchronously, after any markDone, so the callback sees the step already
            // stored.
            callback.callback(done);
        }
    }

    /**
     * The user goes on without Wi-Fi.
     */
    void skipWifiPrompt() {
        // Only sets the flag. The Wi-Fi step is marked done by the next performStep.
        prefs.setBoolean(PreferenceKey.SETUP_WIFI_STATE_IGNORED, true);
    }

    void finishSetup() {
        // Every configured step is marked done whatever its action, so a VPN step can be recorded
        // without consent.
        for (SetupStepConfig step : config.getSteps().values()) {
            markDone(step);
        }
        if (config.getShouldUploadProblemReportOnWizardCompletion()) {
            prefs.setBoolean(PreferenceKey.SETUP_WIZARD_NEEDS_PROBLEM_REPORT, true);
        }
    }

    void release() {
    }

    private void markDone(SetupStepConfig step) {
        for (Map.Entry<String, SetupStepConfig> entry : config.getSteps().entrySet()) {
            // Compared by identity, so only the instance held by the config matches, not an equal
            // copy. If the same instance sits under several keys, each key is added.
            if (entry.getValue() == step) {
                prefs.addToStringSet(PreferenceKey.SETUP_WIZARD_STEPS_COMPLETED, entry.getKey());
            }
        }
    }
}
