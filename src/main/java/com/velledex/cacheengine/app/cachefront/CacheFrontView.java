/*
 * Drives the home screen of the cache front. The constructor looks up the activity's views once;
 * after that the class rebuilds the feature list, the premium divider, the trial description and
 * the premium subscribe section on demand, and forwards navigation requests to the activity.
 * showFeatures can be called from any thread: it posts a FeatureRenderTask to a main-looper
 * handler, which calls renderFeaturesInverted and then renderFeatures, and the footer setters
 * likewise hop to the UI thread. License state is shared through licenseExpirationMillis, which
 * onLicensesLoaded sets and updateResubscribeLabel reads when configurePremiumButton runs in the
 * cancelled state.
 */
package com.velledex.cacheengine.app.cachefront;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.velledex.ProductLicense;
import org.apache.commons.lang3.StringUtils;
import com.velledex.cacheengine.UIHelper;
import com.velledex.cacheengine.app.connectionmonitor.ConnectionMonitorActivity;
import com.velledex.cacheengine.app.misc.DebugActivity;
import com.velledex.cacheengine.app.misc.DialogCallback;
import com.velledex.cacheengine.app.misc.HelpActivity;
import com.velledex.cacheengine.app.misc.PurchaseDialogs;
import com.velledex.cacheengine.app.misc.SubscriptionsActivity;
import com.velledex.cacheengine.app.wifisecurity.SecureWifiSettings;
import com.velledex.cacheengine.widget.CacheFrontButton;
import com.velledex.common.config.BillingConfig;
import com.velledex.common.config.BrandingConfig;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.trial.TrialPhaseConfig;
import com.velledex.common.util.LicenseFeatures;
import com.velledex.core.Feature;
import com.velledex.core.Preferences;
import com.velledex.core.PreferenceKey;
import com.velledex.core.TrialManager;
import com.velledex.q.error.WrappedException;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.resources.AppResources;
import com.velledex.util.NotificationOverlayManager;

import java.util.List;

import org.slf4j.Logger;

/*
 * Behavior of this class is:
 * <ol>
 * <li> Is responsible for updating UI.
 * <li> Specifies what features are available on UI.
 * </ol>
 */
public class CacheFrontView {

    protected static final Logger LOG = LoggerFactory2.INSTANCE.getLogger(CacheFrontView.class.getSimpleName());

    /**
     * Kept in a field so the dialog's own callbacks can dismiss it.
     */
    private Dialog premiumDialog;
    /**
     * Latest license expiration in epoch milliseconds. It starts at 0 and is set to -1 by
     * onLicensesLoaded when the list holds no non-null license; any value at or below 0 makes
     * updateResubscribeLabel do nothing.
     */
    private long licenseExpirationMillis;
    public boolean launchingWizard = false;

    protected final SimpleCacheFrontActivity activity;
    /**
     * Null until assigned from outside this class; setMenuItemsVisible and
     * setSubscriptionMenuVisible check it, but the private menu setters do not.
     */
    Menu menu;
    public boolean promptingPermissions;
    /**
     * Bound to the main looper, so a render posted by showFeatures runs on the UI thread whatever
     * thread made the call.
     */
    final Handler handler;
    final GlobalConfig globalConfig;
    final FeatureUIConfig featureUIConfig;

    final View rootView;
    final View cacheFrontUI;
    final ViewGroup mainLayout;

    final CacheFrontButton secureWifiButton;
    final CacheFrontButton dataSaverButton;
    final CacheFrontButton safeWebButton;
    final CacheFrontButton wifiBoostButton;

