package com.velledex.util;

import android.content.Context;

import com.velledex.cacheengine.SharedPreferencesStore;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.MoboConfigParserFactoryImpl;
import com.velledex.core.OptimizationGuard;
import com.velledex.core.Preferences;
import com.velledex.core.PreferencesImpl;
import com.velledex.core.SettingDefaults;
import com.velledex.q.paths.AppDirectory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

import org.robolectric.RuntimeEnvironment;

/** Test helper: a base config with the given global settings, and the app's settings store. */
public final class TestAppConfig {
    private TestAppConfig() {
    }

    /** Writes the base YAML into fresh app directories; the next MoboConfigInstance.get() loads it. */
    public static void load(String globalLines) throws IOException {
        // Each call gets a new temporary directory, so configs from earlier calls are never found.
        File root = Files.createTempDirectory("p4config").toFile();
        File bin = new File(root, "bin");
        File user = new File(root, "user");
        bin.mkdirs();
        user.mkdirs();
        AppDirectory.BIN_DIR.setDir(bin.getAbsolutePath() + File.separator);
        AppDirectory.USER_DIR.setDir(user.getAbsolutePath() + File.separator);
        FileWriter yaml = new FileWriter(new File(bin, "mobo_config_base.yml"));
        // globalLines go under global:, so each line needs two spaces of indent and a closing
        // newline. Otherwise the YAML lands outside global or fails to parse.
        yaml.write("global:\n  managementConsoleOwnerGuid: owner-1\n" + globalLines
                + "apps:\n  - name: Generic\n    sync: {}\n");
        yaml.close();
        // The reset comes after the file is closed, so the next get() reads it in full.
        MoboConfigInstance.setConfigParserFactory(new MoboConfigParserFactoryImpl());
        MoboConfigInstance.reset();
    }

    public static Preferences settings(String name) {
        // Calls with the same name share one SharedPreferences file, and with it the values stored
        // in it.
        return new PreferencesImpl(new SharedPreferencesStore(RuntimeEnvironment.getApplication()
                .getSharedPreferences(name, Context.MODE_PRIVATE)), new SettingDefaults(),
                new OptimizationGuard(new SettingDefaults()));
    }
}
