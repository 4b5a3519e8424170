package com.velledex.common.objectstore;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.identity.Preferences;
import org.apache.commons.io.IOUtils;
import com.velledex.core.logging.LoggerFactory2;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.slf4j.Logger;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.nodes.Tag;

public class PreferencesStoreYaml
    implements PreferencesStore
{
    private static final Logger LOGGER = LoggerFactory2.INSTANCE.getLogger(PreferencesStoreYaml.class.getSimpleName());

    private final Yaml      mapper = new Yaml();
    private final Object    lock = new Object();
    private final File      preferencesPath;


    public PreferencesStoreYaml(File path)
    {
        this.preferencesPath = path;
    }


    @Override
    public void save(Preferences prefs) throws IOException
    {
        synchronized (lock) {
            // FileWriter truncates the file at once. A failed dump leaves it empty, and init would
            // then rewrite the defaults.
            FileWriter      out = new FileWriter(preferencesPath);

            try {
                out.write(mapper.dumpAs(prefs, Tag.MAP, DumperOptions.FlowStyle.AUTO));
            } finally {
                IOUtils.closeQuietly(out);
            }
        }
    }


    @Override
    public Preferences load() throws IOException
    {
        synchronized (lock) {
            FileReader in = new FileReader(preferencesPath);

            try {
                // Tag.MAP on save writes no class tag, so loadAs supplies the target type here.
                return mapper.loadAs(in, Preferences.class);
            } finally {
                IOUtils.closeQuietly(in);
            }
        }
    }


    public void init(GlobalConfig defaultGlobalConfig) throws IOException
    {
        synchronized (lock) {
            // A zero-length file is treated the same as a missing one. Existing content is never
            // overwritten here.
            if (!preferencesPath.exists()  ||  preferencesPath.length() < 1) {
                LOGGER.warn("INIT prefs yaml. exists={} size={}", preferencesPath.exists(), preferencesPath.length());
                // The lock is reentrant, so calling save while holding it does not deadlock.
                save(new Preferences(defaultGlobalConfig));
            }
        }
    }
}
