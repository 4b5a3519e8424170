/*
 * Holds UI colors as hex strings, plus the name of a status-bar text style, each with a default.
 * validate walks this object's declared fields by reflection. Every field whose name contains
 * "Hex", apart from one named graphSeriesColorHexes, must be empty or a #RGB / #RRGGBB string. The
 * status-bar value is checked against the enum names only when running under J2ObjC.
 */
package com.velledex.common.config;

import com.velledex.core.J2ObjcEnvironment;
import org.apache.commons.lang3.StringUtils;

import java.lang.reflect.Field;
import java.util.regex.Pattern;

public class BrandingConfig implements MoboConfigBase {
  private String backgroundColorHex = "#000000";
  private String foregroundColorHex = "#FFFFFF";
  private String buttonEnabledBackgroundColorHex = "#2CB023";
  private String buttonDisabledBackgroundColorHex = "#E0E0E0";
  private String buttonEnabledTextColorHex = "#FFFFFF";
  private String buttonDisabledTextColorHex = "#FFFFFF";
  private String notificationIconColorHex = "#000000";
  private String homeBackgroundColorHex = "#FFFFFF";
  private String featureBackgroundColorHex = "#F0F0F0";
  private String settingActiveColorHex = "#FFFFFF";
  private String settingInactiveColorHex = "#888888";
  /**
   * Stored as the enum's name string, not as the enum, and checked only by validate.
   */
  private String statusBarTextColor = StatusBarTextColor.LIGHT.name();

  public enum StatusBarTextColor {
    DARK, LIGHT;

    /**
     * Compares exact names, so "LIGHT" passes and "light" or null does not.
     */
    public static boolean contains(String name) {
      for (StatusBarTextColor color : values()) {
        if (color.name().equals(name)) {
          return true;
        }
      }
      return false;
    }
  }

  /**
   * A '#' followed by exactly 6 or 3 hex digits. "#2CB023" and "#fff" match; "#FFFF" and "2CB023"
   * do not.
   */
  public static final String HEX_PATTERN = "^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})$";

  public BrandingConfig() {}

  public String getButtonEnabledBackgroundColorHex() {
    return buttonEnabledBackgroundColorHex;
  }

  public void setButtonEnabledBackgroundColorHex(String buttonEnabledBackgroundColorHex) {
    this.buttonEnabledBackgroundColorHex = buttonEnabledBackgroundColorHex;
  }

  public String getButtonDisabledBackgroundColorHex() {
    return buttonDisabledBackgroundColorHex;
  }

  public void setButtonDisabledBackgroundColorHex(String buttonDisabledBackgroundColorHex) {
    this.buttonDisabledBackgroundColorHex = buttonDisabledBackgroundColorHex;
  }

  public String getButtonEnabledTextColorHex() {
    return buttonEnabledTextColorHex;
  }

  public void setButtonEnabledTextColorHex(String buttonEnabledTextColorHex) {
    this.buttonEnabledTextColorHex = buttonEnabledTextColorHex;
  }

  public String getButtonDisabledTextColorHex() {
    return buttonDisabledTextColorHex;
  }

  public void setButtonDisabledTextColorHex(String buttonDisabledTextColorHex) {
    this.buttonDisabledTextColorHex = buttonDisabledTextColorHex;
  }

  public String getBackgroundColorHex() {
    return backgroundColorHex;
  }

  public void setBackgroundColorHex(String backgroundColorHex) {
    this.backgroundColorHex = backgroundColorHex;
  }

  public String getForegroundColorHex() {
    return foregroundColorHex;
  }

  public void setForegroundColorHex(String foregroundColorHex) {
    this.foregroundColorHex = foregroundColorHex;
  }

  public String getNotificationIconColorHex() {
    return notificationIconColorHex;
  }

  public void setNotificationIconColorHex(String notificationIconColorHex) {
    this.notificationIconColorHex = notificationIconColorHex;
  }

  public String getStatusBarTextColor() {
    return statusBarTextColor;
  }

  public void setStatusBarTextColor(String statusBarTextColor) {
    this.statusBarTextColor = statusBarTextColor;
  }

  public String getFeatureBackgroundColorHex() {
    return featureBackgroundColorHex;
  }

  public void setFeatureBackgroundColorHex(String featureBackgroundColorHex) {
    this.featureBackgroundColorHex = featureBackgroundColorHex;
  }

  public String getHomeBackgroundColorHex() {
    return homeBackgroundColorHex;
  }

  public void setHomeBackgroundColorHex(String homeBackgroundColorHex) {
    this.homeBackgroundColorHex = homeBackgroundColorHex;
  }

  public String getSettingActiveColorHex() {
    return settingActiveColorHex;
  }

  public void setSettingActiveColorHex(String settingActiveColorHex) {
    this.settingActiveColorHex = settingActiveColorHex;
  }

  public String getSettingInactiveColorHex() {
    return settingInactiveColorHex;
  }

  public void setSettingInactiveColorHex(String settingInactiveColorHex) {
    this.settingInactiveColorHex = settingInactiveColorHex;
  }

  @Override
  public void validate() throws IllegalArgumentException {
    Pattern hex = Pattern.compile(HEX_PATTERN);

    // getClass() is the runtime class, so only fields declared on that class are scanned.
    // HEX_PATTERN is not checked because contains is case-sensitive.
    for (Field field : this.getClass().getDeclaredFields()) {
      if (field.getName().contains("Hex") && !field.getName().equals("graphSeriesColorHexes")) {
        try {
          field.setAccessible(true);
          // String.valueOf turns a null field into "null", which fails the pattern, so a null
          // color is rejected, while an empty string is accepted.
          String valueHex = String.valueOf(field.get(this));
          if (!StringUtils.isEmpty(valueHex) && !hex.matcher(valueHex).matches()) {
            throw new IllegalArgumentException("BrandingConfig - item=" + field.getName() + " is not valid color hex string");
          }
        } catch (IllegalAccessException e) {
          // Reflection access failures are rethrown unchecked.
          throw new IllegalStateException(e.getMessage());
        }
      }
    }

    if (J2ObjcEnvironment.isJ2objc()) {
    	if (statusBarTextColor == null) {
    		throw new IllegalArgumentException("BrandingConfig - statusBarTextColor cannot be null");
    	}
    	if (!StatusBarTextColor.contains(statusBarTextColor)) {
    		throw new IllegalArgumentException("BrandingConfig - statusBarTextColor must the name of a StatusBarTextColor.");
    	}
    }
  }
}
