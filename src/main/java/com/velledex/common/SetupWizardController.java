package com.velledex.common;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.SetupStepConfig;
import com.velledex.common.config.SetupWizardConfig;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;

import java.util.Map;
import java.util.Set;

/**
 * Rules of the setup wizard that the agent needs outside the wizard's screens.
 */
public final class SetupWizardController {

    private SetupWizardController() {
    }

    /**
     * True while the configured wizard has a step that collects user info and the user has not
     * completed it yet; the agent waits for it before talking to the console.
     */
    public static boolean shouldCollectUserInfo(Preferences prefs) {
        final SetupWizardConfig config = MoboConfigInstance.get().getGlobal().getSetupWizardConfig();
        // With no wizard or no steps configured, there is nothing to collect.
        if (config == null || config.getSteps() == null) {
            return false;
        }
        // A null set counts as no steps completed.
        final Set<String> completed = prefs.getStringSet(PreferenceKey.SETUP_WIZARD_STEPS_COMPLETED);
        for (Map.Entry<String, SetupStepConfig> step : config.getSteps().entrySet()) {
            // Completion is matched by step key, and one unfinished user-info step is enough.
            if (step.getValue().getStepAction() == SetupStepConfig.SetupWizardStepAction.COLLECT_USER_INFO
                    && (completed == null || !completed.contains(step.getKey()))) {
                return true;
            }
        }
        return false;
    }
}
