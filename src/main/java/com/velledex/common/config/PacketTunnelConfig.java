package com.velledex.common.config;

import com.velledex.agent.messaging.model.ConnectionType;

/**
 * Configuration for the packet tunnel.
 *
 */
public class PacketTunnelConfig implements MoboConfigBase {
    /**
     * Class for configuring compacting client handlers.
     *
     */
    public static class ClientHandlerCompactingConfig implements MoboConfigBase {
        /**
         * Maximum amount of time, in milliseconds, to idle before a client handler is compacted.
         */
        private long idleThresholdMS = 5000L;

        /**
         * Maximum amount of time, in milliseconds, to idle before a persistent client handler is compacted.
         */
        private long idlePersistentThresholdMS = 60000L;

        /**
         * Maximum amount of time, in milliseconds, to idle before an un-used client handler is compacted.
         */
        private long idleUnusedThresholdMS = 60000L;

        /**
         * Maximum idle threshold, in milliseconds, for a client handler.
         */
        private long maxIdleThresholdMS = 5000L;

        /**
         * Threshold, in milliseconds, for the length of time to wait for a connection from a client handler's pool.
         */
        private long connectionWaitThresholdMS = 10000L;


        /**
         * Interval between being able to perform compacting activities on a client handler in a packet tunnel (in
         * milliseconds).
         */
        private long compactingIntervalMS = 10000L;

        /**
         * Number of handlers after which we begin compacting.
         */
        private int handlersThreshold = 30;

        /**
         * Maximum number of handlers allowed.
         */
        private int maxHandlers = 20;

        /**
         * Memory threshold used for compaction.
         */
        private long compactMemoryThreshold = 0L;

        /**
         * @return idleThresholdMS Maximum amount of time, in milliseconds, to idle before a client handler is
         * compacted.
         */
        public long getIdleThresholdMS() {
            return idleThresholdMS;
        }

        /**
         * Sets idleThresholdMS.
         *
         * @param idleThresholdMS Maximum amount of time, in milliseconds, to idle before a client handler is
         * compacted.
         */
        public void setIdleThresholdMS(long idleThresholdMS) {
            this.idleThresholdMS = idleThresholdMS;
        }

        /**
         * @return idlePersistentThresholdMS Maximum amount of time, in milliseconds, to idle before a persistent
         * client handler is compacted.
         */
        public long getIdlePersistentThresholdMS() {
            return idlePersistentThresholdMS;
        }

        /**
         * Sets idlePersistentThresholdMS.
         *
         * @param idlePersistentThresholdMS Maximum amount of time, in milliseconds, to idle before a persistent client
         * handler is compacted.
         */
        public void setIdlePersistentThresholdMS(long idlePersistentThresholdMS) {
            this.idlePersistentThresholdMS = idlePersistentThresholdMS;
        }

        /**
         * @return idleUnusedThresholdMS Maximum amount of time, in milliseconds, to idle before an un-used client
         * handler is compacted.
         */
        public long getIdleUnusedThresholdMS() {
            return idleUnusedThresholdMS;
        }

        /**
         * Sets idleUnusedThresholdMS.
         *
         * @param idleUnusedThresholdMS Maximum amount of time, in milliseconds, to idle before an un-used client
         * handler is compacted.
         */
        public void setIdleUnusedThresholdMS(long idleUnusedThresholdMS) {
            this.idleUnusedThresholdMS = idleUnusedThresholdMS;
        }

        /**
         * @return maxIdleThresholdMS Maximum idle threshold, in milliseconds, for a client handler.
         */
        public long getMaxIdleThresholdMS() {
            return maxIdleThresholdMS;
        }

        /**
         * Sets maxIdleThresholdMS.
         *
         * @param maxIdleThresholdMS Maximum idle threshold, in milliseconds, for a client handler.
         */
        public void setMaxIdleThresholdMS(long maxIdleThresholdMS) {
            this.maxIdleThresholdMS = maxIdleThresholdMS;
        }

        /**
         * @return connectionWaitThresholdMS Threshold, in milliseconds, for the length of time to wait for a
         * connection from a client handler's pool.
         */
        public long getConnectionWaitThresholdMS() {
            return connectionWaitThresholdMS;
        }

        /**
         * Sets connectionWaitThresholdMS.
         *
         * @param connectionWaitThresholdMS Threshold, in milliseconds, for the length of time to wait for a
         * connection from a client handler's pool.
         */
        public void setConnectionWaitThresholdMS(long connectionWaitThresholdMS) {
            this.connectionWaitThresholdMS = connectionWaitThresholdMS;
        }
        /**
         * @return compactingIntervalMS Interval between being able to perform compacting activities on a client
         * handler in a packet tunnel (in milliseconds).
         */
        public long getCompactingIntervalMS() {
            return compactingIntervalMS;
        }

        /**
         * Sets compactingIntervalMS.
         *
         * @param compactingIntervalMS Interval between being able to perform compacting activities on a client handler
         * in a packet tunnel (in milliseconds).
         */
        public void setCompactingIntervalMS(long compactingIntervalMS) {
            this.compactingIntervalMS = compactingIntervalMS;
        }


