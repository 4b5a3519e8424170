/*
 * Holds the settings for one setup wizard screen: its text, button labels, icon, colours, the
 * action the step performs, its type, and an optional input form. Text getters pass the stored
 * strings through LocalizedTextConfig.get, while validate and toString work on the raw stored
 * values. The action and type are stored as strings and converted with valueOf on each read, so an
 * unrecognised name makes those getters throw IllegalArgumentException. validate checks the
 * action, and the type when it is non-null, in advance.
 */
package com.velledex.common.config;

import com.velledex.core.J2ObjcEnvironment;

import java.util.regex.Pattern;

public class SetupStepConfig implements MoboConfigBase {
  private String title = "";
  /**
   * There is no default, so validate rejects a step whose action stays null. The value must be the
   * exact name of a SetupWizardStepAction constant, such as PROMPT_WIFI.
   */
  private String action;
  private String subtitle = "";
  private String buttonText = "";
  private String descriptionText = "";
  private boolean centerDescription = true;
  private boolean showIcon = true;
  private String cancelButtonText = "";
  private String imageName = "cell_wifi";
  /**
   * The default matches the DISPLAY_ONLY constant, so a step that never sets a type still resolves
   * in getType.
   */
  private String type = "DISPLAY_ONLY";
  /**
   * Colour overrides stay null when unset, and null skips the hex check in validate. Any other
   * value must have the form #RGB or #RRGGBB.
   */
  private String backgroundColorHexOverride = null;
  private String foregroundColorHexOverride = null;
  private String buttonBackgroundColorHexOverride = null;
  private String buttonTextColorHexOverride = null;
  private String subTitleTextColorHexOverride = null;
  /**
   * Stored as a constant name string, with the LIGHT name as the default.
   */
  private String statusBarTextColorOverride = BrandingConfig.StatusBarTextColor.LIGHT.name();
  private boolean displayBeforeLicensedUI = false;
  private boolean shouldDisplayDataUsagePermissionPrompt = false;

  public enum SetupWizardStepAction { NO_ACTION, PROMPT_VPN, PROMPT_WIFI, OPTIMIZE_CELLULAR, COLLECT_USER_INFO }
  public enum SetupWizardType { DISPLAY_ONLY, BOND_SETTING, DATA_COLLECTION, SAFEWEB_SETTING }

