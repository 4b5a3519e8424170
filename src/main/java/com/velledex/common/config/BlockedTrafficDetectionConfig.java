package com.velledex.common.config;

import com.velledex.http.HttpResponse;

/**
 * Detects blocked traffic, when enabled, by configuring either traffic you do not want to see
 * (exceptions) or the traffic you want to see (responses).
 */
public class BlockedTrafficDetectionConfig implements MoboConfigBase {
    /**
     * True if the feature is enabled
     */
    private boolean enabled = false;
    /**
     * Configures sets of matches on responses. Check BlockedTrafficResponseConfig for details on
     * how to configure the list.
     */
    private BlockedTrafficResponseConfig[] blockedTrafficResponseConfigs =
        new BlockedTrafficResponseConfig[] {};
    /**
     * Configures sets of matches on exception classes and exception messages. Check
     * BlockedTrafficExceptionConfig for details on how to configure the exception matches.
     */
    private BlockedTrafficExceptionConfig[] blockedTrafficExceptionConfigs =
        new BlockedTrafficExceptionConfig[] {};
    /**
     * Test URL
     */
    private String testUrl = "http://www.gstatic.com/generate_204";
    /**
     * Override the HTTPS connection timeout
     */
    private long overrideHttpsConnectionTimeout = 10 * 1000;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public BlockedTrafficResponseConfig[] getBlockedTrafficResponseConfigs() {
        return blockedTrafficResponseConfigs;
    }

    public void setBlockedTrafficResponseConfigs(BlockedTrafficResponseConfig[] blockedTrafficResponseConfigs) {
        this.blockedTrafficResponseConfigs = blockedTrafficResponseConfigs;
    }

    public BlockedTrafficExceptionConfig[] getBlockedTrafficExceptionConfigs() {
        return blockedTrafficExceptionConfigs;
    }

    public void setBlockedTrafficExceptionConfigs(BlockedTrafficExceptionConfig[] blockedTrafficExceptionConfigs) {
        this.blockedTrafficExceptionConfigs =
                blockedTrafficExceptionConfigs;
    }

    /**
     * Determine whether the given response is a blocked traffic response
     *
     * @return true iff blocked traffic detection is enabled and the response matches
     * one of the blocked traffic response configs
     */
    public boolean isBlockedTrafficResponse(final HttpResponse response) {
        if (enabled && response != null && blockedTrafficResponseConfigs != null) {
            for (BlockedTrafficResponseConfig responseConfig : blockedTrafficResponseConfigs) {
                // Response configs are called here with null for both extra arguments.
                if (responseConfig.isBlocked(response, null, null)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Determine whether the given exception is a blocked traffic response
     *
     * @param tunneledTraffic true iff the traffic being handled was tunneled
     * @return true iff blocked traffic detection is enabled and the exception matches
     * one of the blocked traffic exception configs
     */
    public boolean isBlockedTrafficException(boolean tunneledTraffic, final Exception exception) {
        if (enabled && exception != null && blockedTrafficExceptionConfigs != null) {
            for (BlockedTrafficExceptionConfig exceptionConfig : blockedTrafficExceptionConfigs) {
                if (exceptionConfig.isBlocked(tunneledTraffic, exception)) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getTestUrl() {
        return this.testUrl;
    }

    public void setTestUrl(String testUrl) {
        this.testUrl = testUrl;
    }

    public long getOverrideHttpsConnectionTimeout() {
        return overrideHttpsConnectionTimeout;
    }

    public void setOverrideHttpsConnectionTimeout(long overrideHttpsConnectionTimeout) {
        this.overrideHttpsConnectionTimeout = overrideHttpsConnectionTimeout;
    }

    /**
     * Validation runs even when the feature is disabled, so bad entries still fail validation; a
     * null array element throws NullPointerException.
     */
    @Override
    public void validate() throws IllegalArgumentException {

        if (blockedTrafficResponseConfigs != null) {
            for (BlockedTrafficResponseConfig responseConfig : blockedTrafficResponseConfigs) {
                responseConfig.validate();
            }
        }
        if (blockedTrafficExceptionConfigs != null) {
            for (BlockedTrafficExceptionConfig exceptionConfig : blockedTrafficExceptionConfigs) {
                exceptionConfig.validate();
            }
        }
    }
}