    final View toggleEnabledLayout;
    final SwitchCompat toggleEnabledSwitch;
    final TextView toggleEnabledLabel;
    final TextView descriptionText;
    final View descriptionLayout;
    final View footerLayout;
    final TextView footerLabel;
    final View premiumLayout;
    final View premiumTitleLayout;
    final TextView premiumTitle;
    final View premiumTitleDivider;
    final ImageView premiumTextIcon;
    final Button premiumButton;
    final TextView premiumLabelText;
    /**
     * Preferences used as the license store: the license-feature checks, template expansion and
     * the cancelled-license lookup all read from it.
     */
    final Preferences licenseManager;
    final TrialManager trialManager;

    /**
     * Builds a handler on the main looper and takes the global config from the current config
     * instance, then delegates to the private constructor.
     */
    public CacheFrontView(SimpleCacheFrontActivity activity, Preferences licenseManager, TrialManager trialManager) {
        this(activity, new Handler(Looper.getMainLooper()), MoboConfigInstance.get().getGlobal(),
                licenseManager, trialManager);
    }

    /**
     * Every view is found by id on the activity, so the activity's layout must already be set when
     * this runs. Afterwards each feature button gets its "on" icon and configured title, the
     * toolbar becomes the action bar, and the root is painted with the branding background color,
     * which Color.parseColor rejects with IllegalArgumentException if the hex is invalid.
     */
    private CacheFrontView(final SimpleCacheFrontActivity activity,
                           final Handler handler,
                           final GlobalConfig globalConfig,
                           final Preferences licenseManager,
                           final TrialManager trialManager) {
        this.activity = activity;
        this.handler = handler;
        this.globalConfig = globalConfig;
        this.featureUIConfig = globalConfig.getFeatureUI();

        rootView = activity.findViewById(AppResources.Id.root);
        cacheFrontUI = activity.findViewById(AppResources.Id.main_cacheFront_UI);
        mainLayout = activity.findViewById(AppResources.Id.main_layout);

        secureWifiButton = activity.findViewById(AppResources.Id.secure_wifi_button);
        dataSaverButton = activity.findViewById(AppResources.Id.data_saver_button);

        safeWebButton = activity.findViewById(AppResources.Id.safe_web_button);
        wifiBoostButton = activity.findViewById(AppResources.Id.wifi_boost_button);
        toggleEnabledLayout = activity.findViewById(AppResources.Id.toggleEnabledLayout);
        toggleEnabledSwitch = activity.findViewById(AppResources.Id.toggleEnabledSwitch);
        toggleEnabledLabel = activity.findViewById(AppResources.Id.toggleEnabledLbl);
        descriptionText = activity.findViewById(AppResources.Id.descriptionText);
        descriptionLayout = activity.findViewById(AppResources.Id.descriptionLayout);
        footerLayout = activity.findViewById(AppResources.Id.footerLayout);
        footerLabel = activity.findViewById(AppResources.Id.footerLbl);
        premiumLayout = activity.findViewById(AppResources.Id.premiumLayout);
        premiumTitleLayout = activity.findViewById(AppResources.Id.premiumTitleLayout);
        premiumTitle = activity.findViewById(AppResources.Id.premiumTitle);
        premiumTitleDivider = activity.findViewById(AppResources.Id.premiumTitleDivider);
        premiumTextIcon = activity.findViewById(AppResources.Id.premiumTextIcon);
        premiumButton = activity.findViewById(AppResources.Id.premiumButton);
        premiumLabelText = activity.findViewById(AppResources.Id.premiumLabelText);

        // configure features
        secureWifiButton.set(AppResources.Drawable.secure_wifi_on,
                this.featureUIConfig.getSecureWifiFeatureUI().getFeatureTitle(), "");
        dataSaverButton.set(AppResources.Drawable.data_saver_on,
                this.featureUIConfig.getDataDoublerFeatureUI().getFeatureTitle(), "");
        safeWebButton.set(AppResources.Drawable.safe_web_on,
                this.featureUIConfig.getSafeWebFeatureUI().getFeatureTitle(), "");
        wifiBoostButton.set(AppResources.Drawable.dbltap_on,
                this.featureUIConfig.getWifiBoostFeatureUI().getFeatureTitle(), "");
        this.licenseManager = licenseManager;
        this.trialManager = trialManager;

        // setSupportActionBar must come first, or getSupportActionBar on the next line can return
        // null.
        activity.setSupportActionBar((Toolbar) activity.findViewById(AppResources.Id.toolbar));
        activity.getSupportActionBar().show();
        rootView.setBackgroundColor(Color.parseColor(MoboConfigInstance.get().getGlobal().getBrandingConfig().getHomeBackgroundColorHex()));
    }

