/*
 * Creates a PreferencesStore for a directory path and global config; creation may throw
 * IOException.
 */
package com.velledex.common.objectstore;

import com.velledex.common.config.GlobalConfig;

import java.io.IOException;

public interface PreferencesStoreFactory
{
    PreferencesStore create(String path, GlobalConfig globalConfig) throws IOException;
}
