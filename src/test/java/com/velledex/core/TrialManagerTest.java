package com.velledex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;

import com.velledex.cacheengine.SharedPreferencesStore;
import com.velledex.common.config.TestConfigs;
import com.velledex.q.error.WrappedException;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Trial phases, surveys and expiry as configured in the global config. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TrialManagerTest {

    private Preferences prefs;
    private TrialManager trial;

    private void load(long endAtMillis) throws Exception {
        long now = System.currentTimeMillis();
        // Phase starts are fixed so that "early" began long ago, "late" a minute ago and "future"
        // a day from now. Only the first two have started. The early survey URL ends in "aoid=",
        // while the late one carries a %%AOID%% placeholder.
        String yaml = "global:\n  managementConsoleOwnerGuid: owner-1\n  managementConsoleAddress: 127.0.0.1\n  trial:\n    enabled: true\n    endAtMillis: " + endAtMillis + "\n    phases:\n"
                + "      - name: early\n        startAtMillis: 1000\n"
                + "        survey: {url: 'https://survey.example/early?aoid=', completionUrl: done-early}\n"
                + "      - name: late\n        startAtMillis: " + (now - 60000) + "\n"
                + "        survey: {url: 'https://survey.example/%%AOID%%/late', completionUrl: done-late}\n"
                + "      - name: future\n        startAtMillis: " + (now + 86400000L) + "\n";
        TestConfigs.prepare(Files.createTempDirectory("trial").toFile(), yaml);
        SettingDefaults defaults = new SettingDefaults();
        prefs = new PreferencesImpl(new SharedPreferencesStore(RuntimeEnvironment.getApplication()
                .getSharedPreferences("trial-test", Context.MODE_PRIVATE)), defaults, new OptimizationGuard(defaults));
        trial = new TrialManager(prefs, null, null, null);
    }

    @Before
    public void setUp() throws Exception {
        // An end time of 0 is read as no end date, as the first assertion of the expiry test
        // shows.
        load(0);
    }

    @Test
    public void currentPhaseIsTheLatestPhaseThatHasStarted() {
        assertEquals("late", trial.findCurrentPhase().getName());
    }

    @Test
    public void surveyPhaseIsTheEarliestStartedOneNotYetCompleted() {
        assertEquals("early", trial.findSurveyPhase(false).getName());
        // Once early is completed, the survey moves on to late. Future never qualifies because it
        // has not started.
        prefs.addToStringSet(PreferenceKey.SURVEY_COMPLETED, "early");
        assertEquals("late", trial.findSurveyPhase(false).getName());
        // The completion URL has a different host and an extra query, so the match rests on
        // "done-late" appearing inside it.
        assertTrue(TrialManager.matchesCompletionUrl(trial.findSurveyPhase(false), "https://x.example/done-late?x"));
    }

    @Test
    public void surveyUrlNeedsTheAoidAndCarriesIt() throws Exception {
        try {
            trial.createSurveyUrl("https://survey.example/early?aoid=");
            fail("no aoid stored yet");
        } catch (WrappedException expected) {
            // AOID defaults to -1
        }
        prefs.setLong(PreferenceKey.AOID, 42L);
        // The plain URL gets the AOID appended; the placeholder URL gets it substituted in place.
        assertEquals("https://survey.example/early?aoid=42", trial.createSurveyUrl("https://survey.example/early?aoid="));
        assertEquals("https://survey.example/42/late", trial.createSurveyUrl("https://survey.example/%%AOID%%/late"));
    }

    @Test
    public void trialExpiresOnlyOnceItsEndDateHasPassed() throws Exception {
        assertFalse("no end date", TrialManager.isTrialExpired());
        // Each load replaces the global config. isTrialExpired is static, so it sees the end date
        // from the latest load.
        load(System.currentTimeMillis() + 86400000L);
        assertFalse(TrialManager.isTrialExpired());
        load(System.currentTimeMillis() - 1000);
        assertTrue(TrialManager.isTrialExpired());
    }
}