  /**
   * Returns the title after LocalizedTextConfig.get rather than the raw string that validate
   * checks. The other text getters below follow the same path.
   */
  public String getTitle() {
    return LocalizedTextConfig.get(title);
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getAction() {
    return action;
  }

  public void setAction(String action) {
    this.action = action;
  }

  public String getSubtitle() {
    return LocalizedTextConfig.get(subtitle);
  }

  public void setSubtitle(String subtitle) {
    this.subtitle = subtitle;
  }

  public String getButtonText() {
    return LocalizedTextConfig.get(buttonText);
  }

  public void setButtonText(String buttonText) {
    this.buttonText = buttonText;
  }

  public String getCancelButtonText() {
    return LocalizedTextConfig.get(cancelButtonText);
  }

  public void setCancelButtonText(String cancelButtonText) {
    this.cancelButtonText = cancelButtonText;
  }

  public String getDescriptionText() {
    return LocalizedTextConfig.get(descriptionText);
  }

  public void setDescriptionText(String descriptionText) {
    this.descriptionText = descriptionText;
  }

  public boolean isCenterDescription() {
    return centerDescription;
  }

  public void setCenterDescription(boolean centerDescription) {
    this.centerDescription = centerDescription;
  }

  public boolean isShowIcon() {
    return showIcon;
  }

  public void setShowIcon(boolean showIcon) {
    this.showIcon = showIcon;
  }

  @Override
  public void validate() throws IllegalArgumentException {
    // Checks run in this order and stop at the first failure, so each call reports only one
    // problem. Subtitle, description and cancel text may be empty.
    if (title == null || title.length() == 0) {
      throw new IllegalArgumentException("title cannot be null or empty");
    }
    if (buttonText == null || buttonText.length() == 0) {
      throw new IllegalArgumentException("buttonText cannot be null or empty");
    }
    if (action == null) {
      throw new IllegalArgumentException("step must have an action");
    }
    try {
      // valueOf matches the exact, case-sensitive constant name, so "prompt_wifi" fails while
      // "PROMPT_WIFI" passes. The cause is kept on the rethrown exception.
      SetupWizardStepAction.valueOf(action);
    } catch (Exception ex) {
      throw new IllegalArgumentException("Invalid SetupWizardStepAction=" + action, ex);
    }

    // A null type skips both the enum check and the DATA_COLLECTION rule below.
    if (type != null) {
      try {
        SetupWizardType.valueOf(type);
      } catch (Exception ex) {
        throw new IllegalArgumentException("Invalid SetupWizardType=" + type, ex);
      }

      // The enum's toString gives its name, so this compares against "DATA_COLLECTION". A step of
      // that type must carry an input form.
      if (type.equals(SetupWizardType.DATA_COLLECTION.toString()) && inputConfig == null) {
        throw new IllegalArgumentException("type == DATA_COLLECTION, inputConfig cannot be null");
      }
    }

    // Any input form that is present is validated, even when the step's type does not call for
    // one.
    if (inputConfig != null) {
      inputConfig.validate();
    }

    // Accepts a hash followed by exactly three or six hex digits in either case. For example,
    // "#fff" and "#1A2b3C" pass, while "#ffff", "fff" and "#ggg" fail.
    Pattern hexColorRegex = Pattern.compile("^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})$");

    if (backgroundColorHexOverride != null && !hexColorRegex.matcher(backgroundColorHexOverride).matches()) {
      throw new IllegalArgumentException("SetupStepConfig - backgroundColorHexOverride=" + backgroundColorHexOverride + " is not valid color hex string");
    }
    if (foregroundColorHexOverride != null && !hexColorRegex.matcher(foregroundColorHexOverride).matches()) {
      throw new IllegalArgumentException("SetupStepConfig - foregroundColorHexOverride=" + foregroundColorHexOverride + " is not valid color hex string");
    }

    if (buttonBackgroundColorHexOverride != null && !hexColorRegex.matcher(buttonBackgroundColorHexOverride).matches()) {
      throw new IllegalArgumentException("SetupStepConfig - buttonBackgroundColorHexOverride=" + buttonBackgroundColorHexOverride + " is not valid color hex string");
    }

    if (buttonTextColorHexOverride != null && !hexColorRegex.matcher(buttonTextColorHexOverride).matches()) {
      throw new IllegalArgumentException("SetupStepConfig - buttonTextColorHexOverride=" + buttonTextColorHexOverride + " is not valid color hex string");
    }

    if (subTitleTextColorHexOverride != null && !hexColorRegex.matcher(subTitleTextColorHexOverride).matches()) {
      throw new IllegalArgumentException("SetupStepConfig - subTitleTextColorHexOverride=" + subTitleTextColorHexOverride + " is not valid color hex string");
    }

    // The status bar name is checked against BrandingConfig.StatusBarTextColor.contains only when
    // J2ObjcEnvironment.isJ2objc() is true. Otherwise any string passes here.
    if (J2ObjcEnvironment.isJ2objc() && statusBarTextColorOverride != null && !BrandingConfig.StatusBarTextColor.contains(statusBarTextColorOverride)) {
      throw new IllegalArgumentException("SetupStepConfig - statusBarTextColorOverride must the name of a StatusBarTextColor.");
    }
  }

  @Override
  public String toString() {
    return "Action: " + action + " Title: " + title + " Text: " +
        subtitle + " BTN: " + buttonText + " description: " + descriptionText +
        " cancelButtonText: " + cancelButtonText +
        " backgroundColorHexOverride: " + backgroundColorHexOverride +
        " foregroundColorHexOverride: " + foregroundColorHexOverride +
        " buttonBackgroundColorHexOverride: " + buttonBackgroundColorHexOverride +
        " subTitleTextColorHexOverride: " + subTitleTextColorHexOverride;
  }

  /**
   * Converts the stored string on every call and throws IllegalArgumentException for a name that
   * is not a constant. Callers that scan steps, such as SetupWizardConfig's searches, therefore
   * need steps whose action has passed validate.
   */
  public SetupWizardStepAction getStepAction() {
    return SetupWizardStepAction.valueOf(action);
  }

  public String getImageName() {
    return imageName;
  }

  public void setImageName(String imageName) {
    this.imageName = imageName;
  }

  /**
   * Uses the same valueOf conversion for the type. The DISPLAY_ONLY default resolves without any
   * setter call.
   */
  public SetupWizardType getType() {
    return SetupWizardType.valueOf(type);
  }

  public void setType(String type) {
    this.type = type;
  }

  /**
   * Optional input form. validate requires it for DATA_COLLECTION steps and, for other types,
   * checks it only when it is present.
   */
  private SetupInputConfig inputConfig;

  public SetupInputConfig getInputConfig() {
    return inputConfig;
  }

  public void setInputConfig(SetupInputConfig inputConfig) {
    this.inputConfig = inputConfig;
  }

  /**
   * Returns null, not an empty array, when the step has no input form, so callers must check for
   * null.
   */
  public SetupInputConfig.SetupInputConfigField[] getRequiredInputFields() {
    if (inputConfig != null) {
      return inputConfig.getRequiredInputFields();
    }
    return null;
  }

  public String getBackgroundColorHexOverride() {
    return backgroundColorHexOverride;
  }

  public void setBackgroundColorHexOverride(String backgroundColorHexOverride) {
    this.backgroundColorHexOverride = backgroundColorHexOverride;
  }

  public String getForegroundColorHexOverride() {
    return foregroundColorHexOverride;
  }

  public void setForegroundColorHexOverride(String foregroundColorHexOverride) {
    this.foregroundColorHexOverride = foregroundColorHexOverride;
  }

  public String getButtonBackgroundColorHexOverride() {
    return buttonBackgroundColorHexOverride;
  }

  public void setButtonBackgroundColorHexOverride(String buttonBackgroundColorHexOverride) {
    this.buttonBackgroundColorHexOverride = buttonBackgroundColorHexOverride;
  }

  public String getButtonTextColorHexOverride() {
    return buttonTextColorHexOverride;
  }

  public void setButtonTextColorHexOverride(String buttonTextColorHexOverride) {
    this.buttonTextColorHexOverride = buttonTextColorHexOverride;
  }

  public boolean isShouldDisplayDataUsagePermissionPrompt() {
    return shouldDisplayDataUsagePermissionPrompt;
  }

  public void setShouldDisplayDataUsagePermissionPrompt(boolean shouldDisplayDataUsagePermissionPrompt) {
    this.shouldDisplayDataUsagePermissionPrompt = shouldDisplayDataUsagePermissionPrompt;
  }

  public String getSubTitleTextColorHexOverride() {
    return this.subTitleTextColorHexOverride;
  }

  public void setSubTitleTextColorHexOverride(String subTitleTextColorHexOverride) {
    this.subTitleTextColorHexOverride = subTitleTextColorHexOverride;
  }

  public boolean isDisplayBeforeLicensedUI() {
    return this.displayBeforeLicensedUI;
  }

  public void setDisplayBeforeLicensedUI(boolean displayBeforeLicensedUI) {
    this.displayBeforeLicensedUI = displayBeforeLicensedUI;
  }

  public String getStatusBarTextColorOverride() {
    return statusBarTextColorOverride;
  }

  public void setStatusBarTextColorOverride(String statusBarTextColorOverride) {
    this.statusBarTextColorOverride = statusBarTextColorOverride;
  }
}