    /**
     * True only when a billing config exists and it does not ask to hide the divider after
     * purchase; renderFeatures uses this as one of two reasons to place the divider.
     */
    public final boolean shouldShowPremiumDivider() {
        return globalConfig.getBillingConfig() != null && !globalConfig.getBillingConfig().isHidePremiumDividerAfterPurchase();
    }

    /**
     * Rebuilds the feature list, placing the "Premium" divider before the first feature that is not free.
     */
    final void renderFeatures(String[] visibleFeatures, boolean secureWifiHidden, boolean wifiBoostHidden, boolean dataSaverHidden, boolean safeWebHidden) {
        // Starts from an empty layout on every call, so the buttons, separators, divider and
        // description section are re-added in order; the same view objects are reused, not
        // recreated.
        mainLayout.removeAllViews();
        // Paid licenses count as available only when paid features exist and the user has partial
        // access to them; this both allows the divider and, without a current trial phase, shows
        // the premium section.
        boolean paidLicensesAvailable = LicenseFeatures.hasPaidFeatures() && LicenseFeatures.hasPartialFeatureAccess(licenseManager);
        boolean cancelled = LicenseFeatures.hasCancelledPaidFeatures(licenseManager);
        // Hidden until the loop meets a non-free feature, so a list of only free features never
        // shows the divider.
        setPremiumDividerVisible(false);
        BillingConfig billingConfig = globalConfig.getBillingConfig();
        BrandingConfig brandingConfig = globalConfig.getBrandingConfig();
        // One-shot flag: it starts true if either condition allows a divider and is cleared once
        // the divider is added, so at most one divider appears.
        boolean dividerHasNotBeenRendered = paidLicensesAvailable || shouldShowPremiumDivider();
        boolean isFirst = true;
        // Example: names for SECUREWIFI, OPTIMIZE and BONDING, with BONDING hidden, only
        // SECUREWIFI free and the divider allowed, yield the secure wifi button, the divider, a
        // separator and the data saver button; the BONDING entry adds nothing.
        for (int i = 0; i < visibleFeatures.length; i++) {
            try {
                CacheFrontButton buttonView;
                String visibleFeatureName = visibleFeatures[i];
                Feature feature = Feature.fromString(visibleFeatureName);
                // Labeled block: a hidden or unmapped feature breaks out straight to the throw
                // below, while a shown one ends with continue and never reaches it.
                visibilityCheck:
                {
                    switch (feature) {
                        case SECUREWIFI: {
                            if (secureWifiHidden) {
                                break visibilityCheck;
                            }
                            buttonView = secureWifiButton;
                            break;
                        }
                        case OPTIMIZE: {
                            if (dataSaverHidden) {
                                break visibilityCheck;
                            }
                            buttonView = dataSaverButton;
                            break;
                        }
                        case SAFEWEB: {
                            if (safeWebHidden) {
                                break visibilityCheck;
                            }
                            buttonView = safeWebButton;
                            break;
                        }
                        case BONDING: {
                            if (wifiBoostHidden) {
                                break visibilityCheck;
                            }
                            buttonView = wifiBoostButton;
                            break;
                        }
                        // A feature with no button here is treated like a hidden one.
                        default:
                            break visibilityCheck;
                    }

                    // Add the Premium Divider before the first non-free feature.
                    if (dividerHasNotBeenRendered) {
                        Feature feature1 = Feature.fromString(visibleFeatures[i]);
                        if (!LicenseFeatures.getFreeFeatures().contains(feature1)) {
                            setPremiumDividerVisible(true);
                            // determine what the title should be
                            String premiumFeaturesDividerTitle = localizeText(billingConfig.getPremiumFeaturesDividerTitle());
                            premiumTitle.setText(premiumFeaturesDividerTitle);
                            // The divider line takes the branding's disabled-button color, and its
                            // title is the billing config's text after placeholder and template
                            // expansion.
                            int color = Color.parseColor(brandingConfig.getButtonDisabledBackgroundColorHex());
                            premiumTitleDivider.setBackgroundColor(color);
                            mainLayout.addView(premiumTitleLayout);
                            dividerHasNotBeenRendered = false;
                        }
                    }
                    // Separators go only between buttons, so when the divider comes before the
                    // first button, no separator follows it.
                    if (!isFirst) {
                        mainLayout.addView(activity.getDivider());
                    }
                    mainLayout.addView(buttonView);
                    isFirst = false;
                    continue;
                }
                // Reached only when the labeled block is left early; the catch below swallows it,
                // so a skipped feature ends its iteration without adding views or changing
                // isFirst.
                throw new WrappedException("No view for feature " + visibleFeatureName);
            } catch (WrappedException e) {
                // features without a visible button are skipped
            }
        }
        // Show the current trial phase description, or else the premium section.
        TrialPhaseConfig trialPhaseConfig = trialManager.findCurrentPhase();

        // Both sections are hidden first, so each call shows at most one of them: the trial
        // description when trials are enabled and a phase is current, otherwise the premium
        // section when paid licenses are available.
        setDescriptionVisible(false);
        setPremiumVisible(false);

        if (TrialManager.getTrialConfig().isEnabled() && trialPhaseConfig != null) {
            // An empty phase description keeps the layout hidden, but the text is still set after
            // template expansion and rendered as HTML.
            setDescriptionVisible(!trialPhaseConfig.getDescriptionText().isEmpty());
            String description = trialPhaseConfig.getDescriptionText();
            descriptionText.setText(Html.fromHtml(localizeText(description)));
        } else if (paidLicensesAvailable) {
            setPremiumVisible(true);
        }
        // The description layout is always added back at the end, visible or not, which keeps it
        // below every feature button.
        mainLayout.addView(descriptionLayout); // do this last here
    }

