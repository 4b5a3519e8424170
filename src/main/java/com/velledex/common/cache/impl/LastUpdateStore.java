/*
 * Holds one timestamp, as a long, marking the last statistics refresh.
 */
package com.velledex.common.cache.impl;

public interface LastUpdateStore {

    long getLastUpdateTime();

    void setLastUpdateTime(long lastUpdateTime);
}
