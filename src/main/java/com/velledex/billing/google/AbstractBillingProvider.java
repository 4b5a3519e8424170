/*
 * Shared base for billing providers: it runs result callbacks on its own handler thread and
 * incoming events on a single-thread executor, both created in the constructor. A purchase starts
 * in purchaseProduct, which records the provider in a static slot and hands off to the subclass's
 * purchaseInActivity with the activity given to setActivity. The holding activity later sends its
 * result through onPurchaseResult, which matches the request code against the provider's
 * statusCode before calling onActivityResult. Resubscription marks are kept in a
 * ResubscribeTracker built on the inherited preferences. The two parseResponseCode overloads turn
 * a posted RESPONSE_CODE into a BillingResponse.
 */
package com.velledex.billing.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.velledex.ProductLicense;
import com.velledex.agent.messaging.model.ProductCategory;
import com.velledex.agent.messaging.model.ProductForClient;
import com.velledex.billing.services.SecureWifiRetryServerIntentService;
import com.velledex.cacheengine.manager.ServiceStateChecker;
import com.velledex.common.billing.ResubscribeTracker;
import com.velledex.common.billing.core.BillingLicenseManager;
import com.velledex.common.billing.core.BillingResponse;
import com.velledex.common.billing.method.LicenseUpdateListener;
import com.velledex.common.billing.mmc.MmcCommunications;
import com.velledex.common.cache3.StoreFactory;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.core.Preferences;
import com.velledex.core.Transformer;
import com.velledex.util.ServiceStarter;

import java.util.List;
import java.util.concurrent.Executors;

public abstract class AbstractBillingProvider extends BillingLicenseManager {

    protected static final Object LOCK = new Object();

    protected final ServiceStateChecker cacheManager;
    protected ResubscribeTracker licenseStore;
    protected Context context;
    protected Activity activity;
    /**
     * Bound to the looper of the thread started in the constructor, so deliverResult callbacks run
     * there and not on the caller's thread.
     */
    protected Handler handler;

    /** The provider whose purchase the holding activity was last asked to start. */
    private static volatile AbstractBillingProvider purchasing;

    /**
     * Order matters: the super constructor must run first because licenseStore is built from
     * this.prefs, and the thread must be started before getLooper, which returns null for a thread
     * that is not alive.
     */
    public AbstractBillingProvider(Context context, NetworkProbe probe, StoreFactory stores, Preferences prefs, MmcCommunications mmc, ProductCategory category, ServiceStateChecker cacheManager) {
        super(probe, stores, prefs, mmc, category);
        this.context = context;
        this.cacheManager = cacheManager;
        HandlerThread thread = new HandlerThread("handler thread");
        thread.start();
        handler = new Handler(thread.getLooper());
        // With a single worker thread, queued tasks such as handleEvent calls and subclass
        // purchase work run one at a time, in submission order.
        executor = Executors.newSingleThreadExecutor();
        this.licenseStore = new ResubscribeTracker(this.prefs);
    }

    /**
     * Must be set before purchaseProduct, which passes this stored activity unchanged to
     * purchaseInActivity; a null here reaches the subclass as null.
     */
    public final void setActivity(Activity previous) {
        activity = previous;
    }

    @Override
    public final boolean purchaseProduct(final ProductForClient card, final ProductLicense license, final String extraData,
                                         final int request, final LicenseUpdateListener listener) {
        // Recorded before delegating so the result can find this provider; a later purchase on any
        // provider overwrites it, so only the latest purchase's result is routed.
        purchasing = this;
        return purchaseInActivity(activity, card, license, extraData, request, listener);
    }

    /**
     * The holding activity hands its results on here: a result with the request code of the last
     * purchase goes to the provider that started it. True when it was that purchase's result.
     */
    public static boolean onPurchaseResult(int requestCode, int resultCode, Intent data) {
        AbstractBillingProvider provider = purchasing;
        // The match relies on the subclass storing the request code in statusCode during
        // purchaseInActivity: a purchase started with request 1001 is routed only when the result
        // also carries 1001.
        if (provider == null || provider.statusCode != requestCode) {
            return false;
        }
        // Cleared before dispatch, so a repeated result for the same request returns false.
        purchasing = null;
        return provider.onActivityResult(requestCode, resultCode, data);
    }

    protected abstract boolean purchaseInActivity(Activity activity, ProductForClient card, ProductLicense license, String extraData, int request, LicenseUpdateListener listener);

