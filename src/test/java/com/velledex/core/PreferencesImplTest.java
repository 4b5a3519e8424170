package com.velledex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import com.velledex.cacheengine.SharedPreferencesStore;
import com.velledex.common.config.TestConfigs;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Typed preferences over the app's SharedPreferences store, with defaults from the config. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PreferencesImplTest {

    private OptimizationGuard guard;
    private Preferences prefs;

    @Before
    public void setUp() throws Exception {
        File root = Files.createTempDirectory("prefs").toFile();
        // logLevel INFO in the partner config is the default that LOG_LEVEL reads before anything
        // is stored.
        TestConfigs.prepare(root, "global:\n  managementConsoleOwnerGuid: owner-1\n  managementConsoleAddress: 127.0.0.1\n  logLevel: INFO\n");
        SettingDefaults defaults = new SettingDefaults();
        guard = new OptimizationGuard(defaults);
        SharedPreferencesStore store = new SharedPreferencesStore(RuntimeEnvironment.getApplication()
                .getSharedPreferences("prefs-test", Context.MODE_PRIVATE));
        prefs = new PreferencesImpl(store, defaults, guard);
    }

    @Test
    public void configDefaultAppliesUntilAValueIsStoredAndAgainAfterClearing() {
        assertEquals("INFO", prefs.getString(PreferenceKey.LOG_LEVEL));
        // Returns true when the value was stored.
        assertTrue(prefs.setString(PreferenceKey.LOG_LEVEL, "5"));
        assertEquals("5", prefs.getString(PreferenceKey.LOG_LEVEL));
        // Clearing removes the stored value, so the config default shows again.
        prefs.clearPreference(PreferenceKey.LOG_LEVEL);
        assertEquals("INFO", prefs.getString(PreferenceKey.LOG_LEVEL));
    }

    @Test
    public void readingAKeyAsAnotherTypeThanItsDefaultThrows() {
        try {
            // The type of the key's default decides: LOG_LEVEL's default is a string.
            prefs.getBoolean(PreferenceKey.LOG_LEVEL);
            fail("a string setting read as boolean");
        } catch (ClassCastException expected) {
            // the default's type decides
        }
    }

    @Test
    public void optimizationLevelStaysAtItsDefaultWhileNotOptimizationCapable() {
        // Read before capability is turned off, so this is the default.
        String level = prefs.getString(PreferenceKey.OPTIMIZATION_LEVEL);
        guard.setOptimizationCapable(false);
        // Appending "1" only makes the value differ from the current one. The set is refused and
        // returns false.
        assertFalse(prefs.setString(PreferenceKey.OPTIMIZATION_LEVEL, level + "1"));
        assertEquals(level, prefs.getString(PreferenceKey.OPTIMIZATION_LEVEL));
        guard.setOptimizationCapable(true);
        assertTrue(prefs.setString(PreferenceKey.OPTIMIZATION_LEVEL, level + "1"));
    }

    @Test
    public void stringSetEntriesAreAddedAndRemoved() {
        // An unset string set reads as empty, not null.
        assertTrue(prefs.getStringSet(PreferenceKey.SURVEY_COMPLETED).isEmpty());
        prefs.addToStringSet(PreferenceKey.SURVEY_COMPLETED, "phase1");
        assertTrue(prefs.getStringSet(PreferenceKey.SURVEY_COMPLETED).contains("phase1"));
        prefs.removeFromStringSet(PreferenceKey.SURVEY_COMPLETED, "phase1");
        assertFalse(prefs.getStringSet(PreferenceKey.SURVEY_COMPLETED).contains("phase1"));
    }
}
