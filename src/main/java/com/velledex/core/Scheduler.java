package com.velledex.core;

import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Singleton scheduler for timed tasks. Uses a single thread scheduled executor under J2ObjC.
 */
public enum Scheduler {
  INSTANCE;

  private ScheduledExecutorService executor;

  Scheduler() {
    // Both branches give one worker thread, so scheduled tasks run one at a time and a slow task
    // delays the rest.
    if (J2ObjcEnvironment.isJ2objc()) {
      executor = Executors.newSingleThreadScheduledExecutor();
    } else {
      executor = Executors.newScheduledThreadPool(1);
    }
  }

  /**
   * Scheduler for timed tasks.
   *
   * @param task the runnable task
   * @param delay the delay in ms
   * @param period the period in ms
   * @return ScheduledFuture
   */
  public final ScheduledFuture<?> schedule(final Runnable task, long delay, long period) {
    // Wrap the runnable task so that errors are reported instead of escaping to the executor.
    Runnable wrapped =
        new Runnable() {
          @Override
          public final void run() {
            // Catching Throwable matters for the fixed-rate case: an escaping exception would
            // cancel all later runs of the task.
            try {
              task.run();
            } catch (Throwable e) {
              // When debugging is enabled, checkCondition rethrows, so the error escapes to the
              // executor after all.
              Diagnostics.checkCondition(
                  false, "Unexpected error, ignoring: " + Arrays.toString(e.getStackTrace()));
            }
          }
        };

    // period value less than or equal to zero means one-shot task, positive means recurrent
    // task.
    if (period <= 0) {
      // The delay is in milliseconds; a zero or negative delay runs the task as soon as possible.
      return executor.schedule(wrapped, delay, TimeUnit.MILLISECONDS);
    }
    return executor.scheduleAtFixedRate(wrapped, delay, period, TimeUnit.MILLISECONDS);
  }
}
