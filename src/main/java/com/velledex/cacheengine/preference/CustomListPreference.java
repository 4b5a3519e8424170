package com.velledex.cacheengine.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.velledex.resources.AppResources;

/**
 * List preference that shows its choices in a dialog styled with
 * AppResources.Style.AlertDialogCustom.
 */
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
    public final void c() {
        androidx.appcompat.app.b_2.a_2 builder = new androidx.appcompat.app.b_2.a_2(j, AppResources.Style.AlertDialogCustom);

        builder.a(b());
        // Defaults to the first entry when the current value is null or matches no entry; if
        // several entries match, the last one wins.
        int selected = 0;
        if (i_4 != null) {
            CharSequence[] entries = h;
            for (int i = 0; i < entries.length; i++) {
                if (i_4.contentEquals(entries[i])) {
                    selected = i;
                }
            }
        }
        // Tapping a row only marks it checked; the value is applied when OK is pressed.
        builder.a(g_4, selected, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                ((androidx.appcompat.app.b_2) dialog).a.g.setItemChecked(which, true);
            }
        });
        builder.a(j.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // The checked position becomes the new value; -1 is possible when no row is
                // checked.
                int value = ((androidx.appcompat.app.b_2) dialog).a.g.getCheckedItemPosition();
                a(value);
                if (l != null) {
                    Preference.b_2 listener = l;
                    k.a((CharSequence) p);
                    listener.a(i_4);
                }
            }
        });

        androidx.appcompat.app.b_2 dialog = builder.b();

        // With more than four entries, the list gets a fixed 200dp height and a scrollbar that
        // stays visible so the extra rows are easy to find.
        if (g_4.length > 4) {
            ListView listView = dialog.a.g;
            listView.setVerticalScrollBarEnabled(true);
            // override fading scrollbar style:
            listView.setScrollbarFadingEnabled(false);
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200,
                    j.getResources().getDisplayMetrics());
            listView.setLayoutParams(params);
        }
    }
}
