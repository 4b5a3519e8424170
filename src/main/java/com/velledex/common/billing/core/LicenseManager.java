/*
 * Keeps a local database of product licenses in step with a remote service reached through
 * MmcCommunications and with a few preference flags. fetchLicenses reads the stored licenses for a
 * product and decides whether to create or refresh rows from the server. It merges server licenses
 * with stored values and writes them back. After a purchase, updateAndSyncAfterPurchase rewrites
 * the stored rows, then can report the purchase on a single-thread executor and hand the result to
 * the subclass through deliverResult. All database work is serialised on one static lock shared by
 * every instance. Subclasses supply the platform purchase flow through the abstract methods.
 */
package com.velledex.common.billing.core;

import com.velledex.ProductLicense;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.agent.messaging.model.ProductCategory;
import com.velledex.agent.messaging.model.ProductForClient;
import com.velledex.common.billing.mmc.MmcCommunications;
import com.velledex.common.billing.mmc.Purchase2;
import com.velledex.common.billing.method.BillingSetupListener;
import com.velledex.common.billing.method.LicenseUpdateListener;
import com.velledex.common.billing.ProductManager;
import com.velledex.common.cache3.HistoryDao;
import com.velledex.common.cache3.StoreFactory;
import com.velledex.common.domain.DomainUtils;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.core.Preferences;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Transformer;
import com.velledex.core.logging.LoggerFactory2;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;

public abstract class LicenseManager {
    protected Logger           log               = LoggerFactory2.INSTANCE.getLogger(LicenseManager.class.getName());

    /**
     * Static, so every LicenseManager in the JVM serialises database work on this one monitor.
     * Java monitors are reentrant, so updateLicenseInDb can call createLicenseInDb while holding
     * it.
     */
    protected final static Object lock           = new Object();

    protected NetworkProbe                client;
    protected HistoryDao             dataSource; // database
    protected int              statusCode;
    protected MmcCommunications purchaseQuery;
    /**
     * Instance-level listener, separate from the per-call listeners passed to the purchase
     * methods. processPurchaseAsync notifies it, with a null list, in addition to the per-call
     * one.
     */
    protected LicenseUpdateListener callback;
    public ProductCategory          category;
    protected final String     responseCodeKey   = "RESPONSE_CODE";
    /**
     * A single worker thread, so queued tasks such as purchase reports run one at a time in
     * submission order.
     */
    protected ExecutorService  executor          = null;
    protected ProductLicense   pendingLicense    = null;
    /**
     * Set by fetchLicenses: false once the database already holds licenses for the product, true
     * while rows still have to be created from the server.
     */
    protected boolean          serverSyncNeeded  = true;
    public ProductManager       refreshListener;

    public Preferences prefs;
    /**
     * Static and reassignable; typeKeyFor returns whichever values these hold at call time.
     */
    public static String    oneTimeType       = MmcCommunications.INAPP_KEY;
    public static String    subscriptionType  = MmcCommunications.SUBS_KEY;

    /**
     * The HistoryDao is taken from the store factory once here. Each instance owns its own
     * executor thread until shutdown is called.
     */
    public LicenseManager(NetworkProbe client, StoreFactory dataSource, Preferences prefs,
                          MmcCommunications outgoing, ProductCategory category) {

        this.client = client;
        this.prefs = prefs;
        this.dataSource = dataSource.getHistoryDao();
        purchaseQuery = outgoing;
        this.category = category;
        this.executor = Executors.newSingleThreadExecutor();

    }

    public void shutdown() {
        // shutdownNow interrupts a running task and drops queued ones, such as pending purchase
        // reports. The executor cannot take work afterwards, so later purchase syncs on this
        // instance will be rejected.
        executor.shutdownNow();
    }

    public List<ProductLicense> unsubscribeLicense(ProductLicense license) {
        return unsubscribeProduct(license, null, false);
    }

    /**
     * Hides every license at or below the purchased level: buying a level 200 license marks level
     * 100 and 200 rows unavailable but leaves level 300 rows on sale.
     */
    private void disableAvailability(ProductLicense current, int purchaseType) {

        if (current.licenseLevel <= purchaseType) {
            log.warn("set license available for purchase to false: " + current.licenseId);
            current.availableForPurchase = false;
        }
    }

