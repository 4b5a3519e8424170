/*
 * Builds the license manager for a requested billing method. create first checks the global
 * configuration and returns null for a method it does not list as supported. It then builds a
 * Google Play or Boku provider wired to this factory's context, preferences, product source,
 * category and cache manager. The activity must be given to setActivity before create, because it
 * is copied into each new provider when that provider is built; a later setActivity does not reach
 * providers already made.
 */
package com.velledex.billing.google;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.agent.messaging.model.ProductCategory;
import com.velledex.cache4.BillingSettings;
import com.velledex.cacheengine.manager.ServiceStateChecker;
import com.velledex.common.billing.core.AbstractBilling;
import com.velledex.common.billing.core.LicenseManager;
import com.velledex.common.billing.method.BillingSetupListener;
import com.velledex.common.billing.mmc.DefaultCommunicationsFactory;
import com.velledex.common.cache3.StoreFactory;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.core.Preferences;

import java.util.Arrays;

public final class BillingProviderFactory extends AbstractBilling {

    final protected ServiceStateChecker cacheManager;
    final protected Context context3;
    protected final BillingSettings settings;
    protected Activity activity;

    public BillingProviderFactory(final Context context, final NetworkProbe probe, final StoreFactory stores, final Preferences prefs, final DefaultCommunicationsFactory mmc,
                                  final ServiceStateChecker cacheManager, final BillingSettings settings, final ProductCategory category) {
        super(probe, stores, prefs, mmc, category);
        this.context3 = context;
        this.cacheManager = cacheManager;
        this.settings = settings;
    }

    @Override
    public final LicenseManager create(ProductBillingMethod lfp, final boolean useStore) {
        AbstractBillingProvider provider = null;

        final GlobalConfig mobo = MoboConfigInstance.get().getGlobal();
        // When the configuration has no supported-methods map, an empty array is logged instead.
        logger.debug("Billing methods supported: {}", Arrays.toString(mobo.getSupportedBillingMethods() != null ? mobo.getSupportedBillingMethods().values().toArray() : new String[0]));
        boolean isSupported = true;
        if (!mobo.isBillingProviderSupported(lfp)) {
            logger.warn("Billing method {} not supported!", lfp);
            isSupported = false;
        }
        if (!isSupported) return null;
        // Any method other than these two leaves provider null, so create returns null for it as
        // well.
        switch (lfp) {
            case GOOGLE_PLAY_STORE:
                logger.debug("getBillingProvider: GOOGLE_PLAY_STORE");
                provider = new GooglePlayBillingProvider(context3, client, context, prefs, productSource.create(useStore), category, cacheManager);
                provider.setActivity(activity);
                try {
                    // Gives the calling thread a Looper if it has none before initialize runs;
                    // Looper.prepare throws when the thread already has one, and the catch lets
                    // that case go on.
                    Looper.prepare();
                } catch (Exception e) {
                    // the current thread already has a Looper
                }
                // Only the Google provider is initialized here, with no listener; the Boku
                // provider is returned without calling initialize.
                provider.initialize((BillingSetupListener) null);
                break;
            case SPRINT_BOKU_SERVICE:
                logger.debug("getBillingProvider: SPRINT_BOKU_SERVICE");
                provider = new BokuBillingProvider(context3, client, context, prefs, productSource.create(useStore), category, settings, cacheManager);
                provider.setActivity(activity);
                break;
        }
        return provider;
    }

    public final void setActivity(Activity previous) {
        activity = previous;
    }

}
