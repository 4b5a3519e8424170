/*
 * Base for BillingFactory implementations: the constructor stores the network probe, store
 * factory, preferences, communications factory and product category as protected fields.
 * Subclasses supply create(), which returns a LicenseManager for a given billing method.
 */
package com.velledex.common.billing.core;

import com.velledex.agent.messaging.model.ProductCategory;
import com.velledex.common.cache3.StoreFactory;
import com.velledex.common.billing.mmc.CommunicationsFactory;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.core.Preferences;
import com.velledex.core.logging.LoggerFactory2;

import org.slf4j.Logger;

public abstract class AbstractBilling implements BillingFactory {
    /**
     * Registered under LicenseManager's class name, the same name LicenseManager's own log uses,
     * so both write to one logger.
     */
    public static final Logger logger            = LoggerFactory2.INSTANCE.getLogger(LicenseManager.class.getName());
    protected NetworkProbe client;
    protected StoreFactory context;

    protected Preferences              prefs;
    protected CommunicationsFactory productSource;
    protected final ProductCategory category;

    public AbstractBilling(NetworkProbe client, StoreFactory context, Preferences prefs, CommunicationsFactory productSource, ProductCategory category) {

        this.client = client;
        this.context = context;
        this.prefs = prefs;
        this.productSource = productSource;
        this.category = category;
    }
}