    @Override
    public final void deliverResult(final LicenseUpdateListener listener, final BillingResponse response, final Transformer<Void, List<ProductLicense>> transformer) {
        // A null listener is dropped. The transformer, if any, is called with null on the handler
        // thread, so the license list is built there and not on the caller's thread.
        if (listener != null) {
            if (!handler.post(new Runnable() {
                @Override
                public final void run() {
                    listener.onLicensesLoaded(response, transformer != null ? transformer.func(null) : null);
                }
            }))
                log.error("could not post purchase finished message");
        }
    }

    @Override
    public final void onResponse(final Object event) {
        // Returns at once; because the executor has one thread, events reach handleEvent in
        // arrival order.
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                handleEvent(event);
            }
        });
    }

    public abstract void handleEvent(Object event);

    /**
     * Tells whether the license has been marked for resubscription.
     */
    public final Boolean isInResubscribeList(final ProductLicense license) {
        return licenseStore.isMarkedForResubscribe(license);
    }

    @Override
    public final void addToResubscribeList(ProductLicense license) {
        licenseStore.markForResubscribe(license);
    }

    @Override
    public List<ProductLicense> unsubscribeLicense(ProductLicense subscribedLicense) {
        // The cast picks the unsubscribe overload that takes a String, passing no extra value.
        return unsubscribe(subscribedLicense, (String) null);
    }

    @Override
    public List<ProductLicense> getLicensesFromServer(String extra) {
        // Missing preferences are only logged; the call still goes to the base class.
        if (prefs == null)
            log.warn("moboSharedPref is not set!!!");
        return super.getLicensesFromServer(extra);
    }

    @Override
    public final void refresh() {
        Intent startIt = null;
        // Only SECURE_WIFI has a retry service; any other category throws IllegalStateException
        // and starts nothing.
        switch (category) {
            case SECURE_WIFI:
                startIt = new Intent(context, SecureWifiRetryServerIntentService.class);
                break;
            default:
                throw new IllegalStateException("could not find class for category " + category.name());
        }
        ServiceStarter.startServiceCompat(context, startIt, cacheManager);
    }

    /**
     * Parses the response code out of the Bundle.
     *
     * @param extras Bundle as posted.
     * @return response code corresponding to what was posted in the Bundle.
     */
    protected final BillingResponse parseResponseCode(final Bundle extras) {
        // A missing code counts as OK. Integer and Long values are accepted; a Long is narrowed to
        // int, so 7L gives code 7. Any other type gives ERROR.
        Object responseCode = extras.get("RESPONSE_CODE");
        if (responseCode == null) {
            return BillingResponse.BILLING_RESPONSE_RESULT_OK;
        } else if (responseCode instanceof Integer) {
            log.debug("responseCode from bundle: " + responseCode);
            return BillingResponse.fromCode((Integer) responseCode);
        } else if (responseCode instanceof Long) {
            int code = (int) ((Long) responseCode).longValue();
            log.debug("responseCode from bundle: " + code);
            return BillingResponse.fromCode(code);
        } else {
            log.error("Unexpected type for intent response code: "
                    + responseCode.toString());
            return BillingResponse.BILLING_RESPONSE_RESULT_ERROR;
        }
    }

    /**
     * Parses the response code out of the Intent's extras.
     *
     * @param extras Intent as posted.
     * @return response code corresponding to what was posted in the Intent.
     */
    protected final BillingResponse parseResponseCode(final Intent extras) {
        // Same rules as the Bundle overload, but the intent must carry extras, because getExtras()
        // is dereferenced directly; the Boku provider checks for extras before calling.
        Object responseCode = extras.getExtras().get("RESPONSE_CODE");
        if (responseCode == null) {
            return BillingResponse.BILLING_RESPONSE_RESULT_OK;
        } else if (responseCode instanceof Integer) {
            log.debug("responseCode from intent: " + responseCode);
            return BillingResponse.fromCode((Integer) responseCode);
        } else if (responseCode instanceof Long) {
            int code = (int) ((Long) responseCode).longValue();
            log.debug("responseCode from intent: " + code);
            return BillingResponse.fromCode(code);
        } else {
            log.error("Unexpected type for intent response code: "
                    + responseCode.toString());
            return BillingResponse.BILLING_RESPONSE_RESULT_ERROR;
        }
    }

}
