/*
 * Base screen for cache control that drives a view object and a presenter. In onCreate it loads
 * the dependency component from the application cache, injects itself, decides which feature
 * buttons to show, and wires their clicks to the presenter. onResume calls presenter.init,
 * registers the state receiver, runs connectivity and safe DNS checks, and may load licenses on a
 * background thread. onPause and onStop undo those steps. Preference changes, state changes,
 * commands and menu selections are forwarded to the presenter. Subclasses supply the feature
 * screen classes and the service and settings entry points.
 */
package com.velledex.cacheengine.app.cachefront;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.velledex.agent.messaging.model.ProductCategory;
import com.velledex.billing.BillingActivityBinder;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheHolder;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.NetworkSettingsManager;
import com.velledex.cacheengine.ProblemReportNotifier;
import com.velledex.cacheengine.UIHelper;
import com.velledex.cacheengine.app.trial.SimpleIconTextActivity;
import com.velledex.cacheengine.manager.AgentHost;
import com.velledex.cacheengine.manager.CacheStateReceiver;
import com.velledex.cacheengine.manager.CommandCallback;
import com.velledex.cacheengine.manager.ServiceManagerDelegate;
import com.velledex.cacheengine.manager.ServiceStateChecker;
import com.velledex.cacheengine.ui.ThemeStyler;
import com.velledex.cacheengine.widget.CacheFrontButton;
import com.velledex.common.billing.ProductManager;
import com.velledex.common.billing.ProductManagerFactory;
import com.velledex.common.billing.method.BillingMarker;
import com.velledex.common.billing.method.BillingState;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.common.util.LicenseFeatures;
import com.velledex.cache2.ConnectionStateManager;
import com.velledex.cache4.BillingSettings;
import com.velledex.cache4.ReportFileSource;
import com.velledex.core.EventStore;
import com.velledex.core.Preferences;
import com.velledex.core.PreferenceKey;
import com.velledex.core.TrialManager;
import com.velledex.core.Callback;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.res.R;
import com.velledex.nio.SharedHolder;
import com.velledex.nio.SocketManagerProvider;
import com.velledex.util.ConnectivityUtils;
import com.velledex.util.NotificationOverlayManager;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Base Activity for cache control
 */
public abstract class SimpleCacheFrontActivity extends AppCompatActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener, CommandCallback, BillingMarker {
    protected static final Logger LOGGER = LoggerFactory2.INSTANCE.getLogger(SimpleCacheFrontActivity.class.getSimpleName());

    /**
     * Every injected field is null until component.inject(this) runs in onCreate, so no code may
     * read one before that line.
     */
    @Inject
    protected NetworkProbe clientContext;
    @Inject
    protected ServiceManagerDelegate serviceManagerState;
    @Inject
    protected Preferences moboSharedPrefs;
    @Inject
    protected EventStore gpsLocation;
    @Inject
    protected ServiceStateChecker platformRestrictions;
    @Inject
    protected TrialManager trialUtils;
    @Inject
    protected ConnectionStateManager connectionDetailsManager;
    @Inject
    protected ReportFileSource prHelper;
    @Inject
    protected NetworkSettingsManager featureManager;
    @Inject
    protected ProductManagerFactory productManagerFactory;
    @Inject
    protected BillingSettings telephonyManager;
    @Inject
    protected AgentHost moboSharedPrefsListener;

    /**
     * ui and presenter are built in onCreate. onResume, onPause and the menu callbacks call them
     * without null checks, so they depend on onCreate having finished.
     */
    protected CacheFrontView ui;
    protected CacheFrontPresenter presenter;

    /**
     * Created in onCreate, registered in each onResume and unregistered in each onPause, so
     * registrations stay paired.
     */
    private CacheStateReceiver receiver = null;
    /**
     * Written by the license thread in setupLicenses and cleared by onStop. When productManager is
     * null, the next license load builds a new manager.
     */
    private BillingState productHolder = null;
    private ProductManager productManager = null;
    /**
     * Supplies the socket manager that the reachability check in checkDataAccess uses.
     */
    protected final SocketManagerProvider channelFactoryProvider = new SharedHolder();

    /**
     * 10000 ms, so the loading dialog is dismissed after 10 seconds even if license loading has
     * not returned.
     */
    private static final int LOADING_DIALOG_TIME_OUT = 10000; // 10 seconds
    private static final int MSG_DISMISS_DIALOG = 0;
    private Dialog loadingDialog;
    /**
     * Guards checkDataAccess so that only one reachability check is in flight. It is set by
     * getAndSet and reset in the callback's finally block.
     */
    AtomicBoolean networkTesting = new AtomicBoolean(false);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The component comes from the application-wide cache and must inject before
        // setContentView, because the layout resource id is read from clientContext.getPort().
        CacheEngineComponent component = (CacheEngineComponent) CacheHolder
                .INSTANCE.getCache(getApplicationContext()).load();

