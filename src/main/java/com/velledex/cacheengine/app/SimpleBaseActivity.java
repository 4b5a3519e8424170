/*
 * Base screen for a single feature with a toolbar, a branded background, an optional description
 * and one on/off button. In onCreate the activity first injects its dependencies, then builds the
 * views from the layout that the subclass supplies and the global config. The buttonOn flag tracks
 * what the button shows. Turning the feature on happens on one click, but turning it off needs a
 * positive answer in a confirmation dialog. Both paths update the button and the flag before
 * calling onButtonStateChanged. The feature count from the global config decides toolbar look,
 * back behaviour and whether a menu appears.
 */
package com.velledex.cacheengine.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.AppBarLayout;
import com.velledex.cacheengine.CacheHolder;
import com.velledex.cacheengine.PreferenceChangeEventHandler;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.NetworkSettingsManager;
import com.velledex.cacheengine.UIHelper;
import com.velledex.cacheengine.app.connectionmonitor.ConnectionMonitorActivity;
import com.velledex.cacheengine.app.misc.DebugActivity;
import com.velledex.cacheengine.app.misc.HelpActivity;
import com.velledex.cacheengine.manager.ServiceStateChecker;
import com.velledex.cacheengine.manager.ServiceManagerDelegate;
import com.velledex.cacheengine.ui.ThemeStyler;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MenuConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.storage.base.StorageManager;
import com.velledex.common.cache3.StoreFactory;
import com.velledex.common.cache3.CacheStoreProvider2;
import com.velledex.json.JsonParser2;
import com.velledex.cache4.CacheAllocator;
import com.velledex.cache4.ReportCallback;
import com.velledex.core.Preferences;
import com.velledex.util.NotificationOverlayManager;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.core.logging.LoggerFactory2;

import javax.inject.Inject;

import org.slf4j.Logger;

