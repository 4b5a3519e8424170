/*
 * Chooses how long before expiry licenses are checked. It takes the iTunes interval when ITUNES is
 * among the product manager's billing methods, and the general interval otherwise. It also creates
 * a ResubscribeTracker over the same preferences.
 */
package com.velledex.common.billing;

import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.common.cache3.StoreFactory;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.core.Preferences;
import com.velledex.core.logging.LoggerFactory2;

import org.slf4j.Logger;

public class RefreshManager {

    public static final Logger log = LoggerFactory2.INSTANCE.getLogger(RefreshManager.class.getSimpleName());

    private static long lastLicenseCheck = -1L;
    private static long lastRefreshTime = -1L;

    private boolean itunesBilling = false;
    private long checkIntervalMillis = 0L;

    public final ProductManager productInfoService;
    public final Preferences preferences;
    private final StoreFactory dataSourceFactory;
    private ResubscribeTracker refresher;

    public RefreshManager(ProductManager prodInfoService, Preferences preferences, StoreFactory dataSourceFactory) {
        productInfoService = prodInfoService;
        // getBillingMethods reports only the providers already put into ProductManager's
        // billingProviders map. If no ITUNES provider exists yet when this runs, the general
        // interval is chosen.
        for (ProductBillingMethod m : prodInfoService.getBillingMethods()) {
            if (m.equals(ProductBillingMethod.ITUNES)) {
                log.warn("ITUNES billing available");
                itunesBilling = true;
                // The break stops the loop at the first ITUNES match, so the general interval
                // below is never loaded in that case.
                checkIntervalMillis = MoboConfigInstance.get().getGlobal().getiTuneslicenseCheckIntervalBeforeExpirationInMillis();
                break;
            }
        }
        if (!itunesBilling) {
            checkIntervalMillis = MoboConfigInstance.get().getGlobal().getLicenseCheckIntervalBeforeExpirationInMillis();
        }
        this.preferences = preferences;
        this.dataSourceFactory = dataSourceFactory;
        refresher = new ResubscribeTracker(preferences);
    }
}