        /**
         * @return handlersThreshold Number of handlers after which we begin compacting
         */
        public int getHandlersThreshold() {
            return handlersThreshold;
        }

        /**
         * Sets handlersThreshold.
         *
         * @param handlersThreshold Number of handlers after which we begin compacting.
         */
        public void setHandlersThreshold(int handlersThreshold) {
            this.handlersThreshold = handlersThreshold;
        }

        /**
         * @return maxHandlers Maximum number of handlers allowed.
         */
        public int getMaxHandlers() {
            return maxHandlers;
        }

        /**
         * Sets maxHandlers.
         *
         * @param maxHandlers Maximum number of handlers allowed.
         */
        public void setMaxHandlers(int maxHandlers) {
            this.maxHandlers = maxHandlers;
        }

        /**
         * @return compactMemoryThreshold Memory threshold used for compaction.
         */
        public long getCompactMemoryThreshold() {
            return this.compactMemoryThreshold;
        }

        /**
         * Sets compactMemoryThreshold.
         *
         * @param compactMemoryThreshold Memory threshold used for compaction.
         */
        public void setCompactMemoryThreshold(long compactMemoryThreshold) {
            this.compactMemoryThreshold = compactMemoryThreshold;
        }

        /**
         * No range or ordering checks are made; for example, the default maxHandlers (20) is below
         * handlersThreshold (30) and is still accepted.
         */
        @Override
        public void validate() throws IllegalArgumentException { }
    }

    /**
     * Configuration for compacting client handlers in the packet tunnel.
     */
    private ClientHandlerCompactingConfig handlerCompactingConfig = new ClientHandlerCompactingConfig();

    /**
     * Whether client handlers in the packet tunnel should be dynamically reduced.
     */
    private boolean dynamicallyReduceHandlers = true;

    /**
     * The minimum time, in seconds, that the packet tunnel must be running.
     */
    private int minPacketTunnelRunTimeSecs = 300;

    /**
     * The minimum time, in seconds, that the device has to be in high memory before recognizing it as high memory.
     */
    private int minHighMemoryTimeSecs = 120;

    /**
     * The upper range end value for memory usage (in bytes).
     */
    private double highMemoryRangeEnd = 15204352D;

    /**
     * The lower range start value for memory usage (in bytes).
     */
    private double highMemoryRangeStart = 14680064D;

    /**
     * Amount of time (in seconds) after which the packet tunnel considers the device idle.
     */
    private int minIdleThresholdSecs = 10;

    /**
     * Whether to notify that the tunnel restart was due to high memory.
     */
    private boolean notifyOnHighMemoryRestart = false;

    /**
     * Connection types (WIFI and/or CELLULAR) on which the tunnel should always be started.
     */
    private String[] alwaysStartTunnel = new String[0];

    /**
     * @return handlerCompactingConfig Configuration for compacting client handlers in the packet tunnel.
     */
    public ClientHandlerCompactingConfig getHandlerCompactingConfig() {
        return handlerCompactingConfig;
    }

    /**
     * Sets handlerCompactingConfig.
     *
     * @param handlerCompactingConfig Configuration for compacting client handlers in the packet tunnel.
     */
    public void setHandlerCompactingConfig(ClientHandlerCompactingConfig handlerCompactingConfig) {
        // A null value is stored as given, and callers of the getter then receive null.
        this.handlerCompactingConfig = handlerCompactingConfig;
    }


    /**
     * @return whether client handlers in the packet tunnel should be dynamically reduced.
     */
    public boolean isDynamicallyReduceHandlers() {
        return dynamicallyReduceHandlers;
    }

    /**
     * Sets dynamicallyReduceHandlers.
     *
     * @param dynamicallyReduceHandlers Whether client handlers in the packet tunnel should be dynamically reduced.
     */
    public void setDynamicallyReduceHandlers(boolean dynamicallyReduceHandlers) {
        this.dynamicallyReduceHandlers = dynamicallyReduceHandlers;
    }

    /**
     * @return The minimum time, in seconds, that the packet tunnel must be running.
     */
    public int getMinPacketTunnelRunTimeSecs() {
        return this.minPacketTunnelRunTimeSecs;
    }


    /**
     * Sets minPacketTunnelRunTimeSecs.
     *
     * @param minPacketTunnelRunTimeSecs The minimum time, in seconds, that the packet tunnel must be running.
     */
    public void setMinPacketTunnelRunTimeSecs(int minPacketTunnelRunTimeSecs) {
        this.minPacketTunnelRunTimeSecs = minPacketTunnelRunTimeSecs;
    }

    /**
     * @return minHighMemoryTimeSecs.
     */
    public int getMinHighMemoryTimeSecs() {
        return this.minHighMemoryTimeSecs;
    }