    /**
     * Acts only on the purchased license's own row. Levels 100, 200 and 300 pass 1 in the fourth
     * offset slot, 1 in the first, and 12 in the first, counted from now. For any other level the
     * purchase keeps its current expiration, which is still copied to the stored row.
     */
    private void extendPurchasedExpiration(ProductLicense purchase, ProductLicense current) {

        if (purchase.licenseId.equals(current.licenseId)) {
            if (purchase.licenseLevel == 100) {
                purchase.setExpirationDate(
                        DomainUtils.offsetDate(new Date(System.currentTimeMillis()), null, null, 1, null, null, null, null),
                        true);
            } else if (purchase.licenseLevel == 200) {
                purchase.setExpirationDate(
                        DomainUtils.offsetDate(new Date(System.currentTimeMillis()), 1, null, null, null, null, null, null),
                        true);
            } else if (purchase.licenseLevel == 300) {
                purchase.setExpirationDate(
                        DomainUtils.offsetDate(new Date(System.currentTimeMillis()), 12, null, null, null, null, null, null),
                        true);
            }
            current.setExpirationDate(purchase.expirationDate, true);
            log.warn("update expiration time for purchased: " + purchase.licenseId + ", to: " + purchase.expirationDate);
        }
    }

    /**
     * Updates the stored licenses after a purchase, extending the expiration
     * time of the purchased license.
     *
     * @param purchase The original purchase object
     * @param purchased The ProductLicense object purchased
     */
    public void onPurchase(Purchase2 purchase, ProductLicense purchased, LicenseUpdateListener callback,
            boolean synchAfterPurchase, int purchaseType) {

        // Always extends the expiration, unlike a direct call to updateAndSyncAfterPurchase, which
        // can skip it.
        updateAndSyncAfterPurchase(purchase, purchased, callback, true, synchAfterPurchase, purchaseType);
    }

    public final void updateAndSyncAfterPurchase(Purchase2 purchase, ProductLicense purchased,
            LicenseUpdateListener callback, boolean extendExpirationTime, boolean synchAfterPurchase,
            int purchaseType) {

        log.warn("updateAndSyncLicenseAfterPurchase");

        boolean result = true;
        List<ProductLicense> currentDB = getLicensesFromDb(purchased.productId);
        for (ProductLicense current: currentDB) {
            // For each stored row of the product: withdraw it from sale if its level is not above
            // the purchase, extend the purchased one, and clear its cancellation.
            disableAvailability(current, purchased.licenseLevel);
            if (extendExpirationTime) {
                extendPurchasedExpiration(purchased, current);
            }
            if (current.licenseId.equals(purchased.licenseId)) {
                // A zero cancelledDate makes syncCancelledPreference, run during the database
                // update, drop this license from the CANCELLED_LICENSES set.
                current.cancelledDate = 0;
            }
        }

        // Each row is updated, or inserted when the update does not hit exactly one row. A false
        // result means at least one license failed.
        result = updateLicensesInDb(currentDB);
        if (!result) {
            log.error(
                    "error updating licenses after purchase. If the server can't record the license, this purchase will become unknown. license purchased: "
                            + purchased.licenseId);
        } else {
            log.warn("licenses updated successfully in local db.");
        }
        // Set regardless of whether the database write succeeded.
        prefs.setBoolean(PreferenceKey.LICENSE_ACTIVE,true);

        if (synchAfterPurchase) {
            // Returns at once; the server report and listener callbacks happen later on the
            // executor thread.
            processPurchaseAsync(purchase, purchased, callback, purchaseType);
        }
    }

    protected void processPurchaseAsync(final Purchase2 purchase, final ProductLicense purchased, final LicenseUpdateListener callback,
            final int purchaseType) {

        // Checked before queuing so the failure is thrown on the caller's thread instead of being
        // lost inside the executor task.
        if (purchase == null) {
            throw new NullPointerException("purchase cannot be null.");
        }
        executor.execute(new Runnable() {

            @Override
            public final void run() {

                BillingResponse result = null;
                List<ProductLicense> newList = queryPurchasedLicenses(purchase, purchased);

                // Both branches report OK. When the server returns no licenses, the stored list
                // for the product is delivered instead of the server's.
                if (newList != null && newList.size() > 0) {
                    result = BillingResponse.BILLING_RESPONSE_RESULT_OK;
                    boolean result2 = updateLicensesInDb(newList);
                    if (!result2) {
                        log.error("could not update licenses in db.");
                    }
                } else {
                    result = BillingResponse.BILLING_RESPONSE_RESULT_OK;
                    newList = getLicensesFromDb(purchased.productId);
                }
                if (LicenseManager.this.callback != null) {
                    LicenseManager.this.callback.onLicensesLoaded(result, null);
                }
                // The per-call listener gets the list through deliverResult, which subclasses
                // implement.
                notifyResult(callback, result, newList);
            }
        });
    }

