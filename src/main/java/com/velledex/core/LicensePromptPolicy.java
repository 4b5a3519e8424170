package com.velledex.core;

import com.velledex.core.logging.LoggerFactory2;
import com.velledex.common.domain.DomainUtils;
import org.slf4j.Logger;

/** Policy for when to prompt a user for eligibility. */
public class LicensePromptPolicy {
  private static final Logger log =
      LoggerFactory2.INSTANCE.getLogger(LicensePromptPolicy.class.getSimpleName());

  public static boolean shouldPrompt(Preferences prefs, PreferenceKey key) {
    return needsPrompt(prefs, key);
  }

  public static boolean needsPrompt(Preferences prefs, PreferenceKey key) {
    final long pRaw = prefs.getLong(key);
    // The stored time is read a second time; pRaw holds the same value.
    final long pDay = DomainUtils.startOfDay(prefs.getLong(key));
    final long nDay = DomainUtils.startOfDay(System.currentTimeMillis());
    // At least a day has passed since the stored time.
    if (nDay - pDay >= 86400000L) {
      log.warn("Need to prompt for: {}", key.key);
      return true;
    }

    // In test mode, a minute since the stored time is enough.
    if (prefs.getBoolean(PreferenceKey.UNLICENSED_PROMPT_TEST)
        && (System.currentTimeMillis() - pRaw) >= 60000L) {
      log.warn("Need to prompt for purchase testing");
      return true;
    }

    log.debug("No need to prompt for: {}", key.key);
    return false;
  }
}
