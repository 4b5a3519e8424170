package com.velledex.cacheengine.manager;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.q.error.WrappedException;
import com.velledex.core.logging.LoggerFactory2;

import org.slf4j.Logger;

public enum SoftwareUpdateSchedule {
  INSTANCE;

  protected static final Logger LOG = LoggerFactory2.INSTANCE
      .getLogger(SoftwareUpdateSchedule.class.getSimpleName());
  /**
   * Serialises the read-then-write of the next check time, so that two threads in this process
   * cannot both see the same due time.
   */
  private final Object lock = new Object();

  /**
   * Initializes the schedule: the next check time is set to the current time, or to -1 when the
   * configuration is not available.
   */
  public static void initializeSchedule(Preferences prefs) {
    // The config value is fetched only to test whether it is available. The first check is always
    // due immediately, whatever the interval.
    long nextTime = System.currentTimeMillis();
    try {
      MoboConfigInstance.get().getGlobal().getUpdateCheckMillis();
    } catch (WrappedException e) {
      // -1 is below any current time, so while the config is missing every
      // isSoftwareUpdateCheckTime call reports due.
      nextTime = -1;
    }
    prefs.setLong(PreferenceKey.SOFTWAREUPDATECHECK_TIME, nextTime);
    LOG.warn("SoftwareUpdate: SoftwareUpdateSchedule initialize, nextTime: {}", nextTime);
  }

  /**
   * Returns true only if the next scheduled time has been passed.
   *
   * After this method returns true, a new next check time is scheduled automatically.
   */
  public final boolean isSoftwareUpdateCheckTime(Preferences prefs) {
    boolean isDue;

    long now = System.currentTimeMillis();

    synchronized (lock) {
      // The comparison is strict, so a check stored for exactly now is not due yet.
      isDue = (now > prefs.getLong(PreferenceKey.SOFTWAREUPDATECHECK_TIME));
      if (isDue) {
        long nextTime;
        try {
          // For example, now = 1,000 and an interval of 86,400,000 gives a next check time of
          // 86,401,000. Without config, -1 is stored, and every following call is due again.
          nextTime = System.currentTimeMillis() + MoboConfigInstance.get().getGlobal().getUpdateCheckMillis();
        } catch (WrappedException e) {
          nextTime = -1;
        }
        prefs.setLong(PreferenceKey.SOFTWAREUPDATECHECK_TIME, nextTime);
        LOG.warn("SoftwareUpdate: SoftwareUpdateSchedule updateSoftwareUpdateCheckTime, nextTime: {}", nextTime);
      }

      LOG.warn("SoftwareUpdate: isSoftwareUpdateCheckTime: {}", isDue);
    }
    return isDue;
  }
}
