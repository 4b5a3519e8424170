/*
 * Builds YAML-backed preference stores: each call resolves the configured file name inside the
 * given directory and runs init with the global config before returning, so an IOException from
 * setup reaches the caller.
 */
package com.velledex.common.objectstore;

import com.velledex.common.config.GlobalConfig;

import java.io.File;
import java.io.IOException;

public class PreferencesStoreFactoryYaml
    implements PreferencesStoreFactory
{
    private final String fileName;


    public PreferencesStoreFactoryYaml(String fileName)
    {
        this.fileName = fileName;
    }


    @Override
    public PreferencesStore create(String path, GlobalConfig globalConfig) throws IOException
    {
        File                    preferencesPath = new File(path, fileName);
        PreferencesStoreYaml    result = new PreferencesStoreYaml(preferencesPath);

        result.init(globalConfig);

        return result;
    }
}
