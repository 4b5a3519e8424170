package com.velledex.common.config;

/**
 * One entry of the account-info section. Nothing reads a setting of it yet, so it holds none.
 */
public class MoboAccountInfo implements MoboConfigBase {
    private static final long serialVersionUID = 1L;

    /**
     * Holds no settings, so there is nothing to check.
     */
    @Override
    public void validate() throws IllegalArgumentException {
    }
}
