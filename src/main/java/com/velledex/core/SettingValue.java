package com.velledex.core;

/** Holds a setting value together with its name and priority. */
public final class SettingValue {

  /**
   * Setting name. Name can be null, in which case only value will be used.
   */
  public final String name;
  /** Value of the setting, can be false, true or null. */
  public final Boolean enabled;
  /** Setting priority. */
  public final int priority;

  /**
   * A null name and a null enabled value mean only the value is used.
   */
  public SettingValue() {
    this(null, null, 0);
  }

  public SettingValue(String name, Boolean enabled, int priority) {
    this.name = name;
    this.enabled = enabled;
    this.priority = priority;
  }
}
