package com.velledex.common.config;

/**
 * The open Wi-Fi detection section of the global config: whether the user is told of open
 * (unsecured) Wi-Fi networks by default, and how strong their signal must be.
 */
public class OpenWifiDetectionConfig implements MoboConfigBase {
    private static final long serialVersionUID = 1L;

    /**
     * Open networks are reported by default.
     */
    private boolean enabled = true;
    /** Open networks are reported only when their signal level (dBm) is above this. */
    private int threshold = -80;

    public int getThreshold() {
        return threshold;
    }

    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Neither setting is checked, so any threshold value is accepted.
     */
    @Override
    public void validate() throws IllegalArgumentException {
    }
}
