package com.velledex.cacheengine.ui;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.fragment.app.FragmentActivity;

import com.velledex.cacheengine.app.ScreenGraph;
import com.velledex.common.config.SetupStepConfig;
import com.velledex.core.PreferenceKey;
import com.velledex.resources.AppResources;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RadioPreferenceFragmentTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void rotationReCreatesTheFragment() throws Exception {
        ScreenGraph.loadConfig(tmp.getRoot());
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        RadioPreferenceFragment fragment = new RadioPreferenceFragment(
                ScreenGraph.preferences(RuntimeEnvironment.getApplication(), "radio-test"),
                PreferenceKey.DNS_SAFE_DNS_LEVEL,
                Arrays.asList("Off", "Strict"),
                new String[]{"off", "strict"},
                new SetupStepConfig(),
                AppResources.Dimen.setup_wiz_preferences_text_size);
        controller.get().getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment).commitNow();

        controller.recreate();

        assertTrue(controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content)
                instanceof RadioPreferenceFragment);
    }
}