public abstract class SimpleBaseActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Filled by component.inject(this) in onCreate and null before it, so nothing may read these
     * fields earlier in the lifecycle.
     */
    @Inject protected Preferences moboSharedPrefs;
    @Inject protected ReportCallback eventBus;
    @Inject protected StoreFactory dataUsageDataSourceFactory;
    @Inject protected CacheStoreProvider2 domainBlacklistDataSourceFactory;
    @Inject protected StorageManager objectStoreManager;
    @Inject protected CacheAllocator cacheUsage;
    @Inject protected NetworkSettingsManager featureManager;
    @Inject protected JsonParser2 jsonParser;
    @Inject protected NetworkProbe clientContext;
    @Inject protected ServiceManagerDelegate serviceManagerState;
    @Inject protected ServiceStateChecker platformRestrictions;


    /**
     * Subclass hooks: the feature's UI config (texts, title, description flag), the layout
     * resource, the toolbar title, the reaction to a button flip, and how settings open.
     */
    protected abstract FeatureUIConfig.BaseFeatureUIConfig getFeatureUIConfig();
    protected abstract int getContentView();
    protected abstract String getBaseTitle();
    protected abstract void onButtonStateChanged(boolean on);
    protected abstract void startSettingsActivity();

    protected static Logger LOGGER = LoggerFactory2.INSTANCE.getLogger(SimpleBaseActivity.class.getSimpleName());

    protected ImageView firstIcon;
    protected TextView firstIconTextLarge;
    protected TextView firstIconTextSmall;
    protected TextView description;
    protected Button onOffButton;
    /**
     * Starts false, so the first click on a fresh screen turns the feature on. It is set only by
     * setOnOffButtonOn and setOnOffButtonOff, keeping it in step with the button's text and style.
     */
    public boolean buttonOn = false;
    /**
     * Built in onCreate with this activity, then passed to eventBus on resume and on pause.
     */
    protected PreferenceChangeEventHandler listenerAdapter;


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection comes before setContentView because moboSharedPrefs and clientContext are read
        // later in this method.
        CacheEngineComponent component = (CacheEngineComponent) CacheHolder.INSTANCE.getCache(getApplicationContext()).load();
        component.inject(this);
        listenerAdapter = new PreferenceChangeEventHandler(this);

        setContentView(getContentView());

        View parentLayout = findViewById(com.velledex.resources.AppResources.Id.root);
        Toolbar toolbar  = findViewById(com.velledex.resources.AppResources.Id.toolbar);
        ImageView imageLogo = toolbar.findViewById(com.velledex.resources.AppResources.Id.logo_image);

        toolbar.setOverflowIcon(getResources().getDrawable(com.velledex.resources.AppResources.Drawable.ic_action_more_vert));
        // With more than one feature displayed, this screen is a sub-page that shows a title and a
        // back arrow. With one feature (count 1) it shows only the logo with no navigation icon.
        if(MoboConfigInstance.get().getGlobal().getFeatureUI().getNumberFeaturesDisplayed() > 1) {
            imageLogo.setVisibility(View.GONE);
            toolbar.setTitle(getBaseTitle());
            toolbar.setNavigationIcon(com.velledex.resources.AppResources.Drawable.ic_action_previous);


        } else {
            toolbar.setNavigationIcon(null);
            toolbar.setTitle("");
            imageLogo.setVisibility(View.VISIBLE);
            imageLogo.setImageResource(clientContext.getTimeout());
        }
        ThemeStyler.applyBrandingToAppBar((AppBarLayout)findViewById(com.velledex.resources.AppResources.Id.appbar_layout));


        setSupportActionBar(toolbar);
        // The arrow click is routed through onBackPressed, so it follows the same feature-count
        // rule as the system back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SimpleBaseActivity.this.onBackPressed();
            }
        });

        // Color.parseColor throws IllegalArgumentException if the configured hex string cannot be
        // parsed, for example when the leading # is missing, so a bad config value fails onCreate.
        parentLayout.setBackgroundColor(Color.parseColor(MoboConfigInstance.get().getGlobal().getBrandingConfig().getFeatureBackgroundColorHex()));

        firstIcon = findViewById(com.velledex.resources.AppResources.Id.simple_parent_activity_icon);
        firstIconTextLarge = findViewById(com.velledex.resources.AppResources.Id.simple_parent_activity_textview_big);
        firstIconTextSmall = findViewById(com.velledex.resources.AppResources.Id.simple_parent_activity_textview_small);

        description = findViewById(com.velledex.resources.AppResources.Id.description);
        if(getFeatureUIConfig().isHideDescOnFeaturePage()) {
            description.setVisibility(View.GONE);
        } else {
            description.setVisibility(View.VISIBLE);

            // The description goes through two expansions in order: template variables resolved
            // against the context and preferences, then UIHelper placeholders on that result.
            String configured = NotificationOverlayManager.replaceTemplateVars(getFeatureUIConfig().getDescription(), getApplicationContext(), moboSharedPrefs);
            String desc = UIHelper.expandPlaceholders(configured);

            description.setText(desc);
        }


        onOffButton = findViewById(com.velledex.resources.AppResources.Id.simple_parent_activity_button);
        // View.setElevation exists only from API 21, so older devices keep the flat button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            onOffButton.setElevation(3.0F);
        }

        onOffButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the button shows on, the click only opens the confirmation and leaves
                // buttonOn unchanged until the dialog answer. When it shows off, the state flips
                // at once and the subclass is told.
                if(buttonOn) {
                     showOffAlert();
                } else {
                    setOnOffButtonOn();
                    onButtonStateChanged(buttonOn);
                }
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        // Paired with the call in onPause, so listenerAdapter is handed to eventBus only while the
        // activity is in the foreground.
        eventBus.onSuccess(listenerAdapter);
    }

    @Override
    public void onPause() {
        // Runs before super.onPause, mirroring onResume where the call follows super.onResume.
        eventBus.onFailure(listenerAdapter);
        super.onPause();
    }

    public void setOnOffButtonOn() {
        ThemeStyler.styleButton(onOffButton, true);
        onOffButton.setText(getFeatureUIConfig().getEnabledButtonText());
        // The flag is set after styling so that callers reading buttonOn next, such as
        // onButtonStateChanged, see the new state.
        buttonOn = true;
    }

    protected void setOnOffButtonOff() {
        ThemeStyler.styleButton(onOffButton, false);
        onOffButton.setText(getFeatureUIConfig().getDisabledButtonText());
        buttonOn = false;
    }

    // Only the positive answer of the confirmation dialog turns the feature off.
    protected DialogInterface.OnClickListener buttonOffListener = new DialogInterface.OnClickListener() {
        // Both dialog buttons share this listener, so "no" arrives here too and only closes the
        // dialog, keeping the feature on.
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == AlertDialog.BUTTON_POSITIVE) {
                setOnOffButtonOff();
                onButtonStateChanged(buttonOn);
            }
        }
    };


    public void showOffAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The feature title fills the format slot in the confirmation string resource.
        String message = String.format(getString(com.velledex.resources.AppResources.Strings.turn_off_confirmation), getFeatureUIConfig().getFeatureTitle());
        AlertDialog dialog = builder.setMessage(message)
                .setPositiveButton(getString(android.R.string.yes), buttonOffListener)
                .setNegativeButton(getString(android.R.string.no), buttonOffListener).show();
        // Styling is applied to the dialog returned by show(), after it is built and visible.
        ThemeStyler.tintDialogButtons(dialog);
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, String key) {
    }


    @Override
    public void onBackPressed() {
        // With several features displayed, back just closes this page. With one it falls through
        // to the default handling.
        if(MoboConfigInstance.get().getGlobal().getFeatureUI().getNumberFeaturesDisplayed() > 1) {
            finish();

        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        GlobalConfig mc = MoboConfigInstance.get().getGlobal();

        // Returning false means no options menu appears on sub-pages shown among several features.
        if(mc.getFeatureUI().getNumberFeaturesDisplayed() > 1) {
            return false;
        }
        MenuConfig menuConfig = mc.getMenuConfig();
        int menuId = com.velledex.resources.AppResources.Menu.activity_cachefront;
        // PR-only takes precedence over help-only. For example, with both flags true the pr_only
        // menu is used. Help-only is ignored in developer mode, which keeps the full default menu.
        if(mc.getMenuConfig().isSendPROnly()) {
            menuId = com.velledex.resources.AppResources.Menu.pr_only;
        } else if(menuConfig.isHelpOnly()) {
            if (!moboSharedPrefs.isDeveloperMode()) {
                menuId = com.velledex.resources.AppResources.Menu.help_only;
            }
        }

        getMenuInflater().inflate(menuId, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every branch ends by returning true, even for ids not matched here, so no selection is
        // passed on to the superclass.
        int id = item.getItemId();
        if (id == com.velledex.resources.AppResources.Id.action_settings) {
            startSettingsActivity();
        } else if (id == com.velledex.resources.AppResources.Id.action_help) {
            Intent myIntent = new Intent(SimpleBaseActivity.this, HelpActivity.class);
            SimpleBaseActivity.this.startActivity(myIntent);
        } else if (id == com.velledex.resources.AppResources.Id.action_debug) {
            Intent myIntent = new Intent(SimpleBaseActivity.this, DebugActivity.class);
            SimpleBaseActivity.this.startActivity(myIntent);
        } else if (id == com.velledex.resources.AppResources.Id.action_connection_monitor) {
            Intent myIntent = new Intent(SimpleBaseActivity.this, ConnectionMonitorActivity.class);
            SimpleBaseActivity.this.startActivity(myIntent);
        } else if(item.getItemId() == com.velledex.resources.AppResources.Id.action_report_problem) {
            // The problem-report screen class comes from clientContext rather than being fixed
            // here.
            Intent myIntent = new Intent(SimpleBaseActivity.this, clientContext.getErrorClass());
            SimpleBaseActivity.this.startActivity(myIntent);
        }
        else if(item.getItemId() == android.R.id.home) {
            // The toolbar home item shares the back rule, finishing the page when several features
            // are displayed.
            onBackPressed();
        }

        return true;
    }
}
