/*
 * Runs a config-driven first-run setup wizard and then hands off to the main activity. onCreate
 * builds a SetupWizardController from the global setup-wizard config. If shouldShowWizard finds
 * nothing pending, it goes straight to setupComplete; otherwise it inflates the layout, feeds
 * Wi-Fi state changes into the controller and starts it. displayStep renders each SetupStepConfig,
 * and the main button asks the controller to perform the step, then either redraws the next step
 * or completes setup. launchMainUI either starts the main activity in a cleared task or falls back
 * to a wizard step, and it is reached from completion, onResume and a preference change.
 */
package com.velledex.cacheengine.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.appbar.AppBarLayout;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.CacheHolder;
import com.velledex.cacheengine.NetworkSettingsManager;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.cacheengine.manager.ServiceManagerDelegate;
import com.velledex.cacheengine.ui.RadioPreferenceFragment;
import com.velledex.cacheengine.ui.ThemeStyler;
import org.apache.commons.lang3.StringUtils;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.common.config.DnsProtocolConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.SetupStepConfig;
import com.velledex.common.config.SetupWizardConfig;
import com.velledex.common.config.WifiBondingConfig;
import com.velledex.common.util.LicenseFeatures;
import com.velledex.core.Callback;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.cache4.ReportCallback;
import com.velledex.resources.AppResources;
import com.velledex.util.ConnectivityUtils;
import com.velledex.util.NotificationOverlayManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Listens to the default shared preferences so that a switch of the client-disabled key to true
 * can end the wizard early.
 */