    /**
     * Called only from setPremiumVisible(true). A cancelled subscription switches the section to
     * the resubscribe text, a label built from the days between now and the license expiration,
     * and no icon.
     */
    private void configurePremiumButton() {
        BillingConfig billingConfig = globalConfig.getBillingConfig();
        BrandingConfig brandingConfig = globalConfig.getBrandingConfig();
        boolean cancelled = LicenseFeatures.hasCancelledPaidFeatures(licenseManager);

        int homeTextColor = Color.parseColor(billingConfig.getHomePageButtonLabelColorHex());
        premiumLabelText.setTextColor(homeTextColor);

        if (cancelled) {
            setSubscribeButtonText(localizeText(billingConfig.getResubscribeButtonText()));
        } else {
            setSubscribeButtonText(localizeText(billingConfig.getSubscribeButtonText()));
        }

        // In the cancelled state the label depends on licenseExpirationMillis; before
        // onLicensesLoaded has run it is 0, so updateResubscribeLabel leaves the previous label in
        // place.
        if (cancelled) {
            updateResubscribeLabel();
        } else {
            setHomePageLabel(localizeText(billingConfig.getHomePageButtonLabelText()));
        }

        // A non-empty override color in the billing config wins over the branding's enabled-button
        // background color.
        if (!StringUtils.isEmpty((CharSequence) billingConfig.getSubscribeButtonColorHexOverride())) {
            setSubscribeButtonColor(Color.parseColor(billingConfig.getSubscribeButtonColorHexOverride()));
        } else {
            setSubscribeButtonColor(Color.parseColor(brandingConfig.getButtonEnabledBackgroundColorHex()));
        }

        if (!StringUtils.isEmpty((CharSequence) billingConfig.getSubscribeButtonColorHexOverride())) {
            setSubscribeButtonTextColor(Color.parseColor(billingConfig.getSubscribeButtonTextColorHexOverride()));
        } else {
            setSubscribeButtonTextColor(Color.parseColor(brandingConfig.getButtonEnabledTextColorHex()));
        }

        // don't show text icon in resubscribe state
        if (billingConfig.isHideHomePageTextIcon() || cancelled) {
            setPremiumIconVisible(false);
        } else {
            // The icon is looked up by resource name in the app package. An empty name leaves the
            // icon's visibility as it was, and an unknown name makes getIdentifier return 0, which
            // hides the icon.
            String iconName = billingConfig.getHomePageIconResourceName();
            if (!iconName.isEmpty()) {
                int id = activity.getApplicationContext().getResources()
                        .getIdentifier(iconName, "drawable", activity.getApplicationContext().getPackageName());
                if (id == 0) {
                    setPremiumIconVisible(false);
                } else {
                    setPremiumIconVisible(true);
                    premiumTextIcon.setImageResource(id);
                }
            }
        }
    }

