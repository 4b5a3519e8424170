/*
 * Dialog preference that edits a persisted integer with a NumberPicker limited to 10 through 100.
 * The picker starts at the stored value, or at 10 when nothing is stored.
 */
package com.velledex.cacheengine.preference;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;

import com.velledex.resources.R;

public class SpinnerPreference extends DialogPreference {
    private NumberPicker numberPicker;

    public SpinnerPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        setDialogLayoutResource(R.layout.spinner_preference);
    }


    @Override
    protected void onBindDialogView(final View view) {
        super.onBindDialogView(view);

        // The picker is looked up on every bind, so onDialogClosed relies on a bind having
        // happened first.
        numberPicker = (NumberPicker) view.findViewById(R.id.numPicker);
        numberPicker.setMinValue(10);
        numberPicker.setMaxValue(100);
        // The stored value is read each time the dialog opens, so the picker always starts from
        // what was last persisted.
        numberPicker.setValue(getPersistedInt(10));
    }

    @Override
    protected void onDialogClosed(final boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Only OK persists the picked value; cancel keeps the stored one.
        if (positiveResult) {
            persistInt(numberPicker.getValue());
        }
    }
}
