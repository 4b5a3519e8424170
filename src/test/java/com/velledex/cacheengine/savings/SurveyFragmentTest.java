package com.velledex.cacheengine.savings;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.velledex.cacheengine.InjectionComponent;
import com.velledex.cacheengine.vpn.ShadowMultiDex;
import com.velledex.cacheengine.vpn.VpnApplication;
import com.velledex.cacheengine.vpn.VpnSimpleCacheFrontActivity;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.trial.TrialConfig;
import com.velledex.common.config.trial.TrialPhaseConfig;
import com.velledex.core.PreferenceKey;
import com.velledex.resources.AppResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The survey on the front screen of a registered device, through the app's own graph. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMultiDex.class)
public class SurveyFragmentTest {

    @Test
    public void registeredDeviceInASurveyPhaseSeesTheSurvey() {
        // Storing an AOID is what makes the device count as registered.
        VpnApplication app = (VpnApplication) RuntimeEnvironment.getApplication();
        ((InjectionComponent) app.load()).getSettingsStore().setLong(PreferenceKey.AOID, 42L);
        TrialPhaseConfig phase = new TrialPhaseConfig();
        phase.setName("first");
        // A start time of 1 ms means the phase has already begun.
        phase.setStartAtMillis(1L);
        phase.getSurvey().setUrl("http://127.0.0.1:8080/survey");
        TrialConfig trial = MoboConfigInstance.get().getGlobal().getTrial();
        trial.setPhases(new TrialPhaseConfig[]{phase});
        trial.setEnabled(true);

        // The front screen is opened as it is once the setup wizard is done.
        Intent start = new Intent(app, VpnSimpleCacheFrontActivity.class)
                .putExtra(VpnSimpleCacheFrontActivity.EXTRA_SETUPWIZARD_DONE, true);
        VpnSimpleCacheFrontActivity front = Robolectric.buildActivity(VpnSimpleCacheFrontActivity.class, start).setup().get();
        // Idling runs the posted fragment transaction and the web view's load.
        shadowOf(Looper.getMainLooper()).idle();

        SurveyFragment survey = (SurveyFragment) front.getSupportFragmentManager().findFragmentByTag("survey_fragment_tag");
        WebView web = survey.getView().findViewById(AppResources.Id.survey_web_view);
        String loaded = shadowOf(web).getLastLoadedUrl();
        // Only the prefix is compared, and the actual URL is the failure message.
        assertTrue(loaded, loaded.startsWith("http://127.0.0.1:8080/survey"));
    }
}
