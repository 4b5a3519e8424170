/*
 * Hosts a single subscribe or unsubscribe dialog and talks to the billing ProductManager. onCreate
 * injects dependencies, reads the action from saved state or from the launching intent, and
 * creates the billing client. onResume picks the dialog to show from the first stored license, and
 * the dialog callbacks start a purchase or an unsubscribe. Purchase results come back through
 * onLicensesLoaded, which marks the license active and may open the next screen through
 * finishWithResult. action, fromUi and hasClickedAction survive recreation through the
 * instance-state bundle, and once hasClickedAction is set, any later resume closes the activity
 * instead of showing the dialog again.
 */
package com.velledex.cacheengine.app.misc;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.velledex.ProductLicense;
import com.velledex.agent.messaging.model.ProductCategory;
import com.velledex.agent.messaging.model.ProductForClient;
import org.apache.commons.lang3.StringUtils;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheHolder;
import com.velledex.cacheengine.LicenseDisplayInfo;
import com.velledex.cacheengine.NetworkSettingsManager;
import com.velledex.common.billing.ProductManager;
import com.velledex.common.billing.ProductManagerFactory;
import com.velledex.common.billing.core.BillingResponse;
import com.velledex.common.billing.method.BillingSetupListener;
import com.velledex.common.billing.method.LicenseUpdateListener;
import com.velledex.common.config.BillingConfig;
import com.velledex.common.config.BrandingConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.resources.AppResources;
import com.velledex.util.NotificationOverlayManager;

import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Activity that only hosts the subscribe or unsubscribe dialog
 * for the Secure WiFi product.
 */
