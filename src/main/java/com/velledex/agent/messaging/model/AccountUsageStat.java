package com.velledex.agent.messaging.model;

import java.io.Serializable;

/**
 * Usage of one account at a point in time, posted with the account statistics.
 */
public class AccountUsageStat implements Serializable {

    /**
     * Changing it stops instances serialized before from being read back.
     */
    private static final long serialVersionUID = 1L;

    private long usage;
    private long maxUsage;
    /**
     * Zero unless set; neither constructor sets it.
     */
    private long dateTimeMillis;

    /**
     * Leaves all values at zero.
     */
    public AccountUsageStat() {
    }

    /**
     * Neither value is checked; usage may exceed maxUsage.
     */
    public AccountUsageStat(long usage, long maxUsage) {
        this.usage = usage;
        this.maxUsage = maxUsage;
    }

    public long getUsage() {
        return usage;
    }
    public void setUsage(long usage) {
        this.usage = usage;
    }
    public long getMaxUsage() {
        return maxUsage;
    }
    public void setMaxUsage(long maxUsage) {
        this.maxUsage = maxUsage;
    }
    public long getDateTimeMillis() {
        return dateTimeMillis;
    }
    public void setDateTimeMillis(long dateTimeMillis) {
        this.dateTimeMillis = dateTimeMillis;
    }
}
