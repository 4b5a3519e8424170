package com.velledex.cacheengine.preference;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.NumberPicker;

import com.velledex.resources.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SpinnerPreferenceTest {

    private PreferenceManager manager;

    @Test
    public void cancelKeepsTheStoredValue() {
        AlertDialog dialog = openWithStored(30);
        ((NumberPicker) dialog.findViewById(R.id.numPicker)).setValue(80);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(30, manager.getSharedPreferences().getInt("spinner", 0));
    }

    @Test
    public void pickerOpensAtTheStoredValueAndOkKeepsIt() {
        AlertDialog dialog = openWithStored(30);
        assertEquals(30, ((NumberPicker) dialog.findViewById(R.id.numPicker)).getValue());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(30, manager.getSharedPreferences().getInt("spinner", 0));
    }

    /** A spinner preference on a screen, the value given stored, its dialog opened. */
    private AlertDialog openWithStored(int stored) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = ReflectionHelpers.callConstructor(PreferenceManager.class,
                ClassParameter.from(Context.class, activity));
        PreferenceScreen screen = manager.createPreferenceScreen(activity);
        SpinnerPreference preference = new SpinnerPreference(activity, null);
        preference.setKey("spinner");
        screen.addPreference(preference);
        manager.getSharedPreferences().edit().putInt("spinner", stored).commit();

        ReflectionHelpers.callInstanceMethod(preference, "showDialog", ClassParameter.from(Bundle.class, null));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