    /**
     * Level 100 maps to the one-time type, levels 200 and 300 to the subscription type, and any
     * other level to null.
     */
    public static String typeKeyFor(ProductLicense license) {
        switch (license.licenseLevel) {
            case 100:
                return oneTimeType;
            case 200:
            case 300:
                return subscriptionType;
        }
        return null;
    }

    /**
     * Empty hook for subclasses.
     */
    public void onLicenseUpdated(ProductLicense newLicense) {

    }

    /**
     * Wraps the list of licenses in a transformer and passes it on to
     * deliverResult together with the listener and the BillingResponse.
     *
     * @param listener Callback for license updates
     * @param result The BillingResponse event
     * @param dbFinal The list of licenses to pass to the listener
     */
    public final void notifyResult(final LicenseUpdateListener listener, final BillingResponse result,
            final List<ProductLicense> dbFinal) {

        // The list is wrapped so deliverResult receives it as a Transformer; calling func on it
        // returns this same list.
        deliverResult(listener, result, new ListCallback(dbFinal));

    }

    public final List<ProductLicense> queryPurchasedLicenses(Purchase2 purchase, ProductLicense currentLicense) {

        // Argument order is license first, then purchase. fetchLicenses passes a null purchase
        // when it only reports a stored license.
        return purchaseQuery.purchase(currentLicense, purchase);
    }

    /**
     * Always asks fetchLicenses to apply the stored expiration and cancellation onto server
     * licenses.
     */
    public List<ProductLicense> getLicenses2(String productId, boolean periodicCheck) {

        return fetchLicenses(productId, periodicCheck, true);
    }

    /**
     * Ignores its input and returns the same list reference it was built with, so later changes to
     * that list show through.
     */
    final static class ListCallback implements Transformer<Void, List<ProductLicense>> {

        final List<ProductLicense> licenses;

        public ListCallback(List<ProductLicense> licenses) {

            this.licenses = licenses;
        }

        @Override
        public final List<ProductLicense> func(Void inObject) {

            return licenses;
        }
    }

    /**
     * Reads the last checked expiration stored for the license's level and reports staleness when
     * it differs from the license's expiration. With a stored 1000 and an expirationDate of 2000
     * it returns true. For a level other than 100, 200 or 300 the compared value stays -1, so the
     * result is true unless expirationDate is -1.
     */
    protected final boolean isExpirationStale(ProductLicense license) {

        long lastServerCheckPrefValue = -1l;
        switch (license.licenseLevel) {
            case 100:
                lastServerCheckPrefValue =
                        prefs.getLong(PreferenceKey.LAST_SECURE_WIFI_SINGLE_EXPIRATION_CHECKED);
                break;
            case 200:
            case 300:
                lastServerCheckPrefValue =
                        prefs.getLong(PreferenceKey.LAST_SECURE_WIFI_SUB_EXPIRATION_CHECKED);
                break;
        }
        return lastServerCheckPrefValue != license.expirationDate;
    }

    /**
     * fetchLicenses passes its checkSubs flag as periodicCheck. When it is false the stored
     * expiration overrides the server's, and the stored cancellation does too unless the server
     * marks the license resubscribed. When it is true the server values stand.
     */
    protected void setupMmcLicenseFromDb(ProductLicense mmcLicense, ProductLicense dbLicense,
            boolean periodicCheck) {
        log.warn("lastExp: {} setupMMCLicensesFromDB  dbLastDt: {}", mmcLicense.bokuServiceId,
                dbLicense.lastExpirationDate);
        if (!periodicCheck) {
            mmcLicense.setExpirationDate(dbLicense.expirationDate, true);
            if (!mmcLicense.resubscribed) {
                mmcLicense.cancelledDate = dbLicense.cancelledDate;
            }
        }
    }

    /**
     * Hook that subclasses can override. A true result makes fetchLicenses mark the merged license
     * resubscribed and clear its cancellation.
     */
    public Boolean handleEvent(ProductLicense license) {

        return false;
    }

    public static String getDefaultKey() {

        return "";
    }