public class SubscriptionsActivity extends AppCompatActivity
        implements BillingSetupListener, LicenseUpdateListener {

    private static final Logger logger = LoggerFactory2.INSTANCE.getLogger(SubscriptionsActivity.class.getSimpleName());

    /**
     * Arrives from Intent when Activity is launched.
     */
    private String action;

    /**
     * Arrives from Intent when Activity is launched.
     */
    private boolean fromUi;

    /**
     * True when a user clicked the subscribe or unsubscribe
     * button of the dialog.
     */
    boolean hasClickedAction = false;

    /**
     * Intent factory method.
     *
     * @param action "subscribe" or "unsubscribe".
     *
     * @param fromUi true when launched from the app's own UI; when
     *               false the next activity is started after a
     *               successful subscription.
     *
     * @return the intent that starts this activity
     */
    public static Intent createIntent(Context context, String action, boolean fromUi) {
        // These extra keys must match the keys read in onCreate and written in
        // onSaveInstanceState, including the capitalised fromUI.
        Intent i = new Intent(context, SubscriptionsActivity.class);
        i.putExtra("action", action);
        i.putExtra("fromUI", fromUi);
        return i;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applies the fade on entry, matching the fade that the finish override applies on exit.
        applyTransitionAnimation();

        ((CacheEngineComponent)CacheHolder.INSTANCE.getCache(getApplicationContext()).load()).inject(this);

        // Saved state takes precedence over the intent. On recreation only the saved bundle
        // carries hasClickedAction, which the launching intent never holds.
        Intent i = getIntent();

        Bundle bundle = savedInstanceState;
        if (bundle == null) {
            if (i != null) {
                bundle = i.getExtras();
            }
        }

        // Which dialog to show
        action = bundle != null ? bundle.getString("action") : null;
        // StringUtils.isEmpty treats null and empty strings alike, so a missing bundle and a
        // missing extra both end in this exception.
        if (StringUtils.isEmpty(action))
            throw new IllegalStateException("action is empty");

        // Launched from our own UI?
        fromUi = bundle != null && bundle.getBoolean("fromUI", false);

        // Did user already click the upgrade/unsubscribe button(s)?
        hasClickedAction = bundle != null && bundle.getBoolean("hasClickedAction", false);

        setContentView(AppResources.Layout.subscriptions_activity);

        // Hide the ActionBar
        if (getActionBar() != null) {
            // Both the framework action bar and the support action bar are checked, since which
            // one is present depends on the theme.
            getActionBar().hide();
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // A new client for the SECURE_WIFI category is created on each onCreate and released in
        // onStop.
        billingClient = billingManager.createProductManager(ProductCategory.SECURE_WIFI, true);
    }

    ProductManager billingClient;

    @Override
    public void onStop() {
        if (billingClient != null)
            billingClient.shutdown();
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        // If the dialog is already up, or the user pressed an action before the activity was
        // recreated, the activity closes instead of showing another dialog or acting twice.
        if (isDialogShowing() || hasClickedAction) {
            finish();
            return;
        }

        List<ProductLicense> l = billingClient.getStoredLicenses();
        // With no stored license neither dialog can be built, so an error dialog is shown and no
        // billing action follows.
        if (l == null || l.isEmpty()) {
            logger.error("Billing: ProductLicense is empty in DB");
            NotificationOverlayManager.showErrorDialog(this,
                    getString(AppResources.Strings.subscription_license_not_found_title),
                    getString(AppResources.Strings.subscription_license_not_found_message),
                    android.R.string.ok, true);
            return;
        }

        // Only the first stored license is checked here, while the purchase and unsubscribe
        // helpers later require exactly one.
        ProductLicense license = l.get(0);
        if ("subscribe".equals(action)) {
            // Subscribing is offered only for a license that is expired or has a nonzero
            // cancelledDate. An active, uncancelled license skips the dialog and finishes with
            // RESULT_OK as though the purchase had succeeded.
            if (license.isExpired() || license.cancelledDate != 0) {
                showSubscribeDialog(license);
            }
            else
            {
                logger.warn("Billing: attempting to repurchase license that is not expired and not cancelled.");
                finishWithResult();
            }
        } else if ("unsubscribe".equals(action)) {
            showUnsubscribeDialog(license);
        }
    }

    private boolean isDialogShowing() {
        return dialog != null && dialog.isShowing();
    }

    private void showSubscribeDialog(ProductLicense license) {
        // The subscribe button colours come from the billing config's override hex when that is
        // non-empty, and otherwise from the branding config's enabled-button colours. A missing
        // billing config throws.
        GlobalConfig globalConfig = MoboConfigInstance.get().getGlobal();
        BillingConfig billingConfig = globalConfig.getBillingConfig();
        BrandingConfig brandingConfig = globalConfig.getBrandingConfig();
        if (billingConfig == null) {
            throw new IllegalStateException(SubscriptionsActivity.class.getSimpleName() + ".showSubscribeDialog() billingConfig is NULL");
        }
        // Example: an override of "#FF8800" wins over any branding colour, while an empty override
        // falls back to getButtonEnabledBackgroundColorHex. Color.parseColor throws
        // IllegalArgumentException if the chosen string is not a colour it accepts.
        String buttonBackgroundColor = !StringUtils.isEmpty(
                billingConfig.getSubscribeButtonColorHexOverride()
        ) ? billingConfig.getSubscribeButtonColorHexOverride()
                : brandingConfig.getButtonEnabledBackgroundColorHex();
        String buttonTextColor = !StringUtils.isEmpty(
                billingConfig.getSubscribeButtonTextColorHexOverride()
        ) ? billingConfig.getSubscribeButtonTextColorHexOverride()
                : brandingConfig.getButtonEnabledTextColorHex();

        LicenseDisplayInfo displayInfo = NetworkSettingsManager.createDisplayInfo(license, true);
        // The returned dialog is already showing. Keeping it in the field lets onResume,
        // onBackPressed and the callbacks test it or dismiss it.
        dialog = PurchaseDialogs.createDialog(this,
                displayInfo.title,
                displayInfo.description,
                AppResources.Drawable.secure_wifi,
                displayInfo.subscribeConfirmText,
                Color.parseColor(buttonBackgroundColor),
                Color.parseColor(buttonTextColor),
                getString(android.R.string.cancel),
                preferences,
                new DialogCallback() {
                    @Override
                    public void onConfirm() {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        // Because this is set before the purchase starts, a resume during the
                        // billing flow closes the activity instead of showing the dialog again.
                        hasClickedAction = true;
                        subscribePremiumFeature();
                    }

                    @Override
                    public void onCancel() {
                        // This is also reached through the dialog's own cancel listener, so the
                        // back key or an outside touch closes both the dialog and the activity.
                        dialog.dismiss();
                        finish();
                    }
                }
        );
    }

    /**
     * Shows the dialog that lets the user cancel the subscription.
     */
    private void showUnsubscribeDialog(ProductLicense license) {
        // Unlike the subscribe dialog, the buttons use the branding config's disabled-button
        // colours with no billing override; the billing config is only checked for null.
        GlobalConfig globalConfig = MoboConfigInstance.get().getGlobal();
        BillingConfig billingConfig = globalConfig.getBillingConfig();
        BrandingConfig brandingConfig = globalConfig.getBrandingConfig();
        if (billingConfig == null) {
            throw new IllegalStateException("HelpActivity.onUnsubscribePrefClicked() billingConfig is NULL");
        }
        LicenseDisplayInfo displayInfo = NetworkSettingsManager.createDisplayInfo(license, false);
        // Confirm keeps the subscription and decline cancels it: the decline label comes from
        // unsubscribeDeclineText, and its onCancel callback runs the unsubscribe.
        dialog = PurchaseDialogs.createDialog(this,
                displayInfo.title,
                displayInfo.description,
                AppResources.Drawable.secure_wifi,
                displayInfo.unsubscribeConfirmText,
                Color.parseColor(brandingConfig.getButtonDisabledBackgroundColorHex()),
                Color.parseColor(brandingConfig.getButtonDisabledTextColorHex()),
                displayInfo.unsubscribeDeclineText,
                preferences,
                new DialogCallback() {
                    @Override
                    public void onConfirm() {
                        // Keep the subscription and close.
                        dialog.dismiss();
                        finish();
                    }

                    @Override
                    public void onCancel() {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        // Set before unsubscribing so that any later resume closes the activity.
                        hasClickedAction = true;
                        // On failure, meaning there is no single active, uncancelled license, a
                        // toast is shown and the dialog is rebuilt for the same license object.
                        boolean ok = unsubscribePremiumFeature();
                        if ( ! ok) {
                            NotificationOverlayManager.toast(
                                    SubscriptionsActivity.this,
                                    getString(AppResources.Strings.subscription_license_not_found_message),
                                    Toast.LENGTH_LONG);
                            showUnsubscribeDialog(license);
                        }
                        // Set whether or not the unsubscribe started.
                        preferences.setBoolean(PreferenceKey.FORCE_UPDATE_LICENSE, true);
                    }
                }
        );
    }

    /**
     * Starts the purchase of the single stored license; the result
     * arrives in {@link #onLicensesLoaded}.
     */
    private void subscribePremiumFeature() {
        // The already-owned and wrong-count cases report straight to onLicensesLoaded; only the
        // purchase path hands this activity to the billing client as its listener.
        ProductManager.log.info("Billing: subscribePremiumFeature");
        List<ProductLicense> licenses = billingClient.getStoredLicenses();
        // Example: a list of two licenses, or an empty or null list, skips straight to
        // ITEM_UNAVAILABLE below.
        if (licenses != null && licenses.size() == 1) {
            ProductLicense license = licenses.get(0);
            // An active, uncancelled license is treated as an already-owned result, which marks
            // the license active and finishes with RESULT_OK.
            if (!license.isExpired() && license.cancelledDate == 0L) {
                ProductManager.log.warn("Billing: attempting to repurchase license that is not expired and not cancelled.");
                onLicensesLoaded(BillingResponse.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, licenses);
                return;
            }
            ProductManager.log.warn("Billing: attempting to purchase: {}", license.productId);
            // Takes the first entry of the client's product collection; if the collection is
            // empty, next() throws NoSuchElementException.
            ProductForClient product = (ProductForClient) billingClient.products.iterator().next();
            String productId = license.productId.toString();
            int purchaseCode = ProductManager.getBillingMethodCode(license);
            MoboConfigInstance.get().getGlobal().getBillingConfig().getPurchaseTimeoutMS();
            billingClient.purchase(product, license, productId, purchaseCode, this);
            return;
        }
        ProductManager.log.error("Billing: ProductLicense count in DB !=1");
        onLicensesLoaded(BillingResponse.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, licenses);
    }

    /**
     * Cancels the single stored license if it is still active.
     *
     * @return true if the cancellation was started
     */
    private boolean unsubscribePremiumFeature() {
        ProductManager.log.info("Billing: unsubscribePremiumFeature");
        List<ProductLicense> licenses = billingClient.getStoredLicenses();
        boolean unsubscribed = false;
        // Returns true only when there is one stored license that is neither expired nor
        // cancelled. Any other count or state only logs and returns false.
        if (licenses != null && licenses.size() == 1) {
            ProductLicense license = licenses.get(0);
            if (!license.isExpired() && license.cancelledDate == 0L) {
                ProductManager.log.warn("Billing: attempting to unsubscribe: {}", license.productId);
                billingClient.unsubscribe(license);
                unsubscribed = true;
            } else {
                ProductManager.log.warn("Billing: attempting to unsubscribe a license that is already expired or cancelled.");
            }
        } else {
            ProductManager.log.error("Billing: ProductLicense count in DB !=1 ");
        }
        return unsubscribed;
    }

    /**
     * Holds the most recent dialog from either show method, and stays null until onResume first
     * shows one.
     */
    Dialog dialog;

    /**
     * The injected fields are null until the component's inject call in onCreate has run.
     */
    @Inject protected ProductManagerFactory billingManager;

    @Inject protected Preferences preferences;

    @Inject protected NetworkSettingsManager licenseMapper;

    /**
     * Supplies the class of the screen that finishWithResult opens when the activity was not
     * launched from the app's own UI.
     */
    @Inject protected NetworkProbe nextActivityProvider;

    /**
     * Purchase result callback.
     */
    @Override
    public final void onLicensesLoaded(BillingResponse result, List<ProductLicense> loadedLicenses) {
        // OK and ALREADY_OWNED both set LICENSE_ACTIVE and finish with RESULT_OK, which may open
        // the next screen. ITEM_UNAVAILABLE only shows a toast, and any other result is only
        // logged, so in those cases the activity result stays at its default.
        switch (result) {
            case BILLING_RESPONSE_RESULT_OK:
                logger.warn("Billing: sub activity: purchase finished: ");
                preferences.setBoolean(PreferenceKey.LICENSE_ACTIVE, true);
                NotificationOverlayManager.toast(this,
                        getString(AppResources.Strings.subscription_success),
                        Toast.LENGTH_LONG);
                finishWithResult();
                break;

            case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
                NotificationOverlayManager.toast(this,
                        getString(AppResources.Strings.subscription_license_not_found_message),
                        Toast.LENGTH_LONG);
                break;

            case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
                logger.warn("Billing: sub activity: already owned: ");
                preferences.setBoolean(PreferenceKey.LICENSE_ACTIVE, true);
                NotificationOverlayManager.toast(this,
                        getString(AppResources.Strings.already_subscribed),
                        Toast.LENGTH_LONG);
                finishWithResult();
                break;

            default:
                logger.warn("Billing: On Purchase finished: {}", result);
                break;
        }

        // Always close once a result arrives.
        finish();
    }

    @Override
    public void onBillingSetupFinished(BillingResponse result) {
        logger.warn("Billing: setup finished, we may need to delay showing UPGRADE button here");
    }

    // Back key technically is allowed to close the dialog.
    @Override
    public void onBackPressed() {
        // With no dialog showing, the back key is ignored and the activity stays open.
        if (isDialogShowing()) {
            dialog.dismiss();
            finish();
        }
    }

    /**
     * Finishes with RESULT_OK and, unless launched from our own UI,
     * starts the next activity.
     */
    private void finishWithResult() {
        setResult(RESULT_OK);

        if (!fromUi) {
            // NEW_TASK lets the next screen start from this activity's context, and CLEAR_TOP
            // clears any activities above an existing instance of that screen.
            Intent intentToSettings = new Intent(this, nextActivityProvider.getOutputClass());
            intentToSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intentToSettings);
        }
        // finish() this Activity
        finish();
    }

    // Note: non-standard Activity.finish just adds an animation transition
    @Override
    public void finish() {
        // The fade is applied after super.finish so that it replaces the closing transition. Every
        // finish call in this class goes through this override.
        super.finish();
        applyTransitionAnimation();
    }

    /**
     * Save stuff we may need to exit and come back to activity.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys and types must match those read in onCreate and onRestoreInstanceState.
        // hasClickedAction is what stops a recreated activity from showing the dialog again.
        super.onSaveInstanceState(outState);
        outState.putString("action", action);
        outState.putBoolean("fromUI", fromUi);
        outState.putBoolean("hasClickedAction", hasClickedAction);
    }

    /**
     * Reload stuff from bundle if activity returns after Activity.OnStop().
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        // Reads the same keys that onCreate already read from the saved bundle; a missing boolean
        // key comes back as false.
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState == null)
            return;

        action = savedInstanceState.getString("action");
        fromUi = savedInstanceState.getBoolean("fromUI");
        hasClickedAction = savedInstanceState.getBoolean("hasClickedAction");
    }

    private void applyTransitionAnimation () {
        // fade instead of the default Android Activity transition animation
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
