/*
 * A list preference that replaces the standard dialog with its own styled AlertDialog. The dialog
 * preselects the current value, only marks rows when they are tapped, and applies the choice on OK
 * once the change listener agrees. When there are more than four entries, the list gets a fixed
 * height and a scrollbar that stays visible.
 */
package com.velledex.cacheengine.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.velledex.resources.AppResources;

public class CustomListPreference extends ListPreference {

    public CustomListPreference(Context context, AttributeSet attrs, int defStyleAttr,
                                int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomListPreference(Context context) {
        super(context);
    }

    @Override
    public final void onClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), AppResources.Style.AlertDialogCustom);

        builder.setTitle(getDialogTitle());
        // Defaults to the first row when the value is null or matches no entry value. If several
        // entry values match, the last one wins.
        int selected = 0;
        if (getValue() != null) {
            CharSequence[] entries = getEntryValues();
            for (int i = 0; i < entries.length; i++) {
                if (getValue().contentEquals(entries[i])) {
                    selected = i;
                }
            }
        }
        // A tap only checks the row. Nothing is saved until OK, so closing the dialog any other
        // way leaves the value unchanged.
        builder.setSingleChoiceItems(getEntries(), selected, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                ((AlertDialog) dialog).getListView().setItemChecked(which, true);
            }
        });
        builder.setPositiveButton(getContext().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // The checked position indexes into the entry values, so entries and entry values
                // must have the same length and order.
                int value = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                String newValue = getEntryValues()[value].toString();
                Preference.OnPreferenceChangeListener listener = getOnPreferenceChangeListener();
                // With no listener any value is accepted. Otherwise the listener can reject the
                // change, and the stored value stays as it was.
                if (listener == null || listener.onPreferenceChange(CustomListPreference.this, newValue)) {
                    setValueIndex(value);
                }
            }
        });

        AlertDialog dialog = builder.show();

        // This runs after show() because the list view belongs to the shown dialog. The 200 dp
        // height is converted to pixels for the display density, for example 400 px at density
        // 2.0.
        if (getEntries().length > 4) {
            ListView listView = dialog.getListView();
            listView.setVerticalScrollBarEnabled(true);
            // override fading scrollbar style:
            listView.setScrollbarFadingEnabled(false);
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200,
                    getContext().getResources().getDisplayMetrics());
            listView.setLayoutParams(params);
        }
    }
}
