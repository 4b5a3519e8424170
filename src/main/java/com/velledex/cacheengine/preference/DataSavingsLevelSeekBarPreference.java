/*
 * A dialog preference that edits a data savings level with a seek bar from 0 to 100 that snaps to
 * four stops. On bind, it maps the saved level string to a stop, falling back to the configured
 * global level. Each progress change snaps the bar and updates the label. On OK, it maps the
 * progress back to level 0, 1, 3 or 7 and saves that as a string if the change listener accepts
 * it.
 */
package com.velledex.cacheengine.preference;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.resources.AppResources;

public class DataSavingsLevelSeekBarPreference extends DialogPreference implements
        SeekBar.OnSeekBarChangeListener {

    /**
     * Read once at construction from the global optimize config. A config level that is not a
     * number makes Integer.valueOf throw here.
     */
    private final int level = Integer.valueOf(MoboConfigInstance.get().getGlobal()
            .getOptimizeConfig().getLevel());
    private SeekBar seekBar;
    private TextView levelText;
    private int progress = 0;

    public DataSavingsLevelSeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setDialogLayoutResource(AppResources.Layout.data_savings_seekbar_preference);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        setDialogIcon(null);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        seekBar = (SeekBar) view.findViewById(AppResources.Id.data_savings_seekbar);
        seekBar.setOnSeekBarChangeListener(this);
        levelText = (TextView) view.findViewById(AppResources.Id.data_savings_level_text);

        // Values 0 - zero, 1 - 33, 7 - 100, any others - 66
        String currentLevel = String.valueOf(level);
        // The configured level is used only when no value has been saved yet.
        String currentSetLevel = getPersistedString(currentLevel);

        if (currentSetLevel.equalsIgnoreCase("0")) {
            progress = 0;
        } else if (currentSetLevel.equalsIgnoreCase("1")) {
            progress = 33;
        } else if (currentSetLevel.equalsIgnoreCase("7")) {
            progress = 100;
        } else {
            // Level 3, which OK writes for the third stop, also lands here, at 66.
            progress = 66;
        }

        seekBar.setMax(100);
        seekBar.setProgress(progress);
        // updateLevelText may call setProgress, which calls onProgressChanged again. Each snapped
        // value falls back into its own band, and setting an unchanged progress does not notify
        // again, so the cycle stops.
        updateLevelText(progress);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            final int progress = seekBar.getProgress();
            int level;
            // The thresholds are the same as in updateLevelText. For example, progress 66 falls in
            // 51 to 75 and saves level 3, and 33 saves level 1.
            if (progress <= 16) {
                level = 0;
            } else if (progress > 16 && progress <= 50) {
                level = 1;
            } else if (progress > 50 && progress <= 75) {
                level = 3;
            } else {
                level = 7;
            }
            // The listener receives the Integer level, but the value is saved as its decimal
            // string, the form onBindDialogView reads back.
            if (callChangeListener(level)) {
                persistString(String.valueOf(level));
                notifyChanged();
            }
        }
    }

    private void updateLevelText(int progress) {
        if (progress <= 16) {
            seekBar.setProgress(0);
            levelText.setText(AppResources.Text.level_none);
            return;
        }
        if (progress > 16 && progress <= 50) {
            // With the max at 100, getMax() / 3 is 33, and twice that is 66, the same stops used
            // when binding.
            seekBar.setProgress(seekBar.getMax() / 3);
            levelText.setText(AppResources.Text.level_minimum);
            return;
        }
        if (progress > 50 && progress <= 75) {
            seekBar.setProgress((seekBar.getMax() / 3) * 2);
            levelText.setText(AppResources.Text.level_standard);
            return;
        }
        seekBar.setProgress(seekBar.getMax());
        levelText.setText(AppResources.Text.level_maximum);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Stores the raw value before snapping. The snap's own setProgress comes back here with
        // the snapped value.
        this.progress = progress;
        updateLevelText(this.progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