    /**
     * Runs in two locked phases with the server call between them, outside the lock. A read
     * finding no rows leads to creating them from the server. Expired, stale rows, or a
     * periodicCheck of true, lead to updating them. Otherwise the stored list is returned
     * unchanged.
     */
    public final List<ProductLicense> fetchLicenses(String productId, boolean periodicCheck, boolean checkSubs) {

        List<ProductLicense> newDBList = null;
        List<ProductLicense> mmcList = null;
        boolean needCreate = false;
        boolean needUpdate = periodicCheck;

        // Returns null, not an empty list, while the client is disabled; callers must allow for
        // that.
        if (prefs.getBoolean(PreferenceKey.MMC_CLIENT_DISABLED)) {
            return null;
        }

        synchronized (lock) {
            newDBList = getLicensesFromDb(productId);

            if (newDBList != null && newDBList.size() > 0) {
                // db was initialized, don't do sync server.
                serverSyncNeeded = false;
                log.warn("licenses from db: " + newDBList.size());
                for (ProductLicense license : newDBList) {
                    log.debug(license.toString());
                    // An update is needed once any stored license is expired, has a positive
                    // expiration and no longer matches the last checked value for its level.
                    if (license.isExpired() && license.expirationDate > 0
                            && isExpirationStale(license)) {
                        needUpdate |= true;

                    }
                    if (license.expirationState
                            != ProductLicense.ExpirationState.NOT_NEEDED) {
                        switch (license.expirationState) {
                            // Reports the stored license to the server in the background. The
                            // returned list is discarded, so this call changes no stored row.
                            case PURCHASE:
                                log.warn("Reporting purchase to MMC");
                                final ProductLicense l = license;

                                executor.execute(new Runnable() {

                                    @Override
                                    public void run() {

                                        queryPurchasedLicenses(null, l);
                                    }
                                });
                                break;
                            default:
                                break;
                        }
                    } else {
                        log.debug("Reporting not needed for: {}", license.bokuServiceId);
                    }
                }

            } else {
                // Reached also when the database could not be opened, since getLicensesFromDb then
                // returns null.
                log.warn("no licenses found in DB, getting them from server.");
                serverSyncNeeded = true;
                needCreate = true;
                needUpdate = false;
            }
        }

        log.warn("getLicenses(String productId) needCreate: " + needCreate + ", needUpdate: "
                + needUpdate + ", useMMCExpiration: " + checkSubs);

        if (needCreate || needUpdate) {

            // Called without the lock held, so a slow server does not block other threads'
            // database access.
            mmcList = getLicensesFromServer(productId);

        } else {
            return getLicensesFromDb(productId); // nothing to update, exit here;
        }

        synchronized (lock) {
            // Re-read because another thread may have filled the table while the lock was
            // released.
            newDBList = getLicensesFromDb(productId);
            if (needCreate) {
                // need to check again if db was initialized, if so, don't sync
                // with server
                if (newDBList != null && newDBList.size() > 0) {
                    // If another thread created the rows meanwhile, needCreate and needUpdate are
                    // both false here, so the server list is dropped and the freshly read stored
                    // list is returned.
                    needCreate = false;
                } else {
                    needCreate = true;
                }
                serverSyncNeeded = needCreate;
            }
            if (needCreate || needUpdate) {
                if (mmcList != null && mmcList.size() > 0) {
                    log.warn("licenses from server: {}", mmcList.size());

                    for (ProductLicense mmcLicense : mmcList) {

                        if (newDBList != null && newDBList.size() > 0) {
                            for (ProductLicense dbLicense : newDBList) {
                                // Pairs server and stored licenses by licenseId ignoring case,
                                // taking only the first stored match.
                                if (dbLicense.licenseId.equalsIgnoreCase(mmcLicense.licenseId)) {
                                    setupMmcLicenseFromDb(mmcLicense, dbLicense, checkSubs);
                                    if (handleEvent(mmcLicense)){
                                        mmcLicense.resubscribed = true;
                                        mmcLicense.cancelledDate = 0;
                                    }
                                    break;
                                }
                            }
                        }
                        log.debug(mmcLicense.toString());
                        // Only subscription levels 200 and 300 are passed to the resubscribe hook,
                        // and only when marked resubscribed.
                        if (mmcLicense.licenseLevel == 200 || mmcLicense.licenseLevel == 300) {
                            log.warn("Subscription license: {} resubscribed: {} ",
                                    mmcLicense.licenseId,
                                    mmcLicense.resubscribed);
                            if (mmcLicense.resubscribed) {
                                log.warn("Adding local icense: {} to resubscribe list",
                                        mmcLicense.licenseId);
                                addToResubscribeList(mmcLicense);
                            }
                        }
                        // Creates rows on first load, otherwise updates them. A license that is
                        // new on the server during an update still gets inserted through
                        // updateLicenseInDb's fallback.
                        if (needCreate) {
                            boolean result = createLicenseInDb(mmcLicense);
                            if (!result) {
                                log.error(
                                        "could not create: " + mmcLicense.licenseId
                                                + ", in the db.");
                            }
                        } else {
                            if (needUpdate) {
                                boolean result = updateLicenseInDb(mmcLicense);
                                if (!result) {
                                    log.error(
                                            "could not update: " + mmcLicense.licenseId
                                                    + ", in the db.");
                                }
                            }

                        }
                    }
                } else {
                    log.info("No licenses available from mmc.");
                }
                // The merged server list is returned even when it is empty. Only a null server
                // list falls through to the stored list.
                if (mmcList != null) {
                    return mmcList;
                }

            }

        }

        return newDBList;
    }

