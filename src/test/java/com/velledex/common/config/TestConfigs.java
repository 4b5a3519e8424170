package com.velledex.common.config;

import com.velledex.q.paths.AppDirectory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Test helper: points the app directories at a folder and writes a base and a partner YAML there.
 */
public final class TestConfigs {
    /**
     * Static helpers only.
     */
    private TestConfigs() {
    }

    /**
     * Replaces any existing file of that name.
     */
    public static void write(File dir, String name, String text) throws IOException {
        FileWriter out = new FileWriter(new File(dir, name));
        out.write(text);
        out.close();
    }

    /**
     * Prepares bin and user dirs under root with a base config, and the given partner YAML (none
     * when null); the config is loaded on the next MoboConfigInstance.get().
     */
    public static File prepare(File root, String partnerYaml) throws IOException {
        File bin = new File(root, "bin");
        File user = new File(root, "user");
        bin.mkdirs();
        user.mkdirs();
        // The directories are set with a trailing separator.
        AppDirectory.BIN_DIR.setDir(bin.getAbsolutePath() + File.separator);
        AppDirectory.USER_DIR.setDir(user.getAbsolutePath() + File.separator);
        MoboConfigInstance.setConfigParserFactory(new MoboConfigParserFactoryImpl());
        // The parser factory is set first, then the cache is cleared, so the next get() parses
        // these files.
        MoboConfigInstance.reset();
        // Every prepared folder has the same base: address base.example, port 8080 and one app
        // named Generic.
        write(bin, "mobo_config_base.yml", "global:\n  managementConsoleAddress: base.example\n  managementConsolePort: 8080\n"
                + "apps:\n  - name: Generic\n    sync: {}\n");
        if (partnerYaml != null) {
            write(bin, "mobo_config.yml", partnerYaml);
        }
        return bin;
    }
}