        component.inject(this);

        setContentView(clientContext.getPort());
        receiver = new CacheStateReceiver(this);

        // The view first renders features from its own config; the presenter re-applies them below
        // from the global config.
        ui = new CacheFrontView(this, moboSharedPrefs, trialUtils);
        ui.renderFeatures(ui.featureUIConfig.getDisplayOrderList(), ui.globalConfig.isHideSecureWifi(),
                ui.globalConfig.isHideWifiBoost(), ui.globalConfig.isHideDataSaver(),
                ui.globalConfig.isHideSafeWeb());

        presenter = new CacheFrontPresenter(component, ui);

        // Example: with two or more features displayed and hideSafeWeb true, showSafeWeb is false.
        // The data saver flag comes from presenter.isFeatureVisible and not from a hide flag.
        GlobalConfig global = MoboConfigInstance.get(new CacheFrontPresenter.FeatureRefreshCallback(presenter)).getGlobal();
        String[] displayOrder;
        boolean showSecureWifi;
        boolean showDataSaver;
        boolean showSafeWeb;
        boolean showWifiBoost;
        if (global.getFeatureUI().getNumberFeaturesDisplayed() == 1) {
            // single feature displayed: no order, all feature flags off
            displayOrder = new String[0];
            showSecureWifi = false;
            showDataSaver = false;
            showSafeWeb = false;
            showWifiBoost = false;
        } else {
            displayOrder = global.getFeatureUI().getDisplayOrderList();
            showSecureWifi = !global.isHideSecureWifi();
            showDataSaver = presenter.isFeatureVisible(global);
            showSafeWeb = !global.isHideSafeWeb();
            showWifiBoost = !global.isHideWifiBoost();
        }
        presenter.showFeatures(displayOrder, showSecureWifi, showDataSaver, showSafeWeb, showWifiBoost);

        presenter.updateToggle();