    public abstract void initialize(BillingSetupListener setup);

    protected abstract void deliverResult(LicenseUpdateListener listener, BillingResponse result, Transformer<Void, List<ProductLicense>> callback);

    public abstract void onResponse(Object purchaseResult);

    public abstract boolean onActivityResult(int requestCode, int resultCode, Object data);

    public abstract void dispose();

    public abstract ProductBillingMethod getBillingMethod();

    /**
     * Starts the purchase of a license.
     *
     * @param product The product to be purchased
     * @param target  The ProductLicense target to be purchased
     */
    public abstract boolean purchaseProduct(ProductForClient product, ProductLicense target, String tokenOrUserEmail, int purchaseType,
            LicenseUpdateListener callback);

    public abstract boolean restoreLicenses(List<ProductLicense> updatedLicense);

    public abstract void refresh();

    /**
     * Returns null until PURCHASE_TO_MMC_STATE_KNOWN is true. fetchLicenses then falls back to the
     * stored list.
     */
    public List<ProductLicense> getLicensesFromServer(String productId) {

        if (!prefs.getBoolean(PreferenceKey.PURCHASE_TO_MMC_STATE_KNOWN)) {
            return null;
        }

        List<ProductLicense> licenses = null;
        log.warn("getLicensesFromServer, productId: " + productId);
        licenses =  purchaseQuery.getLicenses(productId);
        return licenses;
    }

    /**
     * Opens the data source on every call and returns null if opening or reading throws
     * SQLException.
     */
    public final List<ProductLicense> getAllLicensesFromDb() {

        synchronized (lock) {
            try {
                dataSource.open();
            } catch (SQLException e1) {
                log.error("could not open license data source", e1);
                return null;
            }
            try {
                List<ProductLicense> licenses = dataSource.getLicenses();
                return licenses;

            } catch (SQLException e) {
                log.error("SQLException accessing licenseDataSource", e);
                return null;
            }
        }
    }

    /**
     * Same open-then-read pattern as getAllLicensesFromDb, limited to one product. Null means a
     * database error, not an empty product.
     */
    public final List<ProductLicense> getLicensesFromDb(String productId) {

        synchronized (lock) {
            try {
                dataSource.open();
            } catch (SQLException e1) {
                log.error("could not open license data source", e1);
                return null;
            }
            try {
                log.warn("getLicensesFromDB, productId: " + productId);
                return dataSource.getLicensesByProduct(productId);

            } catch (SQLException e) {
                log.error("SQLException accessing licenseDataSource", e);
                return null;
            }
        }
    }

    /**
     * Non-short-circuit &= keeps updating the remaining licenses after a failure. An empty list
     * returns true.
     */
    public final boolean updateLicensesInDb(List<ProductLicense> newList) {

        boolean result = true;
        for (ProductLicense license: newList) {
            result &= updateLicenseInDb(license);
        }

        return result;
    }

    public final boolean updateLicenseInDb(ProductLicense license) {

        log.warn("updateLicenseInDB: {}  expiration: {} cancel: {} providerExp: {}",
                license.licenseId, license.expirationDate, license.cancelledDate,
                license.lastExpirationDate);
        synchronized (lock) {
            try {
                dataSource.open();
            } catch (SQLException e1) {
                log.error("could not open license data source", e1);
                return false;
            }
            try {
                int count = dataSource.updateLicense(license);
                // Any row count other than 1, including 0 or 2, falls back to an insert. On the
                // insert path, createLicenseInDb already syncs the preference and notifies the
                // listener, so both happen twice.
                if (count == 1 || createLicenseInDb(license)) {
                    syncCancelledPreference(license);
                    if (refreshListener != null) {
                        refreshListener.notifyCallback();
                    }
                    return true;
                } else {
                    log.error("error could not updateLicenseInDB nor create it. rows affected:"
                            + count + " for license: " + license.toString());
                }
            } catch (SQLException e) {
                log.error("SQLException while calling licenseDatasource.update()");
            }
        }
        return false;
    }