    /**
     * Fills the home-page label with the whole number of days between now and the license
     * expiration; the absolute difference gives a non-negative count whether the date is past or
     * future.
     */
    private void updateResubscribeLabel() {
        if (licenseExpirationMillis <= 0) { // sanity check
            return;
        }
        BillingConfig billingConfig = globalConfig.getBillingConfig();

        long currentTime = System.currentTimeMillis();
        long diffInMillis = Math.abs(licenseExpirationMillis - currentTime);
        // Divides by 86,400,000 ms per day and truncates: an expiration 3.5 days ago, 302,400,000
        // ms, gives 3.
        long daysLapsed = (int) (diffInMillis / (1000 * 60 * 60 * 24));

        // The configured text receives the day count as its first format argument, before
        // placeholders and template variables are expanded.
        setHomePageLabel(localizeText(String.format(billingConfig.getHomePageResubscribeButtonLabelText(), daysLapsed)));
    }

    /**
     * Two passes: UIHelper expands placeholders first, then NotificationOverlayManager replaces
     * template variables using the app context and the license preferences.
     */
    private String localizeText(final String in) {
        return NotificationOverlayManager.replaceTemplateVars(UIHelper.expandPlaceholders(in),
                activity.getApplicationContext(), licenseManager);
    }

    /**
     * Turns "visible" flags into "hidden" ones and also reorders them, because renderFeatures
     * takes them as secure wifi, wifi boost, data saver, safe web; passing them in the wrong order
     * would hide the wrong buttons.
     */
    final void renderFeaturesInverted(String[] features, boolean secureWifiVisible, boolean dataSaverVisible, boolean safeWebVisible, boolean wifiBoostVisible) {
        renderFeatures(features, !secureWifiVisible, !wifiBoostVisible, !dataSaverVisible, !safeWebVisible);
    }

    /**
     * Posts the render to the main thread, with "visible" flags in the order secure wifi, data
     * saver, safe web, wifi boost.
     */
    final void showFeatures(String[] features, boolean secureWifiVisible, boolean dataSaverVisible, boolean safeWebVisible, boolean wifiBoostVisible) {
        // Rendering is deferred until the main thread runs the task, and the task holds the same
        // array reference, so changes to the array before then are seen by the render.
        handler.post(new FeatureRenderTask(this, features, secureWifiVisible, dataSaverVisible, safeWebVisible, wifiBoostVisible));
    }

