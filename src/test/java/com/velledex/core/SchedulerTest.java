package com.velledex.core;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Timed tasks: a failing run of a recurring task does not stop the later runs. */
public class SchedulerTest {

    @Test
    public void recurringTaskKeepsRunningAfterAFailedRun() throws Exception {
        Diagnostics.setDebugEnabled(false);
        // Three runs show the task went on after two failed runs.
        final CountDownLatch runs = new CountDownLatch(3);
        ScheduledFuture<?> future = Scheduler.INSTANCE.schedule(new Runnable() {
            @Override
            public void run() {
                runs.countDown();
                throw new IllegalStateException("fails every time");
            }
        }, 0, 10);
        try {
            assertTrue(runs.await(5, TimeUnit.SECONDS));
        } finally {
            // Scheduler.INSTANCE is shared, so the recurring task is cancelled before the test
            // ends.
            future.cancel(true);
        }
    }

    @Test
    public void oneShotTaskRunsOnceAfterItsDelay() throws Exception {
        final CountDownLatch ran = new CountDownLatch(1);
        long start = System.nanoTime();
        Scheduler.INSTANCE.schedule(new Runnable() {
            @Override
            public void run() {
                ran.countDown();
            }
        }, 50, 0);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        // Measured from before scheduling, so at least the 50 ms delay has passed.
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(50));
    }
}
