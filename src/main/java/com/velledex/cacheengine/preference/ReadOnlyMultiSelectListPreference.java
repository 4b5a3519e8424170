/*
 * Shows a multi-select list in a styled AppCompat AlertDialog instead of the stock preference
 * dialog. Initial check marks are either all true when allChecked is set, or come from matching
 * each entry value against the stored set. With allChecked, taps cannot untick rows and OK stores
 * nothing. Otherwise OK turns the checked positions into entry values, stores them, then tells the
 * change listener. Lists with more than four entries get a fixed 200dp height and a permanent
 * scrollbar.
 */
package com.velledex.cacheengine.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.MultiSelectListPreference;
import androidx.preference.Preference;

import com.velledex.resources.R;

import java.util.HashSet;
import java.util.Set;

/**
 * Multi-select list preference shown in a custom dialog. When {@link #allChecked} is set, every entry is shown
 * checked and the selection is not stored.
 */
public class ReadOnlyMultiSelectListPreference extends androidx.preference.MultiSelectListPreference {

    /**
     * The click listeners read this field live, so changing it while a dialog is open affects that
     * dialog's taps and its OK button.
     */
    public boolean allChecked = false;
    /**
     * Both getTitle and getDialogTitle return this field, so a title given any other way is not
     * shown. If it is never set, both return null.
     */
    public String title;

    public ReadOnlyMultiSelectListPreference(Context context) {
        super(context);
    }

    public ReadOnlyMultiSelectListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReadOnlyMultiSelectListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ReadOnlyMultiSelectListPreference(Context context, AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final CharSequence getDialogTitle() {
        return title;
    }

    @Override
    public final CharSequence getTitle() {
        return title;
    }

    @Override
    public final void onClick() {
        final Context context = getContext();

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context, R.style.AlertDialogCustom);
        dialogBuilder.setTitle(title);

        final CharSequence[] entries = getEntries();
        final CharSequence[] entryValues = getEntryValues();
        // The flags are sized by entryValues but paired with entries in setMultiChoiceItems, so
        // both arrays must have the same length.
        boolean[] selectedEntries = new boolean[entryValues.length];
        if (allChecked) {
            for (int i = 0; i < selectedEntries.length; i++) {
                selectedEntries[i] = true;
            }
        } else {
            Set<String> selectedKeysFromPrefs = getValues();
            for (int i = 0; i < selectedEntries.length; i++) {
                CharSequence cqe = entryValues[i];
                boolean selected = false;
                // A null entry value, or a null or empty stored set, leaves the row unchecked. For
                // example, stored {"a","c"} with entry values ["a","b","c"] gives
                // [true,false,true].
                if (cqe != null && selectedKeysFromPrefs != null && !selectedKeysFromPrefs.isEmpty()) {
                    for (String partialKey : selectedKeysFromPrefs) {
                        // contentEquals compares characters, so a String key matches a
                        // CharSequence entry value of another type holding the same text.
                        if (partialKey.contentEquals(cqe)) {
                            selected = true;
                            break;
                        }
                    }
                }
                selectedEntries[i] = selected;
            }
        }

        dialogBuilder.setMultiChoiceItems(entries, selectedEntries, new DialogInterface.OnMultiChoiceClickListener() {
            public void onClick(DialogInterface dialog, int which, boolean val) {
                ListView lv = ((AlertDialog) dialog).getListView();
                // When allChecked is set, val || true is always true, so an untick is put straight
                // back and the row stays checked.
                lv.setItemChecked(which, val || allChecked);
            }
        });

        dialogBuilder.setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (!allChecked) {
                    // Store the checked entry values
                    final Set<String> selectedValues = new HashSet<>();
                    AlertDialog dialogc = (AlertDialog) dialog;
                    // The sparse array can hold positions whose flag is false after an untick,
                    // which is why each valueAt is checked before use.
                    SparseBooleanArray checked = dialogc.getListView().getCheckedItemPositions();
                    for (int i = 0; i < checked.size(); i++) {
                        if (checked.valueAt(i)) {
                            // keyAt is a list position, which indexes entryValues in the same
                            // order as the rows.
                            selectedValues.add(entryValues[checked.keyAt(i)].toString());
                        }
                    }

                    // The values are stored before the listener runs, and the listener's return
                    // value is not used, so it cannot veto the change.
                    setValues(selectedValues);

                    if (getOnPreferenceChangeListener() != null) {
                        Preference.OnPreferenceChangeListener d = getOnPreferenceChangeListener();
                        ReadOnlyMultiSelectListPreference instance = ReadOnlyMultiSelectListPreference.this;
                        d.onPreferenceChange(instance, selectedValues);
                    }
                }
            }
        });

        // Resizing happens after show() so the dialog has built its list view and given it layout
        // params.
        AlertDialog dialog = dialogBuilder.show();
        if (entries.length > 4) {
            // Scrollable
            ListView lv = dialog.getListView();
            lv.setVerticalScrollBarEnabled(true);
            lv.setScrollbarFadingEnabled(false);
            ViewGroup.LayoutParams params = lv.getLayoutParams();
            // 200dp is converted to pixels for the screen density, so a density of 2.0 gives a
            // height of 400 pixels.
            float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200,
                    context.getResources().getDisplayMetrics());
            params.height = (int) pixels;
            lv.setLayoutParams(params);
        }
    }

}
