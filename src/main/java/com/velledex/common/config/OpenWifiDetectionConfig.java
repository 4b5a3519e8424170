package com.velledex.common.config;

/**
 * The open Wi-Fi detection section of the global config: whether the user is told of open
 * (unsecured) Wi-Fi networks by default.
 */
public class OpenWifiDetectionConfig implements MoboConfigBase {
    private static final long serialVersionUID = 1L;

    private boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void validate() throws IllegalArgumentException {
    }
}