    /**
     * Sets minHighMemoryTimeSecs.
     *
     * @param minHighMemoryTimeSecs Value to assign to minHighMemoryTimeSecs.
     */
    public void setMinHighMemoryTimeSecs(int minHighMemoryTimeSecs) {
        this.minHighMemoryTimeSecs = minHighMemoryTimeSecs;
    }

    /**
     * @return highMemoryRangeStart.
     */
    public double getHighMemoryRangeStart() {
        return this.highMemoryRangeStart;
    }

    /**
     * Sets highMemoryRangeStart.
     *
     * @param highMemoryRangeStart Value to assign to highMemoryRangeStart.
     */
    public void setHighMemoryRangeStart(final double highMemoryRangeStart) {
        this.highMemoryRangeStart = highMemoryRangeStart;
    }

    /**
     * @return highMemoryRangeEnd.
     */
    public double getHighMemoryRangeEnd() {
        return this.highMemoryRangeEnd;
    }


    /**
     * Sets highMemoryRangeEnd.
     *
     * @param highMemoryRangeEnd Value to assign to highMemoryRangeEnd.
     */
    public void setHighMemoryRangeEnd(final double highMemoryRangeEnd) {
        this.highMemoryRangeEnd = highMemoryRangeEnd;
    }

    /**
     * @return minIdleThresholdSecs.
     */
    public int getMinIdleThresholdSecs() {
        return this.minIdleThresholdSecs;
    }


    /**
     * Sets minIdleThresholdSecs.
     *
     * @param minIdleThresholdSecs Value to assign to minIdleThresholdSecs.
     */
    public void setMinIdleThresholdSecs(final int minIdleThresholdSecs) {
        this.minIdleThresholdSecs = minIdleThresholdSecs;
    }

    /**
     * Sets notifyOnHighMemoryRestart.
     *
     * @param notifyOnHighMemoryRestart Value to assign to notifyOnHighMemoryRestart.
     */
    public void setNotifyOnHighMemoryRestart(final boolean notifyOnHighMemoryRestart) {
        this.notifyOnHighMemoryRestart = notifyOnHighMemoryRestart;
    }

    /**
     * @return notifyOnHighMemoryRestart.
     */
    public boolean isNotifyOnHighMemoryRestart() {
        return this.notifyOnHighMemoryRestart;
    }


    /**
     * Checks if the connection type is in always start array.
     */
    private boolean getAlwaysStartTunnelContainsConnection(ConnectionType conn) {
        // A null array means the tunnel is not always started on any connection type.
        if (this.alwaysStartTunnel != null) {
            for (String connStr : this.alwaysStartTunnel) {
                // Matching ignores case, so "wifi" and "WIFI" are treated the same. A null entry
                // never matches.
                if (conn.toString().equalsIgnoreCase(connStr)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Gets alwaysStartTunnel.
     *
     * @return alwaysStartTunnel.
     */
    public String[] getAlwaysStartTunnel() {
        return this.alwaysStartTunnel;
    }


    /**
     * Sets alwaysStartTunnel.
     *
     * @param alwaysStartTunnel Value to assign to alwaysStartTunnel.
     */
    public void setAlwaysStartTunnel(final String[] alwaysStartTunnel) {
        // The array is stored without copying, and null is allowed.
        this.alwaysStartTunnel = alwaysStartTunnel;
    }

    /**
     * @return true if always start tunnel contains wifi.
     * Otherwise return FALSE.
     */
    public boolean getAlwaysStartTunnelContainsWifi() {
        return getAlwaysStartTunnelContainsConnection(ConnectionType.WIFI);
    }

    /**
     * @return true if always start tunnel contains cellular
     * Otherwise return FALSE.
     */
    public boolean getAlwaysStartTunnelContainsCellular() {
        return getAlwaysStartTunnelContainsConnection(ConnectionType.CELLULAR);
    }

    @Override
    public void validate() throws IllegalArgumentException {
        // Equal values pass, so an empty range is valid. With the defaults, the start of 14680064
        // is below the end of 15204352 bytes.
        if (this.highMemoryRangeStart > this.highMemoryRangeEnd) {
            // Throws IllegalStateException even though IllegalArgumentException is declared, so
            // callers catching only the declared type will miss it.
            throw new IllegalStateException(
                    "Invalid config, highMemoryRangeEnd must be "
                            + "greater than highMemoryRangeStart, "
                            + "highMemoryRangeStart=" + this.highMemoryRangeStart
                            + " highMemoryRangeEnd=" + this.highMemoryRangeEnd);
        }
        if (this.alwaysStartTunnel != null && this.alwaysStartTunnel.length > 0) {
            for (String connStr : this.alwaysStartTunnel) {
                // A null entry fails this check, because equalsIgnoreCase(null) returns false.
                if (!ConnectionType.WIFI.toString().equalsIgnoreCase(connStr)
                    && !ConnectionType.CELLULAR.toString().equalsIgnoreCase(connStr)) {
                    throw new IllegalStateException("Invalid PacketTunnelConfig, alwaysStartTunnel should only contain "
                                                    + "ConnectionType.WIFI and/or ConnectionType.CELLULAR");
                }
            }
        }
    }
}
