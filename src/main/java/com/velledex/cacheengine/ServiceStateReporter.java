/*
 * Extends NetworkSettingsManager so that, after the base class applies the Wi-Fi feature setting,
 * a numeric command is sent to ServiceManager with the stored context.
 */
package com.velledex.cacheengine;

import android.content.Context;

import com.velledex.cache4.ReportCallback;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.core.PreferenceStore;
import com.velledex.core.Preferences;
import com.velledex.core.SettingDefaults;
import com.velledex.core.Transformer;

/**
 * Forwards state changes of {@link NetworkSettingsManager} to the service manager.
 */
public final class ServiceStateReporter extends NetworkSettingsManager {
  private final Context context;
  public ServiceStateReporter(Context context, Preferences preferences, ReportCallback reportCallback,
      PreferenceStore preferenceStore, SettingDefaults settingsDefaults) {
    super(preferences, reportCallback, preferenceStore, settingsDefaults);
    this.context = context;
  }

  @Override
  public void applyWifiFeatures(boolean enabled, Transformer<Boolean, Boolean> skipAction) {
    // The base class handles the change first, so the command is sent only after its processing
    // returns.
    super.applyWifiFeatures(enabled, skipAction);
    if (!enabled) {
      // 518 is sent when the features are disabled and 517 when they are enabled.
      ServiceManager.sendCommand(context, 518);
    } else {
      ServiceManager.sendCommand(context, 517);
    }
  }
}
