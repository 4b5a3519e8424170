/*
 * Holds client optimization settings, a level string and four independent on/off flags, each read
 * and written through its own getter and setter with no checks between them.
 */
package com.velledex.common.config;

/**
 * Configuration for client optimization.
 *
 */
public class OptimizeConfig implements MoboConfigBase {
    public static final String OPTIMIZATION_LEVEL_DEFAULT = "9";

    /**
     * Starts null and is returned as null by getLevel until setLevel is called; nothing in this
     * class falls back to OPTIMIZATION_LEVEL_DEFAULT.
     */
    private String level = null;
    private boolean isRoamingOnly = false;
    private boolean allowWifiCaching = false;
    private boolean allowWifiCompression = false;
    private boolean allowWifiThrottling = false;

    public void setLevel(String level) {
        this.level = level;
    }

    public String getLevel() {
        return level;
    }

    public boolean isRoamingOnly() {
        return isRoamingOnly;
    }

    public void setRoamingOnly(boolean isRoamingOnly) {
        this.isRoamingOnly = isRoamingOnly;
    }

    public boolean isAllowWifiCaching() {
        return allowWifiCaching;
    }

    public void setAllowWifiCaching(boolean allowWifiCaching) {
        this.allowWifiCaching = allowWifiCaching;
    }

    public boolean isAllowWifiCompression() {
        return allowWifiCompression;
    }

    public void setAllowWifiCompression(boolean allowWifiCompression) {
        this.allowWifiCompression = allowWifiCompression;
    }

    public boolean isAllowWifiThrottling() {
        return allowWifiThrottling;
    }

    public void setAllowWifiThrottling(boolean allowWifiThrottling) {
        this.allowWifiThrottling = allowWifiThrottling;
    }

    /**
     * Performs no checks, so any level string, including null, and any combination of flags
     * passes.
     */
    @Override
    public void validate() throws IllegalArgumentException {
    }
}
