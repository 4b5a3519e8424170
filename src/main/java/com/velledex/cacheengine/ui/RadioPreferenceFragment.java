/*
 * Shows labelled radio buttons for one preference and writes the matching value to a preference
 * store when the user picks one. The options list supplies the labels, and the values array
 * supplies the stored value at the same index. ValueLookup chooses the initially checked button
 * from the store's current contents. Each button's view id is its option index, which lets the
 * change listener index straight into values. Text colour and button tint follow the setup step's
 * foreground override when one is set.
 */
package com.velledex.cacheengine.ui;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.fragment.app.Fragment;

import com.velledex.common.config.SetupStepConfig;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.core.ValueLookup;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.resources.AppResources;
import org.apache.commons.lang3.StringUtils;

import java.util.List;

import org.slf4j.Logger;

public class RadioPreferenceFragment extends Fragment {
    private static final Logger LOG = LoggerFactory2.INSTANCE
            .getLogger(RadioPreferenceFragment.class.getSimpleName());

    /**
     * Store, key, options, values and step are all null after the no-argument constructor.
     */
    private final Preferences preferenceStore;
    private final PreferenceKey preferenceKey;
    private final List<String> options;
    private final Object[] values;
    private final SetupStepConfig setupStep;
    private final int textSizeRes;


    // Used when the system re-creates the fragment; it has no options then and shows nothing until
    // the wizard replaces it on resume.
    public RadioPreferenceFragment() {
        this(null, null, null, null, null, 0);
    }

    public RadioPreferenceFragment(
            Preferences preferenceStore,
            PreferenceKey preferenceKey,
            List<String> options,
            Object[] values,
            SetupStepConfig setupStep,
            int textSizeRes) {

        this.preferenceStore = preferenceStore;
        this.preferenceKey = preferenceKey;
        this.options = options;
        this.values = values;
        this.setupStep = setupStep;
        this.textSizeRes = textSizeRes;
    }


    // Builds one radio button per option and stores the chosen value.
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning null leaves the fragment with no view at all, which is the state right after
        // system re-creation.
        if (this.options == null) {
            return null;
        }
        View view = inflater.inflate(AppResources.Layout.radio_preferences, container, false);

        RadioGroup rg = view.findViewById(AppResources.Id.radiogroup);
        for(int data = 0; data < this.options.size(); data++) {
            AppCompatRadioButton rb = new AppCompatRadioButton(this.getContext());
            // The "<br>" prefix puts a line break before each label, and the label is parsed as
            // HTML, so markup inside an option is rendered.
            rb.setText(Html.fromHtml("<br>" + this.options.get(data)));

            // The dimension resource is already converted to pixels, so COMPLEX_UNIT_PX keeps it
            // from being scaled a second time.
            rb.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(this.textSizeRes));
            if (!StringUtils.isEmpty(this.setupStep.getForegroundColorHexOverride())) {
                int tint = Color.parseColor(this.setupStep.getForegroundColorHexOverride());
                rb.setTextColor(tint);
                // The same tint is used for the checked and unchecked states, so the button circle
                // always matches the text colour. Color.parseColor throws if the override cannot
                // be parsed.
                rb.setSupportButtonTintList(new ColorStateList(
                        new int[][]{{-android.R.attr.state_checked},
                                {android.R.attr.state_checked}}, new int[]{tint, tint}));
            }


            // The id equals the option index, so option 2 gets id 2 and later maps to values[2].
            // This means values must be at least as long as options.
            rb.setId(data);
            rg.addView(rb);
        }

        int selectedIndex = ValueLookup.indexOf(this.preferenceStore, this.preferenceKey, this.values);
        // The initial check happens before the listener is attached, so restoring the current
        // selection does not write it back to the store.
        rg.check(selectedIndex);
        LOG.warn("RadioPref: index: {}", selectedIndex);

        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(RadioGroup group, int checkedId) {
                Preferences store = RadioPreferenceFragment.this.preferenceStore;
                PreferenceKey key = RadioPreferenceFragment.this.preferenceKey;
                Object value = RadioPreferenceFragment.this.values[checkedId];
                // Long is tested before Integer, and each goes through Number to its typed setter.
                // A value of any other type is not stored.
                if (value instanceof String) {
                    store.setString(key, (String)value);
                } else if (value instanceof Long) {
                    store.setLong(key, ((Number)value).longValue());
                } else if (value instanceof Integer) {
                    store.setInt(key, ((Number)value).intValue());
                } else if (value instanceof Boolean) {
                    store.setBoolean(key, ((Boolean)value).booleanValue());
                }

            }
        });

        return view;
    }
}
