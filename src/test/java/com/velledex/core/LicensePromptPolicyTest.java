package com.velledex.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.velledex.cacheengine.SharedPreferencesStore;
import com.velledex.common.config.TestConfigs;

import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** When the unlicensed prompt is shown again. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LicensePromptPolicyTest {

    private Preferences prefs;

    @Before
    public void setUp() throws Exception {
        // SettingDefaults takes its defaults from the loaded config, so the config is prepared
        // first.
        TestConfigs.prepare(Files.createTempDirectory("prompt").toFile(),
                "global:\n  managementConsoleOwnerGuid: owner-1\n  managementConsoleAddress: 127.0.0.1\n");
        SettingDefaults defaults = new SettingDefaults();
        prefs = new PreferencesImpl(new SharedPreferencesStore(RuntimeEnvironment.getApplication()
                .getSharedPreferences("prompt-test", Context.MODE_PRIVATE)), defaults, new OptimizationGuard(defaults));
    }

    @Test
    public void promptsAgainOnlyOnALaterDay() {
        PreferenceKey key = PreferenceKey.LAST_UNLICENSED_PROMPT_MILLS;
        // A prompt shown just now suppresses another one.
        prefs.setLong(key, System.currentTimeMillis());
        assertFalse(LicensePromptPolicy.needsPrompt(prefs, key));
        // 2 * 86400000 ms is 48 hours back, which is a later calendar day in any time zone.
        prefs.setLong(key, System.currentTimeMillis() - 2 * 86400000L);
        assertTrue(LicensePromptPolicy.needsPrompt(prefs, key));
    }

    @Test
    public void testModeShortensTheWaitToAMinute() {
        PreferenceKey key = PreferenceKey.LAST_UNLICENSED_PROMPT_MILLS;
        // 120000 ms is two minutes, longer than the one-minute wait of test mode.
        prefs.setLong(key, System.currentTimeMillis() - 120000L);
        prefs.setBoolean(PreferenceKey.UNLICENSED_PROMPT_TEST, true);
        // two minutes ago is the same day except just after midnight; test mode prompts either way
        assertTrue(LicensePromptPolicy.needsPrompt(prefs, key));
    }
}
