package com.velledex.cacheengine.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velledex.cacheengine.InjectionComponent;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.SetupStepConfig;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.resources.AppResources;
import com.velledex.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

/** A first run from the front screen, through the app's own graph and the shipped wizard steps. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMultiDex.class)
public class VpnSetupWizardActivityTest {

    @Test
    public void firstRunAsksVpnConsentOnceAndTheWizardGoesOn() {
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        Activity front = Robolectric.buildActivity(VpnSimpleCacheFrontActivity.class).setup().get();
        Intent wizardIntent = shadowOf(front).getNextStartedActivity();
        assertEquals(VpnSetupWizardActivity.class.getName(), wizardIntent.getComponent().getClassName());

        ActivityController<VpnSetupWizardActivity> wizard = Robolectric.buildActivity(VpnSetupWizardActivity.class, wizardIntent).setup();
        TextView title = wizard.get().findViewById(AppResources.Id.setup_title);
        Button button = wizard.get().findViewById(AppResources.Id.setup_button);
        button.performClick();
        assertEquals("Allow", button.getText().toString());
        button.performClick();
        Intent promptIntent = shadowOf(wizard.get()).getNextStartedActivity();
        wizard.pause().stop();

        VpnPromptActivity prompt = Robolectric.buildActivity(VpnPromptActivity.class, promptIntent).setup().get();
        Intent consent = shadowOf(prompt).getNextStartedActivityForResult().intent;
        ShadowVpnService.setPrepareResult(null);
        shadowOf(prompt).receiveResult(consent, Activity.RESULT_OK, null);
        assertTrue(prompt.isFinishing());

        wizard.restart().start().resume();
        assertEquals("Optimize", title.getText().toString());
    }

    @Test
    public void clientDisabledMidWizardShowsTheFirstStepWithItsOwnIcon() {
        // the engine module, with its settings, is the first test's application's for the whole JVM
        Preferences settings = ((InjectionComponent) ((VpnApplication) RuntimeEnvironment.getApplication()).load()).getSettingsStore();
        settings.removePreference(PreferenceKey.SETUP_WIZARD_STEPS_COMPLETED);
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        SetupStepConfig welcome = MoboConfigInstance.get().getGlobal().getSetupWizardConfig().getStep(0);
        String shippedImage = welcome.getImageName();
        welcome.setImageName("secure_wifi");
        try {
            Activity front = Robolectric.buildActivity(VpnSimpleCacheFrontActivity.class).setup().get();
            VpnSetupWizardActivity wizard = Robolectric.buildActivity(VpnSetupWizardActivity.class,
                    shadowOf(front).getNextStartedActivity()).setup().get();
            ((Button) wizard.findViewById(AppResources.Id.setup_button)).performClick();
            ImageView icon = wizard.findViewById(AppResources.Id.setup_icon);
            assertEquals(R.drawable.cell_wifi, shadowOf(icon.getDrawable()).getCreatedFromResId());

            // the console disables the client: the wizard hears it from this application's file
            settings.setBoolean(PreferenceKey.MMC_CLIENT_DISABLED, true);
            PreferenceManager.getDefaultSharedPreferences(wizard).edit()
                    .putBoolean(PreferenceKey.MMC_CLIENT_DISABLED.key, true).commit();
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(welcome.getTitle(), ((TextView) wizard.findViewById(AppResources.Id.setup_title)).getText().toString());
            assertEquals(R.drawable.secure_wifi, shadowOf(icon.getDrawable()).getCreatedFromResId());
        } finally {
            welcome.setImageName(shippedImage);
            settings.removePreference(PreferenceKey.MMC_CLIENT_DISABLED);
            settings.removePreference(PreferenceKey.SETUP_WIZARD_STEPS_COMPLETED);
        }
    }
}
