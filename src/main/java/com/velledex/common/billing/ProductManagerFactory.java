/*
 * Builds ProductManager instances that share one set of collaborators and one list of billing
 * methods. The constructor reads the supported method names from the global configuration once, so
 * that configuration must be available when the factory is built. Each call to
 * createProductManager then adds only the category and a new communications object.
 */
package com.velledex.common.billing;

import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.agent.messaging.model.ProductCategory;
import com.velledex.common.billing.core.BillingFactory;
import com.velledex.common.billing.mmc.CommunicationsFactory;
import com.velledex.common.cache3.StoreFactory;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.cache4.BillingSettings;
import com.velledex.core.Preferences;
import com.velledex.core.SettingDefaults;
import com.velledex.core.logging.LoggerFactory2;

import java.util.Collection;

import org.slf4j.Logger;

public class ProductManagerFactory {

    private static final Logger log = LoggerFactory2.INSTANCE.getLogger(ProductManagerFactory.class.getSimpleName());
    protected final BillingFactory billingProviderFactory;
    protected final NetworkProbe licenseService;
    protected final Preferences preferences;
    protected final StoreFactory dataSources;
    protected final BillingSettings serverApi;
    protected final CommunicationsFactory billingAccessor;
    protected final SettingDefaults billingSettings;
    protected final String factoryName;
    protected final ProductBillingMethod[] billingMethods;
    public ProductManagerFactory(
            String factoryName,
            NetworkProbe licenseService, BillingFactory billingFactory,
            StoreFactory dataSources,
            Preferences preferences,
            BillingSettings serverApi,
            CommunicationsFactory billingAccessorFactory,
            SettingDefaults billingSettings) {

        this.factoryName = factoryName;

        this.billingProviderFactory = billingFactory;

        this.licenseService = licenseService;
        this.preferences = preferences;

        this.dataSources = dataSources;
        this.serverApi = serverApi;
        this.billingAccessor = billingAccessorFactory;
        this.billingSettings = billingSettings;

        // supported billing methods come from the global configuration
        Collection<?> c = MoboConfigInstance.get().getGlobal().getSupportedBillingMethods().values();
        // The order of this array is the iteration order of the configured map's values, and
        // ProductManager uses billingMethods[0] as its fallback method. A configured value that is
        // not a String makes toArray throw ArrayStoreException.
        String[] supportedMethods = c.toArray(new String[0]);
        billingMethods = new ProductBillingMethod[supportedMethods.length];
        for (int i = 0; i < supportedMethods.length; i++) {
            // A name that matches no enum constant makes valueOf throw IllegalArgumentException,
            // so the factory cannot be built. For example, configured values of GOOGLE_PLAY_STORE
            // and ITUNES give an array of length 2 holding those two constants.
            billingMethods[i] = ProductBillingMethod.valueOf(supportedMethods[i]);
        }

    }

    public final ProductManager createProductManager(ProductCategory category, boolean waitForAgent) {
        log.warn("creating new ProductManager");
        // Every manager gets the same billingMethods array reference, and ProductManager keeps it
        // without copying. Only the communications object is new for each call, made with the
        // given waitForAgent flag.
        return new ProductManager(
                billingProviderFactory, licenseService, dataSources, billingAccessor.create(waitForAgent), category, billingMethods, preferences, serverApi, billingSettings);
    }

}
