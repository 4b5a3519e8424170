/*
 * Dialog preference holding an integer in the range min to max, edited with a SeekBar whose
 * progress is the value minus min. The constructor reads min, max and an optional text suffix from
 * styled attributes. The value is loaded from persisted storage, turned into progress when the
 * dialog binds, and turned back on OK. After the change listener approves, setValue clamps,
 * persists and notifies. min, max and value also survive state save and restore.
 */
package com.velledex.cacheengine.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.resources.R;

public class SeekBarPreference extends DialogPreference {
    private SeekBar seekBar;
    private TextView progressText;

    private int min;
    private int max;
    private int value;
    private CharSequence progressSuffix;

    public SeekBarPreference(Context context) {
        this(context, null);
    }

    public SeekBarPreference(Context context, final AttributeSet attrs) {
        super(context, attrs);

        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.SeekBarPreferenceCustom, 0, 0);
        try {
            // If the attribute is absent, min comes from the global config object, while max falls
            // back to 100.
            min = a.getInteger(R.styleable.SeekBarPreferenceCustom_min,
                    MoboConfigInstance.get().getGlobal().getDynamicCacheTotalSizePercentMin());
            max = a.getInteger(R.styleable.SeekBarPreferenceCustom_max, 100);
            progressSuffix = a.getString(R.styleable.SeekBarPreferenceCustom_progressTextSuffix);
        } finally {
            // Recycling in finally hands the TypedArray back even if one of the reads throws.
            a.recycle();
        }

        setDialogLayoutResource(R.layout.seekbar_preference);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);

        setDialogIcon(null);
    }

    @Override
    public void setDefaultValue(final Object defaultValue) {
        if (defaultValue instanceof Integer) {
            // The persisted int wins when one exists; the default is used only as the fallback. A
            // non-Integer default leaves value unchanged.
            value = getPersistedInt((Integer) defaultValue);
        }
    }

    @Override
    protected void onSetInitialValue(final boolean restoreValue, final Object defaultValue) {
        // With restoreValue false, defaultValue must be a non-null Integer, because unboxing null
        // would throw.
        value = restoreValue ? getPersistedInt(0) : (Integer) defaultValue;
    }

    @Override
    protected Object onGetDefaultValue(final TypedArray a, final int index) {
        // A missing default attribute yields 0.
        return a.getInt(index, 0);
    }

    @Override
    protected void onBindDialogView(final View view) {
        super.onBindDialogView(view);

        final TextView dialogMessage = view.findViewById(R.id.text_dialog_message);
        dialogMessage.setText(getDialogMessage());

        progressText = view.findViewById(R.id.text_progress);

        seekBar = view.findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seek, final int value, final boolean fromTouch) {
                // The value parameter here is the bar's progress and hides the field, so min is
                // added back. With min 10 and progress 15, the text is "25", and with suffix "%"
                // it becomes "25%".
                final String text = String.valueOf(value + min);
                progressText.setText(progressSuffix != null ? text + progressSuffix.toString() : text);
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seek) {
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seek) {
            }
        });
        // The bar spans 0 to max-min. With min 10 and max 100, value 40 becomes progress 30 out of
        // 90.
        seekBar.setMax(max - min);
        seekBar.setProgress(value - min);
    }

    private void setValue(final int newValue) {
        // Clamps into the range, so with min 10 and max 100, an input of 120 becomes 100 and 5
        // becomes 10. Nothing is persisted or notified when the clamped value equals the current
        // one.
        final int val = Math.max(Math.min(newValue, max), min);
        if (val != value) {
            value = val;
            persistInt(val);
            notifyChanged();
        }
    }

    @Override
    protected void onDialogClosed(final boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            // seekBar is assigned only in onBindDialogView, so a positive close requires the
            // dialog view to have been bound first.
            final int newValue = seekBar.getProgress() + min;
            // If the listener returns false, the new value is dropped and the old one is kept.
            if (callChangeListener(newValue)) {
                setValue(newValue);
            }
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        final SavedState myState = new SavedState(superState);
        myState.min = min;
        myState.max = max;
        myState.value = value;
        return myState;
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state) {
        // The exact class match sends any other state type, including subclasses of SavedState,
        // straight to the superclass.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            // Didn't save state for us in onSaveInstanceState
            super.onRestoreInstanceState(state);
            return;
        }
        final SavedState myState = (SavedState) state;
        min = myState.min;
        max = myState.max;
        // min and max are restored first so setValue clamps against the saved range. setValue also
        // persists the value when it differs from the current one.
        setValue(myState.value);
        super.onRestoreInstanceState(myState.getSuperState());
    }

    /**
     * Saves the current min, max and value state of the SeekBarPreference
     */
    static class SavedState extends BaseSavedState {
        int min;
        int max;
        int value;

        public SavedState(final Parcelable superState) {
            super(superState);
        }

        public SavedState(final Parcel source) {
            super(source);
            min = source.readInt();
            max = source.readInt();
            value = source.readInt();
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            super.writeToParcel(dest, flags);
            // The write order min, max, value must match the read order in the Parcel constructor.
            dest.writeInt(min);
            dest.writeInt(max);
            dest.writeInt(value);
        }

        /**
         * Standard creator object using an instance of this class to create an object
         * instance from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SeekBarPreference.SavedState>() {

            @Override
            public SeekBarPreference.SavedState createFromParcel(final Parcel source) {
                return new SeekBarPreference.SavedState(source);
            }

            @Override
            public SeekBarPreference.SavedState[] newArray(final int size) {
                return new SeekBarPreference.SavedState[size];
            }
        };
    }

}