    /**
     * Arguments run in the order secure wifi, data saver, safe web, wifi boost. Each setter swaps
     * the button's on/off icon, title color and enabled state, and reapplies the feature
     * background color from the current branding config.
     */
    public final void setFeatureStates(boolean isOn, boolean isOn2, boolean isOn3, boolean isOn4) {
        setSecureWifiFeatureEnabled(isOn);
        setDataSaverFeatureEnabled(isOn2);
        setSafeWebFeatureEnabled(isOn3);
        setWifiBoostFeatureEnabled(isOn4);
    }

    final void setPremiumDividerVisible(boolean visible) {
        premiumTitleLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Does nothing until the menu exists, because the three private setters it calls dereference
     * menu without checking.
     */
    final void setMenuItemsVisible(boolean debug, boolean log, boolean settings) {
        if (menu != null) {
            setDebugMenuVisible(debug);
            setConnectionMonitorMenuVisible(log);
            setSettingsMenuVisible(settings);
        }
    }

    public final String getString(int resource) {
        return activity.getString(resource);
    }

    final Context getContext() {
        return activity.getApplicationContext();
    }

    final void setSecureWifiDescription(String message) {
        secureWifiButton.setDescription(message);
    }

    final void setSafeWebDescription(String message) {
        safeWebButton.setDescription(message);
    }

    final void setDataSaverDescription(String message) {
        dataSaverButton.setDescription(message);
    }

    final void setWifiBoostDescription(String message) {
        wifiBoostButton.setDescription(message);
    }

    final void openSettings() {
        activity.startSettingsActivity();
    }

    final void openHelp() {
        activity.startActivity(new Intent(activity, HelpActivity.class));
    }

    final void openDebug() {
        activity.startActivity(new Intent(activity, DebugActivity.class));
    }

    final void openConnectionMonitor() {
        activity.startActivity(new Intent(activity, ConnectionMonitorActivity.class));
    }

    final void startSecureWifi(boolean canRun) {
        activity.startSecureWifiActivity(canRun);
    }

    final void openSecureWifiSettings() {
        activity.startActivity(new Intent(activity, SecureWifiSettings.class));
    }

    final void startSafeWeb(boolean canRun) {
        activity.startSafeWebActivity(canRun);
    }

    final void startWifiBoost(boolean canRun) {
        activity.startWifiBoostActivity(canRun);
    }

    final void startDataSaver(boolean canRun) {
        activity.startDataSaverActivity(canRun);
    }

    private void setSecureWifiFeatureEnabled(boolean isOn) {
        secureWifiButton.setBackgroundColor(MoboConfigInstance.get().getGlobal().getBrandingConfig().getFeatureBackgroundColorHex());
        secureWifiButton.setIcon(isOn ? AppResources.Drawable.secure_wifi_on : AppResources.Drawable.secure_wifi_off);
        secureWifiButton.setTitleColor(isOn);
        secureWifiButton.setFeatureEnabled(isOn);
    }

    private void setDataSaverFeatureEnabled(boolean isOn) {
        dataSaverButton.setBackgroundColor(MoboConfigInstance.get().getGlobal().getBrandingConfig().getFeatureBackgroundColorHex());
        dataSaverButton.setIcon(isOn ? AppResources.Drawable.data_saver_on : AppResources.Drawable.data_saver_off);
        dataSaverButton.setTitleColor(isOn);
        dataSaverButton.setFeatureEnabled(isOn);
    }

    private void setSafeWebFeatureEnabled(boolean isOn) {
        safeWebButton.setBackgroundColor(MoboConfigInstance.get().getGlobal().getBrandingConfig().getFeatureBackgroundColorHex());
        safeWebButton.setIcon(isOn ? AppResources.Drawable.safe_web_on : AppResources.Drawable.safe_web_off);
        safeWebButton.setTitleColor(isOn);
        safeWebButton.setFeatureEnabled(isOn);
    }

    private void setWifiBoostFeatureEnabled(boolean isOn) {
        wifiBoostButton.setBackgroundColor(MoboConfigInstance.get().getGlobal().getBrandingConfig().getFeatureBackgroundColorHex());
        wifiBoostButton.setIcon(isOn ? AppResources.Drawable.dbltap_on : AppResources.Drawable.dbltap_off);
        wifiBoostButton.setTitleColor(isOn);
        wifiBoostButton.setFeatureEnabled(isOn);
    }

    /**
     * Items missing from the inflated menu are skipped rather than failing.
     */
    private void setDebugMenuVisible(boolean visible) {
        MenuItem item = menu.findItem(AppResources.Id.action_debug);
        if (item != null) {
            item.setVisible(visible);
        }
    }

    private void setConnectionMonitorMenuVisible(boolean visible) {
        MenuItem item = menu.findItem(AppResources.Id.action_connection_monitor);
        if (item != null) {
            item.setVisible(visible);
        }
    }

    final boolean isMenuReady() {
        return menu != null;
    }

    final void setSubscriptionMenuVisible(boolean visible) {
        if (menu != null) {
            MenuItem item = menu.findItem(AppResources.Id.action_subscriptions);
            if (item != null) {
                item.setVisible(visible);
            }
        }
    }

    private void setSettingsMenuVisible(boolean visible) {
        MenuItem item = menu.findItem(AppResources.Id.action_settings);
        if (item != null) {
            item.setVisible(visible);
        }
    }

    private void setDescriptionVisible(boolean visible) {
        descriptionLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        descriptionText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Shares descriptionLayout with setDescriptionVisible, so hiding the premium section also
     * hides the trial description container; each show restyles the button from the current
     * config.
     */
    public final void setPremiumVisible(boolean visible) {
        descriptionLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        premiumLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            configurePremiumButton();
        }
    }

    private void setSubscribeButtonText(String text) {
        premiumButton.setText(text);
    }

    private void setSubscribeButtonColor(int color) {
        premiumButton.setBackgroundColor(color);
    }

    private void setSubscribeButtonTextColor(int color) {
        premiumButton.setTextColor(color);
    }

    private void setHomePageLabel(String text) {
        premiumLabelText.setText(text);
    }

    private void setPremiumIconVisible(boolean visible) {
        premiumTextIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Posts to the UI thread so any thread may call it. Null or empty text hides the footer and
     * sets an empty label, since defaultString maps null to an empty string.
     */
    public final void showFooter(final String text) {
        if (activity == null || footerLayout == null || footerLabel == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                footerLayout.setVisibility(StringUtils.isEmpty((CharSequence) text) ? View.GONE : View.VISIBLE);
                footerLabel.setText(Html.fromHtml(StringUtils.defaultString(text)));
            }
        });
    }

