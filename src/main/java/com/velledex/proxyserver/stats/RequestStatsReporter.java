/*
 * Drives periodic reporting of usage statistics: once started it repeatedly drains the attached
 * UsageRecorder and passes any non-empty batch to the AggregationManager singleton. onStop cancels
 * the schedule, and onDestroy performs a single drain-and-report pass.
 */
package com.velledex.proxyserver.stats;

import com.velledex.cacheengine.manager.LifecycleCallbacks;
import com.velledex.cacheengine.manager.UsageRecorder;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.domain.ResourceRecord;
import com.velledex.datasource.cache.AggregationManager;
import com.velledex.core.Diagnostics;
import com.velledex.core.Scheduler;
import com.velledex.core.logging.LoggerFactory2;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

public class RequestStatsReporter
        implements LifecycleCallbacks {

    private static final Logger logger = LoggerFactory2.INSTANCE.getLogger(RequestStatsReporter.class.getSimpleName());

    private static final AtomicInteger counter = new AtomicInteger();

    private final long reportInterval;

    private ScheduledFuture<?> reportFuture;

    public UsageRecorder statisticsManager = null;

    {
        // The interval is read from global config when the instance is built, so later config
        // changes do not affect it.
        reportInterval = MoboConfigInstance.get().getGlobal()
                .getDataUsageReportingInterval();
    }

    @Override
    public final synchronized void onStart() {
        // onStart requires that no schedule is active, so it must be paired with onStop before
        // being called again.
        Diagnostics.check(reportFuture == null);
        RequestStatsReporter thisObj = RequestStatsReporter.this;

        Runnable command;
        command = () -> thisObj.reportPeriodically();
        // reportInterval is passed as both timing arguments of the schedule call.
        reportFuture = Scheduler.INSTANCE.schedule(command, reportInterval, reportInterval);
    }

    private void reportPeriodically() {
        // Skips the pass until a recorder is attached, because onDestroy dereferences it directly.
        if (statisticsManager != null) {
            onDestroy();
        }
    }

    @Override
    public final synchronized void onStop() {
        if (reportFuture != null) {
            logger.info("Terminating requests stats reporter");
            reportFuture.cancel(true);
            reportFuture = null;
        } else {
            logger.warn("Requests stats reporter not running");
        }
    }

    @Override
    public final void onDestroy() {
        Map<String, List<ResourceRecord>> requestMap = statisticsManager.drainRequests();
        logger.info("RequestStatistics - Got " + requestMap.size() + " entries");
        if (!requestMap.isEmpty()) {
            try {
                AggregationManager aggregationManager = AggregationManager.INSTANCE;
                aggregationManager.start(requestMap);
            } catch (Throwable throwable) {
                logger.error("Error reporting data usage", throwable);
            }
        }
    }
}
