/*
 * Hands each SelectableWorker to its ChannelServerWorker array in round-robin order. When no
 * worker takes the task, it logs an error, writes a thread dump in developer mode, and reports the
 * failure through the proxy server context.
 */
package com.velledex.nio;

import com.velledex.core.Diagnostics;
import com.velledex.proxyserver.ProxyServerContext;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.q.paths.AppDirectory;

import java.io.IOException;
import java.util.Arrays;

import org.slf4j.Logger;

public class TcpServer implements TaskScheduler {
    public static final String TRACE_DUMP_PREFIX = AppDirectory.USER_DIR.getDir() + "/logs/tracedump-";

    public static final Logger LOG = LoggerFactory2.INSTANCE.getLogger(TcpServer.class.getSimpleName());

    public final ServerConfig config;
    public final String description;

    /**
     * Null until assigned, and while it is null every schedule call takes the failure path.
     */
    public ChannelServerWorker[] workers;

    public ProxyServerContext proxyServer;

    private int nextWorker = 0;

    public TcpServer(ServerConfig config) {
        this.config = config;
        this.description = "TcpServer on port " + config.port;
    }

    @Override
    public final void schedule(SelectableWorker channel) {
        boolean submitted = false;

        if (LOG.isDebugEnabled())
            LOG.debug("{} scheduling, workers={} workerIndex={}", channel, Arrays.toString(workers), nextWorker);

        // The final description string serves as the lock, so reading the index and advancing it
        // stay together across threads.
        synchronized (description) {
            if (workers != null) {
                submitted = workers[nextWorker].register(channel);

                if (LOG.isInfoEnabled())
                    LOG.info(channel + " was assigned to worker #: " + nextWorker);

                // The index advances even when register fails: with 3 workers, index 2 wraps to 0.
                nextWorker = (nextWorker + 1) % workers.length;
            }
        }

        if (!submitted) {
            LOG.error("Unable to schedule " + channel + " restarting");
            // proxyServer must already be set whenever a task fails to schedule.
            if (proxyServer.getDnsSettings().isDeveloperMode()) {
                try {
                    Diagnostics.dumpThreads(TRACE_DUMP_PREFIX + System.currentTimeMillis() + ".txt");
                } catch (IOException e) {
                    LOG.error("Error writing thread dump");
                }
            }
            proxyServer.setDomain("ChannelServerWorker not responding");
        }
    }
}