        // Each feature button gets a click listener only if its feature UI config is clickable.
        // Otherwise its listener, next arrow and foreground are removed.
        if (ui.featureUIConfig.getSecureWifiFeatureUI().isClickable()) {
            ui.secureWifiButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    presenter.onSecureWifiClicked();
                }
            });
        } else {
            setCacheFrontButtonNotClickable(ui.secureWifiButton);
        }

        if (ui.featureUIConfig.getSafeWebFeatureUI().isClickable()) {
            ui.safeWebButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    presenter.onSafeWebClicked();
                }
            });
        } else {
            setCacheFrontButtonNotClickable(ui.safeWebButton);
        }

        if (ui.featureUIConfig.getDataDoublerFeatureUI().isClickable()) {
            ui.dataSaverButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    presenter.onDataSaverClicked();
                }
            });
        } else {
            setCacheFrontButtonNotClickable(ui.dataSaverButton);
        }

        if (ui.featureUIConfig.getWifiBoostFeatureUI().isClickable()) {
            ui.wifiBoostButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    presenter.onWifiBoostClicked();
                }
            });
        } else {
            setCacheFrontButtonNotClickable(ui.wifiBoostButton);
        }

        // When all features are already enabled, this code sets no listener on the premium button.
        if (!LicenseFeatures.areAllFeaturesEnabled(moboSharedPrefs)) {
            ui.premiumButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    presenter.showTrialPrompt();
                }
            });
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        ImageView logoImage = findViewById(R.id.logo_image);

        // The drawable resource id for the logo comes from clientContext.getTimeout().
        logoImage.setImageResource(clientContext.getTimeout());

        toolbar.setOverflowIcon(getResources().getDrawable(R.drawable.ic_action_more_vert));

        toolbar.setTitle("");
        ThemeStyler.applyBrandingToAppBar(

                findViewById(R.id.appbar_layout));

        // Set after styling so that onCreateOptionsMenu inflates into this toolbar.
        setSupportActionBar(toolbar);
    }

    @Override
    public void onResume() {
        super.onResume();

        Intent intent = getIntent();
        Uri uri = intent.getData();
        // Scheme, host and path are each null-checked before comparison, and only an exact match
        // on all three changes the developer mode preference.
        if (uri != null && uri.getScheme() != null && uri.getScheme().equals("mobolize")) {
            if (uri.getHost() != null && uri.getHost().equals("devops")) {
                if (uri.getPath() != null && uri.getPath().equals("/280028")) {
                    LOGGER.warn("Enabling dev options");
                    moboSharedPrefs.setInt(PreferenceKey.DEVELOPER_MODE, 9);
                    intent.setData(null); // handle the deep link only once
                }
            }
        }

        // Runs on every resume; onPause removes the listeners it registers, so the two calls must
        // stay paired.
        presenter.init();

        ProblemReportNotifier.INSTANCE.dispatchPendingResult(this, moboSharedPrefs);

        registerReceiver(receiver, receiver.stateFilter);

        checkDataAccess();

        // show that DNS is not ready
        checkSafeDnsReady();

        // Licenses load only when paid features exist and the setup wizard has been completed.
        if (LicenseFeatures.hasPaidFeatures() && MoboConfigInstance.get().getGlobal().getSetupWizardConfig().isWizardCompleted(moboSharedPrefs)) {
            setupLicenses();
        }

        // Registers this screen as showing under its simple class name; setShowingFalse clears the
        // same key.
        serviceManagerState.setShowingMainUi(getClass().getSimpleName(), true);
    }

    /**
     * Recreates the screen by finishing it and starting the same intent, which runs onCreate
     * again.
     */
    public void reloadUI() {
        finish();
        startActivity(getIntent());
    }

    /**
     * Only logs; both arguments are ignored.
     */
    public void unableToValidateService(String s, String extraLongDescription) {
        LOGGER.error("unableToValidateService");
    }

    protected abstract void startCacheService();

    public abstract void startSettingsActivity();

    private void checkDataAccess() {
        // in power save mode without a battery optimization exemption, prompt the user
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
            if (pm.isPowerSaveMode() && !pm.isIgnoringBatteryOptimizations(getPackageName())) {
                UIHelper.showBatteryOptimizationDialog(this);
            }
        }

        // getAndSet returns the previous value. If two resumes come in quickly, the second sees
        // true and starts no check until the first callback resets the flag.
        if (!networkTesting.getAndSet(true)) {// only one check at a time
            final Context context = getApplicationContext();
            // check if data blocked
            ConnectivityUtils.checkInternetReachable(context, new Callback() {

                @Override
                public void callback(Object o) {
                    // A null or false result means the network was not blocked, and nothing is
                    // shown. The finally block resets the guard even if the cast or a dialog
                    // throws.
                    Boolean blocked = (Boolean) o;
                    try {
                        if (blocked != null && blocked) {
                            // data saver is on and we are on cellular: offer to disable it
                            if (featureManager.isOptimizationEnabled() && !ConnectivityUtils.isWifiConnected(context)) {
                                LOGGER.warn("cellular is blocked, prompt disable Data Saver");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        UIHelper.showDataUsageDialog(SimpleCacheFrontActivity.this);
                                    }
                                });
                            }
                            // bonding cannot use the blocked cellular link, warn the user
                            else if (featureManager.isSecureWifiAvailable()) {
                                LOGGER.warn("cellular is blocked, warn no bonding");
                                NotificationOverlayManager.toast(context,
                                        getString(R.string.cellular_blocked_unable_to_bond), Toast.LENGTH_LONG);

                            }
                        }
                    } finally {
                        networkTesting.set(false);
                    }
                }
            }, channelFactoryProvider.getSocketManager());
        }
    } // checkDataAccess

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        presenter.onSharedPreferenceChanged(sharedPreferences, key);
    }

    @Override
    public void onPause() {

        // Setting serviceStateObserver to null below makes a second onPause without an init skip
        // the removal.
        presenter.connectivityMonitor.onFailure(presenter.connectionCallback);
        // init skips these two when the trial has ended, so only those it added are removed
        if (presenter.serviceStateObserver != null) {
            presenter.connectionDetailsManager.removeListener(presenter.connectionListener);
            presenter.connectivityMonitor.onFailure(presenter.serviceStateObserver);
            presenter.serviceStateObserver = null;
        }

        setShowingFalse();

        // The receiver is unregistered before super.onPause, through a helper rather than
        // unregisterReceiver directly.
        CacheUtilities.safeUnregisterReceiver(this, receiver);
        super.onPause();

    }

    @Override
    public void onStop() {
        setShowingFalse();

        // release resource to prevent leaks:
        if (productManager != null) {
            productManager.shutdown();
            productManager = null;
        }

        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        int menuId = R.menu.activity_cachefront;

        // Send-PR-only takes priority. If both flags are true, pr_only is used. help_only applies
        // only outside developer mode; otherwise the full menu is inflated.
        if (CacheFrontPresenter.getMenuConfig2().isSendPROnly()) {
            menuId = R.menu.pr_only;
        } else if (CacheFrontPresenter.getMenuConfig2().isHelpOnly() && !moboSharedPrefs.isDeveloperMode()) {
            menuId = R.menu.help_only;
        }

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(menuId, menu);
        // The menu is stored on the view before updateFeatureButtons so the presenter can reach
        // its items.
        ui.menu = menu;

        // reflect vpn state in switch
        presenter.updateFeatureButtons();

        ThemeStyler.applyBrandingToAppBar(
                findViewById(R.id.appbar_layout));
        return true;
    }

    @Override
    public void onDestroy() {
        // Clears the showing flag again; onPause and onStop have usually done so already, and
        // repeating it has the same result.
        setShowingFalse();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return presenter.handleMenuItem(item);
    }

    @Override
    public void onStateChanged(Context context, int serviceState) {
        presenter.onStateChanged(context, serviceState);
    }

    @Override
    public void onCommand(Context context, int globalState, int serviceState, String message) {
        presenter.onCommand(context, globalState, serviceState, message);
    }

    protected abstract Class<?> getSimpleSecureWifiClass();

    /**
     * Request code 111 makes onActivityResult finish this screen when the started one returns; 112
     * leaves it open. For example, startSafeWebActivity(true) uses 111. The other three start
     * methods use the same scheme.
     */
    public void startSecureWifiActivity(boolean finishActivity) {
        Intent intent = new Intent(this, getSimpleSecureWifiClass());
        startActivityForResult(intent, finishActivity ? 111 : 112);
    }

    protected abstract Class<?> getSimpleSafeWebClass();

    public void startSafeWebActivity(boolean finishActivity) {
        Intent intent = new Intent(this, getSimpleSafeWebClass());
        startActivityForResult(intent, finishActivity ? 111 : 112);
    }

    protected abstract Class<?> getSimpleDataSaverClass();

    public void startDataSaverActivity(boolean finishActivity) {
        Intent intent = new Intent(this, getSimpleDataSaverClass());
        startActivityForResult(intent, finishActivity ? 111 : 112);
    }

    protected abstract Class<?> getSimpleWifiBoostClass();

    public void startWifiBoostActivity(boolean finishActivity) {
        Intent intent = new Intent(this, getSimpleWifiBoostClass());
        startActivityForResult(intent, finishActivity ? 111 : 112);
    }

    /**
     * hides the feature buttons and marks the features hidden in the config
     */
    protected void hideFeaturesUI() {
        LOGGER.warn("DISABLE: UI hidden");
        ui.secureWifiButton.setVisibility(View.INVISIBLE);
        ui.safeWebButton.setVisibility(View.INVISIBLE);
        ui.dataSaverButton.setVisibility(View.INVISIBLE);
        MoboConfigInstance.get().getGlobal().setHideDataSaver(true);
        MoboConfigInstance.get().getGlobal().setHideSafeWeb(true);
        MoboConfigInstance.get().getGlobal().setHideSecureWifi(true);
    }

    /**
     * Removes the listener, the next arrow and the foreground, so the button neither responds to
     * clicks nor looks tappable.
     */
    private void setCacheFrontButtonNotClickable(CacheFrontButton button) {
        button.setOnClickListener(null);
        button.setNextItemVisible(false);
        button.setForeground(null);
    }

    View getDivider() {
        final View divider = new View(this);
        int dpValue = 5;
        float d = getResources().getDisplayMetrics().density;
        // Converts 5 dp to pixels and truncates. Example: at density 2.75, 5 × 2.75 = 13.75,
        // giving 13 px.
        int margin = (int) (dpValue * d);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, margin);
        divider.setLayoutParams(params);
        String color = MoboConfigInstance.get().getGlobal().getBrandingConfig().getHomeBackgroundColorHex();
        // Color.parseColor throws IllegalArgumentException if the branding hex string cannot be
        // parsed.
        divider.setBackgroundColor(Color.parseColor(color));
        return divider;
    }

    /**
     * Checks if DNS ready and if this is not alright, show message to user
     */
    protected void checkSafeDnsReady() {
        // The dialog shows on every resume while safe DNS is on and the service reports that the
        // block failed.
        if (moboSharedPrefs.getBoolean(PreferenceKey.DNS_USE_SAFE_DNS)) // user has activated safe DNS block
        {
            boolean blockFailed = serviceManagerState.isSafeDnsBlockFailed();
            if (blockFailed) {
                // notify the user
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                AlertDialog newAlertdialog = builder.create();
                newAlertdialog.setTitle(getString(R.string.block_safe_dns_error_title));

                String message = getString(R.string.block_safe_dns_error_message);
                newAlertdialog.setMessage(message);

                String yesString = getString(android.R.string.ok);

                // The listener is empty; pressing the neutral button only dismisses the dialog.
                DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                };

                newAlertdialog.setButton(DialogInterface.BUTTON_NEUTRAL,
                        yesString, yesListener);

                newAlertdialog.show();
            }
        }
    }

    public void startEndOfTrialActivity() {
        // Shows the end-of-trial screen with the configured text, then finishes this one so the
        // user cannot return to it.
        SimpleIconTextActivity.launch(this, R.drawable.ic_launcher, TrialManager.getTrialConfig().getEndDisplayText());
        finish();
    }

    public void startSupportRequestActivity() {
        // The target screen class comes from clientContext.getErrorClass() and is started from the
        // application context.
        Intent intent = new Intent(getApplicationContext(), clientContext.getErrorClass());
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only code 111, set by the start methods when finishActivity is true, closes this screen.
        if (requestCode == 111) {
            // activity wants to finish on back
            finish();
        }
    }

    protected void setShowingFalse() {
        // Uses the same simple-name key that onResume set to true.
        serviceManagerState.setShowingMainUi(getClass().getSimpleName(), false);
    }

    private void showLoadingDialog() {
        // Each call creates a new dialog and replaces the loadingDialog reference. The handler
        // keeps its own dialog, so the timeout still dismisses that exact one.
        loadingDialog = UIHelper.createLoadingDialog(this);
        loadingDialog.show();
        Handler handler = new DialogDismissHandler(loadingDialog);
        handler.sendEmptyMessageDelayed(MSG_DISMISS_DIALOG, LOADING_DIALOG_TIME_OUT);
    }

    private void hideLoadingDialog() {
        hideDialog(loadingDialog);
    }

    /**
     * Static so the timeout handler can call it. Dismiss failures are swallowed.
     */
    private static void hideDialog(Dialog dialog) {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            // the dialog's window may already be gone
        }
    }

    /**
     * Static nested class, so the delayed message holds only the dialog and not the activity.
     */
    static final class DialogDismissHandler extends Handler {
        private final Dialog dialog;

        DialogDismissHandler(Dialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void handleMessage(Message msg) {
            // Only MSG_DISMISS_DIALOG acts; other message codes are ignored.
            switch (msg.what) {
                case MSG_DISMISS_DIALOG:
                    hideDialog(dialog);
                    break;
                default:
                    break;
            }
        }
    }

    protected void setupLicenses() {

        // disable loading dialog if there is no network available on setup.
        if (!connectionDetailsManager.isConnected()) {
            hideLoadingDialog();
        } else {
            showLoadingDialog();
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    LOGGER.warn("Billing: SimpleCacheFrontActivity: async license loading");

                    // The first load attaches the activity and creates a SECURE_WIFI manager.
                    // Later loads refresh only when FORCE_UPDATE_LICENSE is set and then clear
                    // that flag. Otherwise the earlier holder is reused.
                    if (productManager == null) {
                        // billing module needs the Activity context
                        ((BillingActivityBinder) productManagerFactory).attachActivity(ui.activity);
                        productManager = productManagerFactory.createProductManager(ProductCategory.SECURE_WIFI, true);

                        productHolder = productManager.getProductHolder(true);

                        LOGGER.warn("Billing license loading complete: {}", productHolder.getLicenseCount());
                    } else if (moboSharedPrefs.getBoolean(PreferenceKey.FORCE_UPDATE_LICENSE)) {
                        // forced product update request
                        productHolder = productManager.getProductHolder(true);

                        moboSharedPrefs.setBoolean(PreferenceKey.FORCE_UPDATE_LICENSE, false);

                        LOGGER.warn("Billing license loading complete: {}", productHolder.getLicenseCount());
                    }

                    // A holder from an earlier load is posted again even when no refresh happened.
                    if (productHolder != null) {
                        // notify UI of new billing info
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The holder fields are read when the UI-thread runnable runs, not
                                // when it is posted.
                                ui.onLicensesLoaded(productHolder.licenses, productHolder.dirty);
                            }
                        });
                    }

                } catch (Throwable t) {
                    // Catches any Throwable so that the dialog-hiding step below still runs.
                    LOGGER.error("Error writing stats", t);
                }

                // Runs after both success and failure, so the loading dialog is always hidden once
                // the thread ends.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoadingDialog();
                    }
                });
            }

        });

        thread.start();
    }

} // SimpleCacheFrontActivity
