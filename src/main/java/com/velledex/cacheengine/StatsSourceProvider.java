/*
 * Builds the ProcNetUidResolver that serves as the proxy's data usage stats listener. It first
 * runs a probe lookup through ProcFileHelper.findUid. If that probe throws an Error, it logs the
 * failure, turns off DataUsageAggregator.browserAppMode, and passes flags that mark the source as
 * failed and disabled.
 */
package com.velledex.cacheengine;

import android.content.Context;
import android.content.pm.PackageManager;

import com.velledex.datasource.cache.DataUsageAggregator;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.proxyserver.ProxyRequestListener;
import com.velledex.proxyserver.stats.ProcFileHelper;
import com.velledex.proxyserver.stats.ProcNetUidResolver;

import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Creates the data usage stats source.
 */
public class StatsSourceProvider {
    private static final Logger logger = LoggerFactory2.INSTANCE.getLogger(StatsSourceProvider.class.getSimpleName());

    private final Context context;

    @Inject
    public StatsSourceProvider(Context context) {
        this.context = context;
    }

    public ProxyRequestListener createStatsSource() {
        // The system process map is read from the global config on every call, so each new source
        // uses the current config.
        final Map<Integer, String> procReaderSystemProcesses = MoboConfigInstance.get().getGlobal().getProcReaderSystemProcesses();
        boolean statSourceStateError = false;
        boolean statSourceEnabled = true;
        try {
            // Only Error is caught here. An exception thrown by the probe propagates to the caller
            // and no resolver is built.
            ProcFileHelper.findUid(99999);
        } catch (Error e) {
            logger.error("Error initializing stat source reader, will turn off.", e);
            DataUsageAggregator.browserAppMode = false;
            statSourceStateError = true;
            statSourceEnabled = false;
        }

        final PackageManager packageManager = context.getPackageManager();

        // The resolver is still created when the probe fails; it receives the error and enabled
        // flags and decides how to behave from them.
        return new ProcNetUidResolver(context, packageManager, procReaderSystemProcesses, statSourceStateError, statSourceEnabled);
    }
}
