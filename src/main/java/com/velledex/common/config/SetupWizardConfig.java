/*
 * Holds the ordered setup wizard steps, keyed by name, plus flags for licensing and problem-report
 * upload. Index lookups and searches by action walk the step map in its iteration order.
 * Completion is judged by comparing step keys against the set of completed keys stored in
 * Preferences.
 */
package com.velledex.common.config;

import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class SetupWizardConfig implements MoboConfigBase {
  private boolean activeLicenseRequired = false;
  /**
   * LinkedHashMap keeps steps in insertion order, which the index-based getStep and getKey rely
   * on. A map passed to setSteps replaces this one, and steps then follow that map's iteration
   * order.
   */
  private Map<String, SetupStepConfig> steps = new LinkedHashMap<>();
  private boolean shouldUploadProblemReportOnWizardCompletion = false;

  public boolean isActiveLicenseRequired() {
    return activeLicenseRequired;
  }

  public void setActiveLicenseRequired(boolean activeLicenseRequired) {
    this.activeLicenseRequired = activeLicenseRequired;
  }

  public void setSteps(Map<String, SetupStepConfig> steps) {
    this.steps = steps;
  }

  public Map<String, SetupStepConfig> getSteps() {
    return this.steps;
  }

  /**
   * Runs the same search as isSetupStep(OPTIMIZE_CELLULAR). Each getStepAction call throws for a
   * step whose action is not a known constant.
   */
  public boolean isOptInRequired() {
    if (steps == null) {
      return false;
    }
    for (Map.Entry<String, SetupStepConfig> entry : steps.entrySet()) {
      SetupStepConfig sc = entry.getValue();
      if (sc.getStepAction() == SetupStepConfig.SetupWizardStepAction.OPTIMIZE_CELLULAR) {
        return true;
      }
    }
    return false;
  }

  public boolean isSetupStep(SetupStepConfig.SetupWizardStepAction action) {
    if (steps == null) {
      return false;
    }
    for (Map.Entry<String, SetupStepConfig> entry : steps.entrySet()) {
      SetupStepConfig sc = entry.getValue();
      if (sc.getStepAction() == action) {
        return true;
      }
    }
    return false;
  }

  @Override
  public void validate() throws IllegalArgumentException {

    for (Map.Entry<String, SetupStepConfig> entry : steps.entrySet()) {
      SetupStepConfig sc = entry.getValue();
      sc.validate();
    }
  }

  /**
   * Returns true only when every step key is in the stored completed set. With no steps it returns
   * true.
   */
  public boolean isWizardCompleted(Preferences preferences) {
    for (String key : steps.keySet()) {
      if (!preferences.getStringSet(PreferenceKey.SETUP_WIZARD_STEPS_COMPLETED).contains(key)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Skips index entries and returns the next one. With three steps, index 1 returns the second
   * step, index 3 returns null, and a negative index returns the first because the loop never
   * runs.
   */
  public SetupStepConfig getStep(int index) {
    Iterator<SetupStepConfig> it = steps.values().iterator();
    int count = 0;
    while (it.hasNext() && count < index) {
      it.next();
      count++;
    }
    return it.hasNext() ? it.next() : null;
  }

  /**
   * Walks the keys the same way as getStep, but past the end it returns an empty string instead of
   * null.
   */
  public String getKey(int index) {
    Iterator<String> it = steps.keySet().iterator();
    int count = 0;
    String defaultKey = "";
    while (it.hasNext() && count < index) {
      it.next();
      count++;
    }
    return it.hasNext() ? it.next() : defaultKey;
  }

  public boolean getShouldUploadProblemReportOnWizardCompletion()
  {
    return shouldUploadProblemReportOnWizardCompletion;
  }

  public void setShouldUploadProblemReportOnWizardCompletion(
      boolean shouldUploadProblemReportOnWizardCompletion) {
    this.shouldUploadProblemReportOnWizardCompletion = shouldUploadProblemReportOnWizardCompletion;
  }
}