    private boolean createLicenseInDb(ProductLicense license) {

        synchronized (lock) {
            try {
                dataSource.open();
            } catch (SQLException e1) {
                log.error("could not open licenseDataSource ", e1);
                return false;
            }
            try {
                // Only SQLException is caught. A null licenseType, productPrice,
                // productBillingMethod, createDate or updateDate throws NullPointerException out
                // of this method.
                dataSource.insertLicense(license.productId, license.licenseId,
                        license.licenseType.toString(), license.licenseDuration, license.licenseName,
                        license.shortDescription, license.longDescription,
                        license.purchaseButtonTextInactive, license.purchaseButtonTextActive,
                        license.productPrice.toString(), license.licenseLevel,
                        license.availableForPurchase ? true: false, license.expirationDate,
                        license.cancelledDate, license.createDate.getTime(),
                        license.updateDate.getTime(), license.bokuServiceId,
                        license.productBillingMethod.toString(), license.promoText01,
                        license.displaySequence, license.trialPeriodMs);

                syncCancelledPreference(license);

                if (refreshListener != null) {
                    refreshListener.notifyCallback();
                }

                return true;
            } catch (SQLException e) {
                log.error("SQLException while creating license", e);
            }
        }
        return false;
    }

    /**
     * Stamps the current time on the object only; the caller must write it to the database.
     */
    protected final ProductLicense markCancelled(ProductLicense license) {

        log.warn("Cancelling license: {}", license.licenseId);
        license.cancelledDate = System.currentTimeMillis();
        return license;
    }

    /*
     * Keeps the cancelled licenses preference in line with the license:
     * a cancelled license with an expiration date is added to the set,
     * a license that is not cancelled is removed from it.
     */
    private void syncCancelledPreference(ProductLicense license) {

        // A license with a positive cancelledDate but no positive expirationDate, or with a
        // negative cancelledDate, matches neither branch and leaves the set unchanged.
        if (license.cancelledDate > 0 && license.expirationDate > 0) {
            Set<String> cset = prefs.getStringSet(PreferenceKey.CANCELLED_LICENSES);
            boolean contains = cset.contains(license.licenseId);
            if (!contains) {
                log.warn("Billing: cancelPref add: {} ", license.licenseId);
                prefs.addToStringSet(PreferenceKey.CANCELLED_LICENSES, license.licenseId);
            }
        } else if (license.cancelledDate == 0) {
            Set<String> cset = prefs.getStringSet(PreferenceKey.CANCELLED_LICENSES);
            boolean contains = cset.contains(license.licenseId);
            if (contains) {
                log.warn("Billing: cancelPref remove: {} ", license.licenseId);

                prefs.removeFromStringSet(PreferenceKey.CANCELLED_LICENSES, license.licenseId);
            }
        }
    }

    /**
     * Empty hook that fetchLicenses calls for resubscribed subscription licenses.
     */
    public void addToResubscribeList(ProductLicense mmcLicense) {

    }

    public final List<ProductLicense> unsubscribe(ProductLicense current, String cancelPref) {

        // Never asks the server to fetch licenses back.
        return unsubscribeProduct(current, cancelPref, false);
    }

    public final List<ProductLicense> unsubscribeProduct(ProductLicense current,
            String cancelPref, boolean fetchLicenses) {

        List<ProductLicense> result = null;

        log.warn("Billing: REMOVE unsubscribe");
        // The server decides which licenses changed. Each one it returns is written locally, and
        // the same list, possibly null or empty, is handed back to the caller.
        result = purchaseQuery.unsubscribe(current.productId, current.licenseId,
                cancelPref, fetchLicenses);
        if (result != null && result.size() > 0) {
            for (ProductLicense license: result) {
                boolean result2 = updateLicenseInDb(license);
                if (!result2) {
                    log.error("unsubscribe: error while updating for: " + license.toString());
                }
            }
        } else {
            log.error("there was a problem trying to unsubscribe productId: "
                    + current.productId
                    + ", licenseId: "
                    + current.licenseId);
        }

        return result;
    }

}
