package com.velledex.common.config;

/**
 * The DataUsagePermissionPromptConfig section of the global config. Nothing reads a setting of it yet, so it holds none.
 */
public class DataUsagePermissionPromptConfig implements MoboConfigBase {
    private static final long serialVersionUID = 1L;

    @Override
    public void validate() throws IllegalArgumentException {
    }
}
