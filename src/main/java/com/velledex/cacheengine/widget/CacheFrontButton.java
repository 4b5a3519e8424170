package com.velledex.cacheengine.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velledex.common.config.BrandingConfig;
import com.velledex.common.config.MoboConfigInstance;

/**
 * One feature row of the home screen: icon, title, description and a "next" arrow. The title is
 * coloured with the branding's active or inactive setting colour as the feature is on or off.
 */
public class CacheFrontButton extends LinearLayout {

    private final ImageView icon;
    private final TextView title;
    private final TextView description;
    private final TextView nextItem;

    public CacheFrontButton(Context context) {
        this(context, null);
    }

    public CacheFrontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setClickable(true);
        // The same 12dp is used on every side of the row and as the side padding of the text
        // column.
        int padding = dp(12);
        setPadding(padding, padding, padding, padding);

        icon = new ImageView(context);
        addView(icon, new LayoutParams(dp(48), dp(48)));

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        texts.setPadding(padding, 0, padding, 0);
        title = new TextView(context);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        description = new TextView(context);
        texts.addView(title);
        texts.addView(description);
        // A width of 0 with weight 1 gives the text column all the width the icon and arrow leave,
        // so long text wraps instead of pushing the arrow out.
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        nextItem = new TextView(context);
        nextItem.setText("\u203A");
        nextItem.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        addView(nextItem, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    private int dp(int value) {
        // The float result is truncated, e.g. 12dp at density 1.5 gives 18px, and 12dp at 1.33
        // gives 15.96, which becomes 15.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public final void set(int iconResource, String titleText, String descriptionText) {
        setIcon(iconResource);
        title.setText(titleText);
        setDescription(descriptionText);
    }

    public final void setIcon(int iconResource) {
        icon.setImageResource(iconResource);
    }

    public final void setDescription(String text) {
        description.setText(text);
        // A null or empty description is GONE, so it takes no height under the title.
        description.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    public final void setTitleColor(boolean isOn) {
        BrandingConfig branding = MoboConfigInstance.get().getGlobal().getBrandingConfig();
        // The branding config is read on every call. Color.parseColor throws
        // IllegalArgumentException unless the hex is in a form like "#RRGGBB" or "#AARRGGBB".
        title.setTextColor(Color.parseColor(isOn ? branding.getSettingActiveColorHex() : branding.getSettingInactiveColorHex()));
    }

    public final void setBackgroundColor(String colorHex) {
        // This String overload sits beside View's int version and throws the same way on a bad
        // hex.
        setBackgroundColor(Color.parseColor(colorHex));
    }

    public final void setFeatureEnabled(boolean isOn) {
        // This only sets the activated state; the title colour changes only through setTitleColor.
        setActivated(isOn);
    }

    public final void setNextItemVisible(boolean visible) {
        nextItem.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
