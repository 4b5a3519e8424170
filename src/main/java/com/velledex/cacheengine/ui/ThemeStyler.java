/*
 * Applies branding colours to the app bar and its toolbar icons, to buttons, to setup-step screens
 * and to alert dialog buttons. Colours arrive as hex strings. They come either from the global
 * branding config held by MoboConfigInstance or from a SetupStepConfig, whose non-empty overrides
 * win over the global values. Color.parseColor turns them into ints and throws on malformed input.
 * Most methods end in tintView, while the app-bar path uses a multiply colour filter on each icon;
 * every method is static and keeps no state besides the logger.
 */
package com.velledex.cacheengine.ui;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.velledex.common.config.BrandingConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.SetupStepConfig;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.resources.AppResources;
import org.apache.commons.lang3.StringUtils;

import org.slf4j.Logger;

public class ThemeStyler {
    protected static Logger LOG = LoggerFactory2.INSTANCE.getLogger(ThemeStyler.class.getSimpleName());

    /**
     * The config is looked up on every call, so each styling call uses whatever branding the
     * singleton holds at that moment.
     */
    private static BrandingConfig getBrandingConfig2() {
        return MoboConfigInstance.get().getGlobal().getBrandingConfig();
    }


    public static void applyBrandingToAppBar(AppBarLayout appBarLayout) {

        if (appBarLayout == null) {
            return;
        }

        final BrandingConfig brandingConfig = getBrandingConfig2();
        final int appBarBackgroundColor = Color.parseColor(brandingConfig.getBackgroundColorHex());
        final int iconTextColor = Color.parseColor(brandingConfig.getForegroundColorHex());

        appBarLayout.setBackgroundColor(appBarBackgroundColor);

        // The toolbar is expected to be the app bar's first child. A different child type there
        // fails this cast, and an empty app bar leaves it null.
        Toolbar toolbar = (Toolbar) appBarLayout.getChildAt(0);

        if(toolbar == null) {
            return;
        }

        toolbar.setTitleTextColor(iconTextColor);
        toolbar.setSubtitleTextColor(iconTextColor);

        // MULTIPLY multiplies each icon pixel by the colour, so white icon areas take exactly the
        // branding colour and transparent areas stay transparent.
        final PorterDuffColorFilter filter = new PorterDuffColorFilter( iconTextColor, PorterDuff.Mode.MULTIPLY);

        for(int i=0; i<toolbar.getChildCount(); i++) {
            final View view = toolbar.getChildAt(i);
            LOG.debug("view: " + i + " " + view.getClass().toString());

            if(view instanceof  ImageButton) {
                ((ImageButton) view).getDrawable().setColorFilter(filter);
            }

            if(view instanceof ActionMenuView) {
                for (int j = 0; j < ((ActionMenuView) view).getChildCount(); j++) {
                    final View menuChild = ((ActionMenuView) view).getChildAt(j);
                    if (menuChild instanceof ActionMenuItemView) {
                        LOG.debug("view (actionmenuitemviwe): " + String.valueOf(i));

                        Drawable[] drawables = ((ActionMenuItemView) menuChild).getCompoundDrawables();

                        for (int k = 0; k < drawables.length; k++) {
                            if (drawables[k] != null) {
                                final int fk = k;
                                // The filter is applied in a posted Runnable that re-reads the
                                // compound drawables when it runs, rather than using the array
                                // fetched here. fk is copied because the anonymous class needs an
                                // effectively final index.
                                menuChild.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((ActionMenuItemView) menuChild).getCompoundDrawables()[fk].setColorFilter(filter);
                                    }
                                });
                            }
                        }
                    }
                }
            }
         }


        Drawable overflowIcon = toolbar.getOverflowIcon();

        // When the toolbar reports an overflow icon, that icon is filtered, set back, and the
        // view-tree search below is skipped.
        if (overflowIcon != null) {
            overflowIcon.setColorFilter(filter);
            toolbar.setOverflowIcon(overflowIcon);
            return;
        }

        ImageView overflowButton = findOverflowButton((ViewGroup) appBarLayout);
        if(overflowButton != null) {
            overflowButton.setColorFilter(filter);
        }
    }


    /**
     * A depth-first search that returns the first ImageView whose class simple name is
     * OverflowMenuButton or that implements ActionMenuChildView. It recurses into every other
     * ViewGroup, stops at the first match and returns null when nothing matches.
     */
    private static ImageView findOverflowButton(ViewGroup rootLayout) {

        if(rootLayout == null) {
            return null;
        }

        ImageView out = null;
        for(int i = 0, count = rootLayout.getChildCount(); i < count; i++) {
            View child = rootLayout.getChildAt(i);
            if(child instanceof ImageView && (child.getClass().getSimpleName().equals("OverflowMenuButton") || child instanceof ActionMenuView.ActionMenuChildView)) {
                out = (ImageView) child;
            } else if (child instanceof ViewGroup) {
                out = findOverflowButton((ViewGroup) child);
            }

            if(out != null) break;
        }
        return out;
    }


    /**
     * Picks the enabled or disabled pair of branding colours. The background goes through
     * tintView, so a button without a background drawable only gets its text colour changed.
     */
    public static void styleButton(Button button, boolean isEnabled) {
        tintView(button,
                Color.parseColor(isEnabled ? getBrandingConfig2().getButtonEnabledBackgroundColorHex() : getBrandingConfig2().getButtonDisabledBackgroundColorHex()));

        button.setTextColor(
                Color.parseColor(isEnabled ? getBrandingConfig2().getButtonEnabledTextColorHex() : getBrandingConfig2().getButtonDisabledTextColorHex()));
    }

    /**
     * Each colour uses the step override when it is non-empty, and the global branding otherwise.
     * Without an override, the content background and the button text both fall back to the global
     * foreground colour, and the button background falls back to the global background colour.
     */
    public static void styleStep(GlobalConfig globalConfig, SetupStepConfig stepConfig, View viewContainerMainContent, Button buttonStepAction, TextView... textViews) {

        if (!StringUtils.isEmpty(stepConfig.getBackgroundColorHexOverride())) {
            viewContainerMainContent.setBackgroundColor(Color.parseColor(stepConfig.getBackgroundColorHexOverride()));

        } else {
            viewContainerMainContent.setBackgroundColor(Color.parseColor(globalConfig.getBrandingConfig().getForegroundColorHex()));
        }

        if (!StringUtils.isEmpty(stepConfig.getButtonBackgroundColorHexOverride())) {
            tintView(buttonStepAction, Color.parseColor(stepConfig.getButtonBackgroundColorHexOverride()));
        } else {
            tintView(buttonStepAction, Color.parseColor(globalConfig.getBrandingConfig().getBackgroundColorHex()));
        }


        if (!StringUtils.isEmpty(stepConfig.getButtonTextColorHexOverride())) {
            buttonStepAction.setTextColor(Color.parseColor(stepConfig.getButtonTextColorHexOverride()));
        } else {
            buttonStepAction.setTextColor(Color.parseColor(globalConfig.getBrandingConfig().getForegroundColorHex()));
        }

        // Without a step foreground override, body text is black rather than any branding colour.
        int foregroundColor = Color.BLACK;
        if (!StringUtils.isEmpty(stepConfig.getForegroundColorHexOverride())) {
            foregroundColor = Color.parseColor(stepConfig.getForegroundColorHexOverride());
        }

        // Exactly the first three text views are styled, so callers must pass at least three. The
        // view whose id is setup_subtitle uses the subtitle override when that override is set.
        for(int i=0; i<3; i++) {
            final TextView tv = textViews[i];

            if(tv.getId() == AppResources.Id.setup_subtitle && !StringUtils.isEmpty(stepConfig.getSubTitleTextColorHexOverride())) {
                tv.setTextColor(Color.parseColor(stepConfig.getSubTitleTextColorHexOverride()));
            } else {
                tv.setTextColor(foregroundColor);
            }
        }
    }

    public static void applyForegroundColor(GlobalConfig globalConfig, SetupStepConfig stepConfig, View... views) {
        int foregroundColor;
        if (!StringUtils.isEmpty(stepConfig.getForegroundColorHexOverride())) {
            foregroundColor = Color.parseColor(stepConfig.getForegroundColorHexOverride());
        } else {
            foregroundColor = Color.parseColor(globalConfig.getBrandingConfig().getForegroundColorHex());
        }

        // The loop runs once, so only views[0] is tinted and at least one view must be passed.
        for (int i = 0; i <= 0; i++) {
            final View v = views[i];
            tintView(v, foregroundColor);
        }
    }

    public static void applyBackgroundColor(GlobalConfig globalConfig, SetupStepConfig stepConfig, View... views) {
        int backgroundColor;
        if (!StringUtils.isEmpty(stepConfig.getBackgroundColorHexOverride())) {
            backgroundColor = Color.parseColor(stepConfig.getBackgroundColorHexOverride());

        } else {
            backgroundColor = Color.parseColor(globalConfig.getBrandingConfig().getBackgroundColorHex());
        }

        // As in applyForegroundColor, only the first view is tinted.
        for (int i = 0; i <= 0; i++) {
            final View v = views[i];
            tintView(v, backgroundColor);
        }
    }

    /**
     * An ImageView is tinted through its content drawable, and any other view through its
     * background. A null view or a missing drawable leaves the view unchanged.
     */
    private static void tintView(View view, int color) {

        if(view == null) {
            return;
        }

        Drawable drawable = null;
        if(view instanceof ImageView) {
            drawable = ((ImageView) view).getDrawable();
        } else {
            drawable = view.getBackground();
        }

        if(drawable == null) {
            return;
        }

        // mutate() gives this view its own drawable state, so the tint does not spread to other
        // views that share the same drawable resource.
        drawable = drawable.mutate();
        DrawableCompat.setTint(drawable, color);
    }

    /**
     * getButton returns null until the dialog has been created, usually by show(), so a call made
     * earlier leaves the buttons untinted. Each button that exists gets dark_gray text.
     */
    public static void tintDialogButtons(AlertDialog dialog) {
        if(dialog == null) {
            return;
        }

        Button btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if(btn != null) {
            btn.setTextColor(ContextCompat.getColor(
                    dialog.getContext(),AppResources.ColorRes.dark_gray));
        }

        btn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if(btn != null) {
            btn.setTextColor(ContextCompat.getColor(
                    dialog.getContext(),AppResources.ColorRes.dark_gray));
        }
    }
}
