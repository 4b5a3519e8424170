package com.velledex.common.config;

/**
 * The ActivationEmailConfig section of the global config. Nothing reads a setting of it yet, so it holds none.
 */
public class ActivationEmailConfig implements MoboConfigBase {
    private static final long serialVersionUID = 1L;

    @Override
    public void validate() throws IllegalArgumentException {
    }
}
