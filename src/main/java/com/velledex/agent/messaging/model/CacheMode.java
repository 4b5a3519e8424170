package com.velledex.agent.messaging.model;

/**
 * Describes various modes of the client's cache management capabilities.
 * <p>
 */
public enum CacheMode {
    /**
     * Constant order fixes ordinal values; reordering changes anything that relies on ordinal.
     */
    MAXIMUM,
    STANDARD,
    MINIMUM,
    CUSTOM,
    MEASURE_ONLY;
    
}