    /**
     * The color is parsed inside the posted task, so an invalid color string makes
     * Color.parseColor throw on the UI thread, not in the caller.
     */
    public final void setFooterBackgroundColor(final String color) {
        if (activity == null || footerLabel == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                footerLabel.setBackgroundColor(Color.parseColor(color));
            }
        });
    }

    public final void showTrialExpired() {
        activity.startEndOfTrialActivity();
    }

    public final void setToggleEnabledVisible(boolean on) {
        toggleEnabledLayout.setVisibility(on ? View.VISIBLE : View.GONE);
    }

    /**
     * The listener is removed before setChecked and restored afterwards, so setting the state from
     * code does not fire it as if the user had flipped the switch; the padding of 40 is in pixels
     * and the label is rendered as HTML.
     */
    public final void setToggleEnabled(boolean isChecked, String label, CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        toggleEnabledSwitch.setSwitchPadding(40);
        toggleEnabledSwitch.setOnCheckedChangeListener(null);
        toggleEnabledSwitch.setChecked(isChecked);
        toggleEnabledSwitch.setOnCheckedChangeListener(onCheckedChangeListener);
        toggleEnabledLabel.setText(Html.fromHtml(label));
    }

    public final void openSupportRequest() {
        activity.startSupportRequestActivity();
    }

    public final void openSubscriptions() {
        activity.startActivityForResult(SubscriptionsActivity.createIntent(activity.getApplicationContext(), "subscribe", true), 113);
    }

    public final void onLicensesLoaded(List<ProductLicense> licenses, boolean isExpired) {
        // Read before the label update; the reload check below depends on whether the premium
        // section was already showing.
        boolean paidFeaturesVisible = premiumLayout.getVisibility() == View.VISIBLE;
        licenseExpirationMillis = -1;
        // Keeps the latest expiration among non-null licenses, starting from -1. For expirations
        // of 1,000 and 5,000 the result is 5,000; an empty list leaves -1, so the resubscribe
        // label is left alone.
        for (ProductLicense license : licenses) {
            if (license != null && license.expirationDate >= licenseExpirationMillis) {
                licenseExpirationMillis = license.expirationDate;
            }
        }
        updateResubscribeLabel();
        LOG.warn("billing: LicenseLoadingComplete {} expired: {}, Cancelled licenses empty: {}, premium visibility: {}, licenseExpirationMillis: {}",
                licenses.size(), isExpired, licenseManager.getStringSet(PreferenceKey.CANCELLED_LICENSES).isEmpty(), paidFeaturesVisible, licenseExpirationMillis);
        // The UI is reloaded when any license is cancelled or the licenses are expired, but only
        // while the premium section is hidden; once it is showing, no reload happens.
        if ((!licenseManager.getStringSet(PreferenceKey.CANCELLED_LICENSES).isEmpty() || isExpired) && !paidFeaturesVisible) {
            activity.reloadUI();
        }
    }

    /**
     * Shows the premium features dialog with a subscribe button.
     */
    public final void showPremiumFeaturesDialog2() {
        // Reads the global config fresh from the config instance, not from the field set at
        // construction, and fails with IllegalStateException when no billing config is present.
        GlobalConfig globalConfig = MoboConfigInstance.get().getGlobal();
        BillingConfig billingConfig = globalConfig.getBillingConfig();
        BrandingConfig brandingConfig = globalConfig.getBrandingConfig();
        if (billingConfig == null) {
            throw new IllegalStateException(SubscriptionsActivity.class.getSimpleName() + ".showPremiumFeaturesDialog() billingConfig is NULL");
        }
        // Both colors are chosen on whether the background color override is non-empty: config
        // overrides when it is, the branding's enabled-button colors when it is not.
        String colorStr1 = !StringUtils.isEmpty((CharSequence) billingConfig.getSubscribeButtonColorHexOverride()) ? billingConfig.getSubscribeButtonColorHexOverride() : brandingConfig.getButtonEnabledBackgroundColorHex();
        String colorStr2 = !StringUtils.isEmpty((CharSequence) billingConfig.getSubscribeButtonColorHexOverride()) ? billingConfig.getSubscribeButtonTextColorHexOverride() : brandingConfig.getButtonEnabledTextColorHex();

        premiumDialog = PurchaseDialogs.createDialog(activity,
                billingConfig.getSubscribePremiumFeaturesTitle(),
                billingConfig.getSubscribePremiumFeaturesContent(),
                AppResources.Drawable.secure_wifi,
                billingConfig.getSubscribeButtonText(),
                Color.parseColor(colorStr1),
                Color.parseColor(colorStr2),
                getString(android.R.string.cancel),
                this.licenseManager,
                new DialogCallback() {
                    @Override
                    public final void onConfirm() {
                        // Confirming closes the dialog and then opens the subscriptions screen for
                        // a result.
                        premiumDialog.dismiss();
                        openSubscriptions();
                    }

                    @Override
                    public final void onCancel() {
                        premiumDialog.dismiss();
                    }
                });
    }
}