public class VpnSetupWizardActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    protected static final Logger LOGGER = LoggerFactory2.INSTANCE.getLogger(VpnSetupWizardActivity.class.getSimpleName());

    /**
     * Supplies both the toolbar logo resource and the class of the activity launched when setup
     * ends.
     */
    @Inject
    protected NetworkProbe clientContext;
    @Inject
    protected ReportCallback eventBus;
    @Inject
    protected NetworkSettingsManager featureManager;
    @Inject
    protected Preferences moboSharedPrefs;
    @Inject
    protected ServiceManagerDelegate serviceManagerState;

    protected View root;
    protected AppBarLayout appBarLayout;
    protected TextView title;
    protected TextView subtitle;
    protected Button button;
    protected TextView description;
    protected View subtitleDescVertMarginView;
    protected TextView cancelText;
    protected ImageView icon;

    protected ScrollView scrollView;
    protected ImageView downScrollArrow;
    protected ImageView downScrollArrowBackground;

    protected LinearLayout preferences;

    /**
     * Created in onCreate before the show-or-skip decision, so setupComplete can call finishSetup
     * even on the early exit path.
     */
    private SetupWizardController setupWizard;
    /**
     * Stays null when onCreate exits early, yet onDestroy still hands it to
     * CacheUtilities.safeUnregisterReceiver.
     */
    private BroadcastReceiver wifiReceiver;

    /**
     * Set once the main activity intent has been started; onResume checks it so that returning
     * here does not launch the main UI a second time.
     */
    private boolean isMainUILaunched = false;

    /**
     * Returns false when the config lists no steps. Otherwise it needs the license gate to pass
     * and at least one pending item: wizard not completed, VPN not prepared, a Wi-Fi prompt due,
     * or an opt-in still missing. For example, with the wizard completed, the VPN prepared and no
     * opt-in required, a Wi-Fi step with Wi-Fi boost visible, Wi-Fi off and the prompt not ignored
     * still returns true, unless an active license is required and the feature is off.
     */
    public static boolean shouldShowWizard(Context context, ServiceManagerDelegate serviceManagerState, Preferences prefs) {
        GlobalConfig globalConf = MoboConfigInstance.get().getGlobal();
        SetupWizardConfig setupWizardConfig = globalConf.getSetupWizardConfig();
        boolean isWizardSteps = (setupWizardConfig.getSteps().size() > 0);

        if (isWizardSteps) {
            boolean isWifiStep = setupWizardConfig.isSetupStep(SetupStepConfig.SetupWizardStepAction.PROMPT_WIFI);
            boolean isSecureWifiHidden = MoboConfigInstance.get().getGlobal().isHideSecureWifi();
            boolean isWifi = ConnectivityUtils.isWifiEnabled2(context);
            boolean isWifiIgnored = prefs.getBoolean(PreferenceKey.SETUP_WIFI_STATE_IGNORED);
            boolean isUBHidden = MoboConfigInstance.get().getGlobal().isHideWifiBoost();
            boolean showOptStep = setupWizardConfig.isOptInRequired() && !prefs.getBoolean(PreferenceKey.OPTIMIZE_OPTED_IN);
            boolean isWizardDone = setupWizardConfig.isWizardCompleted(prefs);
            boolean feature = LicenseFeatures.isFeatureEnabled(prefs, null);
            boolean isLicenseRequired = setupWizardConfig.isActiveLicenseRequired();

            // The Wi-Fi clause counts only if at least one of the two Wi-Fi features is visible.
            // The license clause wraps everything, so a required but inactive license hides the
            // wizard even when steps remain.
            return ((!isWizardDone
                        || !VpnCacheManager.isVpnPrepared(context, serviceManagerState)
                        || (isWifiStep && (!isSecureWifiHidden || !isUBHidden) && !isWifi && !isWifiIgnored)
                        || showOptStep)
                    && (!isLicenseRequired || feature));
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this activity with the application-wide cache before any other work in
        // onCreate.
        CacheHolder.INSTANCE.getCache(getApplicationContext()).store(this);

        SetupWizardConfig setupWizardConfig =  MoboConfigInstance.get().getGlobal().getSetupWizardConfig();
        setupWizard = new SetupWizardController(
                setupWizardConfig,
                getApplicationContext(),
                moboSharedPrefs,
                eventBus,
                serviceManagerState,
                featureManager);

        // On this path no layout is inflated, so every view field stays null and neither the
        // receiver nor the preference listener is registered.
        if (!shouldShowWizard(getApplicationContext(), serviceManagerState, moboSharedPrefs)) {
            LOGGER.warn("WIZ: already enabled, just launch activity");
            setupComplete();
            return;
        }
        LOGGER.warn("WIZ: should show wizard");
        // Each lookup below expects its id to exist in the setup_wizard layout; later code
        // dereferences these fields without null checks, except in the scroll helpers.
        setContentView(AppResources.Layout.setup_wizard);
        root = findViewById(AppResources.Id.root);
        appBarLayout = (AppBarLayout) findViewById(AppResources.Id.appbar_layout);
        title = (TextView) findViewById(AppResources.Id.setup_title);
        subtitle = (TextView) findViewById(AppResources.Id.setup_subtitle);
        button = (Button) findViewById(AppResources.Id.setup_button);
        description = (TextView) findViewById(AppResources.Id.setup_description);
        subtitleDescVertMarginView = findViewById(AppResources.Id.setup_subtitle_desc_vert_margin);
        cancelText = (TextView) findViewById(AppResources.Id.setup_cancel_text);
        icon = (ImageView) findViewById(AppResources.Id.setup_icon);
        scrollView = (ScrollView) findViewById(AppResources.Id.scroll_view);
        downScrollArrow = (ImageView) findViewById(AppResources.Id.scroll_down_arrow);
        downScrollArrowBackground = (ImageView) findViewById(AppResources.Id.scroll_down_arrow_background_circle);
        preferences = findViewById(AppResources.Id.setup_preferences);

        IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // Copies only the settled enabled and disabled states into the controller's wifiEnabled
        // flag; enabling, disabling and unknown states leave it unchanged.
        wifiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                if (state == WifiManager.WIFI_STATE_ENABLED) {
                    LOGGER.warn("WIZ: WIFI state enabled");
                    setupWizard.wifiEnabled = true;
                } else if (state == WifiManager.WIFI_STATE_DISABLED) {
                    setupWizard.wifiEnabled = false;
                }
            }
        };
        // WIFI_STATE_CHANGED_ACTION is a sticky broadcast, so the current state is delivered soon
        // after registration as well as on later changes.
        registerReceiver(wifiReceiver, filter);

        setupWizard.start();

        // Removed again in onDestroy; onSharedPreferenceChanged acts only on the client-disabled
        // key.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);

        Toolbar toolbar = (Toolbar) findViewById(AppResources.Id.toolbar);
        ImageView logo = (ImageView) findViewById(AppResources.Id.logo_image);

        setSupportActionBar(toolbar);
        // The toolbar shows only the logo image, never a title.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // -100 means no logo is configured
        if (clientContext.getRetryCount() == -100) {
            toolbar.setVisibility(View.GONE);
        } else {
            logo.setImageResource(clientContext.getRetryCount());
        }

        // Protected hook so a subclass can restyle the app bar; the default applies the brand
        // theme.
        customiseUI();

        // Each tap scrolls 500 pixels further down; ScrollView's smooth scroll stops at the end of
        // the content.
        downScrollArrowBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (scrollView == null) {
                    return;
                }
                int activityHeight = 500;
                scrollView.smoothScrollBy(0, activityHeight);
            }
        });

        // Hides the arrow once the child's bottom edge is within view. For example, a child bottom
        // of 1800 with a height of 1200 and scrollY of 600 gives 1800 <= 1800, so the arrow goes
        // away.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public final void onScrollChanged() {
                    View contentView = scrollView.getChildAt(0);
                    if (contentView != null) {
                        boolean atBottom = contentView.getBottom() <= (scrollView.getHeight() + scrollView.getScrollY());
                        setScrollDownArrowVisible(!atBottom);
                    }
                }
            });

    }

    protected void customiseUI() {
        ThemeStyler.applyBrandingToAppBar(appBarLayout);
    }

    @Override
    public void onResume() {
        super.onResume();
        LOGGER.info("Wizard: onResume");
        // Marks this screen as showing under its simple class name; onPause, onStop and onDestroy
        // clear the same entry.
        serviceManagerState.setShowingMainUi(getClass().getSimpleName(), true);
        // This may itself reach setupComplete and launchMainUI, which sets isMainUILaunched, so
        // the check below will not launch again.
        displayCurrentStep();
        if (!isMainUILaunched && setupWizard.isComplete()) {
            // Once the wizard is complete, the main UI opens here only if no activation email
            // recipients are configured or the email was already sent; otherwise the screen stays.
            if ((MoboConfigInstance.get().getGlobal().getActivationEmailConfig().getRecipients().length == 0)
                    || moboSharedPrefs.getBoolean(PreferenceKey.ACTIVATION_EMAIL_SENT)) {
                launchMainUI();
            }
        }
    }

    /** Update the text with any dynamic content */
    private Spanned updateDisplayText(String text) {
        // Template variables are replaced before HTML parsing, so substituted values can carry
        // markup and links.
        String updated = NotificationOverlayManager.replaceTemplateVars(text, this, moboSharedPrefs);
        return Html.fromHtml(updated);
    }

    /** Configures the UI for this step of the wizard */
    private void displayStep(final SetupStepConfig step) {
        LOGGER.warn("WIZ: showing setup UI for: {}", step.getAction());

        // The cancel link appears only when the step defines cancel text; the underline flag is
        // OR'd in so the existing paint flags are kept.
        if (step.getCancelButtonText().isEmpty()) {
            cancelText.setVisibility(View.GONE);
        } else {
            cancelText.setText(step.getCancelButtonText());
            cancelText.setPaintFlags(cancelText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            cancelText.setVisibility(View.VISIBLE);
            cancelText.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    LOGGER.warn("SETUPWIZ: cancel clicked");
                    cancelTextClicked();
                }
            });
        }

        // The spacer is reset first so a previous step's state does not carry over; it returns
        // only when both description and subtitle are present.
        subtitleDescVertMarginView.setVisibility(View.GONE);
        if (step.getDescriptionText().isEmpty()) {
            description.setVisibility(View.GONE);
        } else {
            String descText = step.getDescriptionText();
            description.setText(updateDisplayText(descText));
            description.setGravity(step.isCenterDescription() ? Gravity.CENTER : Gravity.START);
            // Makes links in the HTML description respond to taps.
            description.setMovementMethod(LinkMovementMethod.getInstance());
            description.setVisibility(View.VISIBLE);
            if (!StringUtils.isEmpty(step.getSubtitle())) {
                subtitleDescVertMarginView.setVisibility(View.VISIBLE);
            }
        }

        title.setText(updateDisplayText(step.getTitle()));
        // The subtitle is forced visible here; setupPreferencesView hides it again when the
        // subtitle is empty.
        subtitle.setVisibility(View.VISIBLE);
        subtitle.setText(updateDisplayText(step.getSubtitle()));
        button.setText(step.getButtonText());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                LOGGER.warn("WIZ: setup button clicked");
                // The callback's argument is unboxed as a Boolean. A false result leaves the
                // current step on screen, and a true one either shows the next step or completes
                // setup.
                setupWizard.performStep(step, new Callback() {
                    @Override
                    public final void callback(Object o) {
                        Boolean bool = (Boolean) o;
                        LOGGER.warn("WIZ: performStep: {}", bool);

                        if (bool) {
                            if (setupWizard.isComplete()) {
                                setupComplete();
                            } else {
                                displayCurrentStep();
                            }
                        }
                    }
                });
            }
        });

        // Preference steps embed a radio fragment, display-only steps show an optional drawable,
        // and data collection steps add nothing to the content area.
        if (step.getType().equals(SetupStepConfig.SetupWizardType.BOND_SETTING)
                || step.getType().equals(SetupStepConfig.SetupWizardType.SAFEWEB_SETTING)
            ) {
            setupPreferencesView(step);
        } else if (step.getType().equals(SetupStepConfig.SetupWizardType.DISPLAY_ONLY)) {
            preferences.setVisibility(View.GONE);

            String iconName = step.getImageName();
            if (!iconName.isEmpty()) {
                // getIdentifier returns 0 when the package has no drawable of that name, in which
                // case only an error is logged and the icon view is left as it was.
                int id = getResources().getIdentifier(iconName, "drawable", getPackageName());
                if (id == 0) {
                    LOGGER.error("Unknown image {}", iconName);
                } else {
                    icon.setImageResource(id);
                    icon.setVisibility(step.isShowIcon() ? View.VISIBLE: View.GONE);
                }
            } else {
                icon.setVisibility(View.GONE);
            }
        } else if (step.getType().equals(SetupStepConfig.SetupWizardType.DATA_COLLECTION)) {
            // Data collection steps show no extra view
        }

        GlobalConfig globalConfig = MoboConfigInstance.get().getGlobal();
        // Styling runs after the content is set, so it covers the new title, subtitle, description
        // and button of this step.
        ThemeStyler.styleStep(globalConfig, step,  root, button, new TextView[]{title, subtitle, description});
        ThemeStyler.applyForegroundColor(globalConfig, step,  downScrollArrowBackground);
        ThemeStyler.applyBackgroundColor(globalConfig, step,  downScrollArrow);

        // Each new step starts scrolled to the top.
        scrollView.scrollTo(0, 0);
        // Wait for the layout to happen before checking the size to see if we need to show the scroll down arrow.
        scrollView.post(new Runnable() {
            @Override
            public final void run() {
                // The arrow shows when content height plus vertical padding exceeds the viewport.
                // For example, a 1000 px viewport with 950 px content and 40 px padding on each
                // side gives 1030 > 1000, so the content is scrollable.
                int scrollViewContentHeight = 0;
                boolean scrollable = false;
                View contentView = scrollView.getChildAt(0);
                if (contentView != null) {
                    scrollViewContentHeight = contentView.getHeight();
                    scrollable = scrollView.getHeight() < (scrollViewContentHeight + scrollView.getPaddingTop() + scrollView.getPaddingBottom());
                }
                setScrollDownArrowVisible(scrollable);
            }
        });

    }

    private void setScrollDownArrowVisible(boolean visible) {
        // Guards calls made before the layout exists or when the arrow views are missing from it.
        if (downScrollArrow == null || downScrollArrowBackground == null) {
            return;
        }
        downScrollArrow.setVisibility(visible ? View.VISIBLE : View.GONE);
        downScrollArrowBackground.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Central router after every change: a complete wizard and a missing current step both end in
     * setupComplete, and the missing step is logged as an error.
     */
    private void displayCurrentStep() {
        SetupStepConfig step = setupWizard.getCurrentStep();
        LOGGER.warn("WIZ: displayCurrentStep {}", step);

        if (setupWizard.isComplete() || step == null) {
            if (step == null) {
                LOGGER.error("Bypassing setup while incomplete");
            } else {
                LOGGER.warn("WIZ: displayCurrentStep setupComplete");
            }
            setupComplete();
        } else {
            // Records that the wizard was shown to the user; the preference is written only on the
            // first visible step.
            if (!moboSharedPrefs.getBoolean(PreferenceKey.SETUP_WIZARD_SHOWN)) {
                moboSharedPrefs.setBoolean(PreferenceKey.SETUP_WIZARD_SHOWN, true);
            }

            displayStep(step);
        }
    }

    /**
     * Shows the preference container in place of the icon and hosts a RadioPreferenceFragment
     * bound to either the Wi-Fi bonding policy key or the safe-DNS level key, depending on the
     * step type.
     */
    private void setupPreferencesView(final SetupStepConfig step) {
        this.preferences.setVisibility(View.VISIBLE);
        icon.setVisibility(View.GONE);
        if (StringUtils.isEmpty(step.getSubtitle())) {
            subtitle.setVisibility(View.GONE);
        } else {
            subtitle.setVisibility(View.VISIBLE);
        }

        RadioPreferenceFragment fragment = null;

        if(step.getType().equals(SetupStepConfig.SetupWizardType.BOND_SETTING)) {
            WifiBondingConfig config = MoboConfigInstance.get().getGlobal().getWifiBonding();
            fragment = new RadioPreferenceFragment(
                    this.moboSharedPrefs,
                    PreferenceKey.WIFI_BONDING_POLICY,
                    config.getSettingsDescriptions(),
                    config.getPolicyNames(),
                    step,
                    AppResources.Dimen.setup_wiz_preferences_text_size
            );
        } else if(step.getType().equals(SetupStepConfig.SetupWizardType.SAFEWEB_SETTING)) {
            // Builds parallel lists from the explicit DNS map: entry i of the names matches entry
            // i of the descriptions, in the map's key iteration order.
            Map<String, DnsProtocolConfig> settingList = MoboConfigInstance.get().getGlobal().getDns().getExplicit();

            List<String> settingDescription = new ArrayList<>(settingList.size());
            String[] settingName = new String[settingList.size()];
            List<String> settingNames = new ArrayList<String>(settingList.keySet());

            for(int i = 0; i < settingNames.size(); i++) {
                DnsProtocolConfig setting = settingList.get(settingNames.get(i));
                settingName[i] = settingNames.get(i);
                // Display name and description are joined with no separator.
                String description = setting.getDisplayName() + "" + setting.getDescription();
                settingDescription.add("" + description);
            }

            // Currently only handle safe-dns
            fragment = new RadioPreferenceFragment(
                    this.moboSharedPrefs,
                    PreferenceKey.DNS_SAFE_DNS_LEVEL,
                    settingDescription,
                    settingName,
                    step,
                    AppResources.Dimen.setup_wiz_preferences_text_size
            );
        }

        if (fragment != null) {
            // Old views are cleared before the fragment replaces whatever the container held.
            // commitAllowingStateLoss lets the transaction run even after state was saved, at the
            // cost of not restoring it.
            this.preferences.removeAllViews();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(this.preferences.getId(), fragment);
            fragmentTransaction.commitAllowingStateLoss();
        }

        // Replaces the button listener set in displayStep for preference steps, with the same
        // advance-or-complete handling.
        this.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                LOGGER.warn("WIZ: setup button clicked");
                setupWizard.performStep(step, new Callback() {
                    @Override
                    public final void callback(Object o) {
                        Boolean bool = (Boolean) o;
                        LOGGER.warn("WIZ: performStep: {}", bool);

                        if (bool) {
                            if (setupWizard.isComplete()) {
                                setupComplete();
                            } else {
                                displayCurrentStep();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Steps whose action is the VPN prompt or cellular optimisation get a confirmation dialog
     * whose negative button closes the wizard. Every other step, including a missing one, gets the
     * Wi-Fi prompt dialog.
     */
    private void cancelTextClicked() {
        final SetupStepConfig step = setupWizard.getCurrentStep();

        // Actions are stored as strings, so they are compared against the enum constant names.
        if (step != null && (step.getAction().equals(SetupStepConfig.SetupWizardStepAction.PROMPT_VPN.name())
                || step.getAction().equals(SetupStepConfig.SetupWizardStepAction.OPTIMIZE_CELLULAR.name()))) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(AppResources.Strings.setup_wiz_cancel_title);
            // The cancel message comes from localized config and passes through the same template
            // substitution as step text.
            String cancelMessage = NotificationOverlayManager.replaceTemplateVars(LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.setupWizardCancelMessage.name()), getApplicationContext(), moboSharedPrefs);
            builder.setMessage(cancelMessage);
            builder.setNegativeButton(AppResources.Strings.setup_wiz_cancel_negative,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface arg0, int arg1) {
                            VpnSetupWizardActivity.this.finish();
                        }
                    });
            builder.setPositiveButton(AppResources.Strings.setup_wiz_cancel_positive,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface arg0, int arg1) {
                        }
                    });
            // Back and outside taps cannot dismiss the dialog, so the user has to pick one of its
            // buttons.
            builder.setCancelable(false);
            builder.show();

        } else {
            // Otherwise show the wifi prompt
            LOGGER.warn("WIZ: wifi prompt");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(AppResources.Strings.setup_wiz_cancel_wifi_title);
            builder.setMessage(AppResources.Strings.setup_wiz_cancel_wifi_message);
            builder.setNegativeButton(AppResources.Strings.setup_wiz_cancel_wifi_negative, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface arg0, int arg1) {
                    // Persisting this flag turns off the Wi-Fi clause in shouldShowWizard on later
                    // launches.
                    moboSharedPrefs.setBoolean(PreferenceKey.SETUP_WIFI_STATE_IGNORED, true);
                    setupWizard.skipWifiPrompt();
                    displayCurrentStep();
                }
            });
            builder.setPositiveButton(AppResources.Strings.setup_wiz_cancel_wifi_position, new android.content.DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface arg0, int arg1)
                {
                    // With no callback passed, the redraw below runs straight away instead of
                    // waiting for the step's result.
                    setupWizard.performStep(step, null);
                    displayCurrentStep();
                }
            });
            builder.setCancelable(false);
            builder.show();
        }

    }

    /**
     * Marks setup finished in the controller. Unless the client is disabled, it sends command 111
     * through ServiceManager and then routes to launchMainUI.
     */
    private void setupComplete() {
        LOGGER.warn("WIZ: Setup is complete");
        setupWizard.finishSetup();
        if (!moboSharedPrefs.getBoolean(PreferenceKey.MMC_CLIENT_DISABLED)) {
            LOGGER.warn("");
            ServiceManager.sendCommand(this, 111);
        }
        launchMainUI();
    }

    /**
     * Stays in the wizard when the main UI is unavailable and either the VPN is unprepared or
     * exactly one feature is displayed. For example, unavailable with the VPN prepared and one
     * feature returns with the screen unchanged, while unavailable with the VPN unprepared redraws
     * the default step.
     */
    private void launchMainUI() {
        boolean vpnPrepared = VpnCacheManager.isVpnPrepared(getApplicationContext(), serviceManagerState);

        if (!setupWizard.isMainUiAvailable() && (!vpnPrepared || MoboConfigInstance.get().getGlobal().getFeatureUI().getNumberFeaturesDisplayed()==1)) {
            if (vpnPrepared) {
                return;
            }
            displayStep(setupWizard.getDefaultStep());
        } else {
            LOGGER.warn("");
            this.isMainUILaunched = true;
            Intent launchMainUIIntent = new Intent(VpnSetupWizardActivity.this, clientContext.getResultClass());
            // These flags replace the whole task, so back navigation from the main activity cannot
            // return to the wizard.
            launchMainUIIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            launchMainUIIntent.putExtra("setup_wizard_done", true);
            if (getIntent() != null) {
                // Forwards the caller's enable_and_close choice, defaulting to false when the
                // extra is absent.
                launchMainUIIntent.putExtra("enable_and_close",
                        getIntent().getBooleanExtra("enable_and_close", false));
            }
            startActivity(launchMainUIIntent);
            finish();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        LOGGER.warn("WIZ: SetupActivity share pref: {}", key);

        // The key is compared case-insensitively, and the main UI is triggered only when the
        // stored value is true.
        if (key.equalsIgnoreCase(PreferenceKey.MMC_CLIENT_DISABLED.key) && moboSharedPrefs.getBoolean(PreferenceKey.MMC_CLIENT_DISABLED)) {
            LOGGER.warn("WIZ: DISABLED, move on!!");
            launchMainUI();
        }
    }

    @Override
    public void onPause() {
        // The showing flag is cleared before super.onPause.
        serviceManagerState.setShowingMainUi(getClass().getSimpleName(), false);
        LOGGER.info("Wizard: onPause");
        super.onPause();
    }

    @Override
    public void onStop() {
        LOGGER.info("Wizard: onStop");
        serviceManagerState.setShowingMainUi(getClass().getSimpleName(), false);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        LOGGER.warn("Wizard: onDestroy");
        serviceManagerState.setShowingMainUi(getClass().getSimpleName(), false);
        // An exception from any call aborts the remaining calls in order, but super.onDestroy
        // still runs.
        try {
            CacheUtilities.safeUnregisterReceiver(this, this.wifiReceiver);
            this.setupWizard.release();
            PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        } catch (Exception e) {
            LOGGER.warn("WIZ: setup wizard unregistration error: {}", e);
        }
        super.onDestroy();
    }

}
