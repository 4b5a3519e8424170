/*
 * Job that starts the app's main service on a background thread. onCreate fills the three injected
 * fields from the app's injection component. onStartJob starts the service class that
 * serviceClassProvider names and waits on serviceStatusChecker. If the start is not confirmed, it
 * runs foregroundController.performCheck and tries once more before finishing the job.
 */
package com.velledex.util;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;

import com.velledex.cacheengine.CacheHolder;
import com.velledex.cacheengine.InjectionComponent;
import com.velledex.cacheengine.manager.ServiceStateChecker;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.core.logging.LoggerFactory2;

import javax.inject.Inject;

import org.slf4j.Logger;

@TargetApi(21)
public class StartServiceJob extends JobService {
    @Inject
    ServiceStartLatch serviceStatusChecker;
    @Inject
    ServiceStateChecker foregroundController;
    @Inject
    NetworkProbe serviceClassProvider;

    private static final Logger LOG = LoggerFactory2.INSTANCE.getLogger(StartServiceJob.class.getSimpleName());
    @Override
    public void onCreate() {
        // Injection runs after super.onCreate and before any onStartJob, which relies on all three
        // fields.
        super.onCreate();
        ((InjectionComponent)CacheHolder.INSTANCE.getCache(this.
                getApplicationContext()).load()).injectStartServiceJob(this);
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        // awaitStart may block, so the work runs off the main thread; returning true tells the
        // system the job is still running until jobFinished is called.
        new Thread(new Runnable() {
            @Override
            public final void run() {
                LOG.error("Attempting to start service");
                Context context = StartServiceJob.this.getApplicationContext();
                try {
                    Intent intent = new Intent(context, serviceClassProvider.getLoaderClass());
                    ServiceStarter.startServiceCompat(context, intent,
                            foregroundController);

                    if (!serviceStatusChecker.awaitStart()) {
                        LOG.error("Couldn't startService, startForeground");
                        foregroundController.performCheck();
                        ServiceStarter.startServiceCompat(context, intent, foregroundController);
                    }
                } catch (Exception e) {
                    LOG.error("Error starting service", e);
                }

                // Reached on every path, including after an exception, and passing false means the
                // job is not rescheduled.
                jobFinished(params, false);
            }
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // false asks the system not to retry the job if it is stopped early; the worker thread is
        // not interrupted.
        return false;
    }
}
