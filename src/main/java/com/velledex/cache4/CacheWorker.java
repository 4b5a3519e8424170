/*
 * Runs submitted tasks one at a time on a background executor. The executor is created on the
 * first submission and discarded when the queue is drained, and a later submission starts a fresh
 * one. Every entry point synchronizes on the instance.
 */
package com.velledex.cache4;

import com.velledex.common.cache3.SqlStore;
import com.velledex.common.util.NamedThreadFactory;
import com.velledex.q.transfer.ReaderFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Worker queue that runs cache cleanup tasks on a single managed background thread.
 **/
public class CacheWorker extends BaseCacheUsage {
  private ExecutorService executor = null;

  public CacheWorker(ReaderFactory readerFactory, SqlStore store) {
    super(readerFactory, store);
  }

  @Override
  protected final synchronized void drainQueue() {
    if (executor != null) {
      executor.shutdown();
      try {
        // Waits at most ten seconds and swallows an interrupt, so the reference is always dropped
        // afterwards.
        executor.awaitTermination(10000, TimeUnit.MILLISECONDS);
      } catch (InterruptedException e) {
      }
      executor = null;
    }
  }

  @Override
  protected final synchronized void submitTask(Runnable task) {
    clearAnalyzingAccount().execute(task);
  }

  private synchronized ExecutorService clearAnalyzingAccount() {
    if (executor == null) {
      executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("CacheCleaner"));
    }
    return executor;
  }
}
