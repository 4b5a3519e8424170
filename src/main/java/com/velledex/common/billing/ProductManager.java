package com.velledex.common.billing;

import com.velledex.ProductLicense;
import com.velledex.agent.messaging.model.LicenseType;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.agent.messaging.model.ProductCategory;
import com.velledex.agent.messaging.model.ProductForClient;
import com.velledex.common.billing.core.BillingFactory;
import com.velledex.common.billing.core.BillingResponse;
import com.velledex.common.billing.core.LicenseManager;
import com.velledex.common.billing.core.error.BillingException;
import com.velledex.common.billing.method.BillingMarker;
import com.velledex.common.billing.method.BillingState;
import com.velledex.common.billing.method.LicenseUpdateListener;
import com.velledex.common.billing.mmc.MmcCommunications;
import com.velledex.common.cache3.HistoryDao;
import com.velledex.common.cache3.ProductDao;
import com.velledex.common.cache3.StoreFactory;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.cache4.BillingSettings;
import com.velledex.core.Callback;
import com.velledex.core.Preferences;
import com.velledex.core.PreferenceKey;
import com.velledex.core.SettingDefaults;
import com.velledex.q.error.DetailException;
import com.velledex.core.logging.LoggerFactory2;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;

/**
 * Loads products and licenses for one category across the configured billing methods and keeps one
 * cached provider per method.
 */
public class ProductManager {

    public static final Logger log = LoggerFactory2.INSTANCE.getLogger(ProductManager.class.getSimpleName());
    /**
     * Static, so every ProductManager shares it; it serializes NAI checks and product DB create or
     * update steps across instances.
     */
    private static final Object lock = new Object();

  // --------------------------------------------------------------------------------
  //   data
  // --------------------------------------------------------------------------------

  public BillingFactory billingProviderFactory;
  public MmcCommunications deviceInfo;
  public Set<ProductForClient> products;

  protected final ProductCategory category;
  private ProductBillingMethod[] billingMethods;
  protected final Preferences preferences;
  protected BillingSettings serverApi;

  protected StoreFactory dataSources;

  private ExecutorService executor;
  private ProductDao productDataSource;
  private HistoryDao licenseDataSource;
  private final SettingDefaults billingSettings;

  /**
   * Values that begin with this prefix and are no longer than it are never written to preferences
   * by saveNai.
   */
  String naiPlaceholderPrefix = "-1@";  // NAIs starting with this prefix are placeholders and are not saved

  private String phoneStatePermission = "android.permission.READ_PHONE_STATE";

  /**
   * Reset on each fetchProduct call, so it only reflects the most recent billing method that was
   * fetched.
   */
  private boolean foundInDb; // set to true if NAIs were matched and products were fetched from the DB correctly
  private Callback<Void> refreshCallback;

  public Map<String, LicenseManager> billingProviders;
  protected NetworkProbe licenseService;

  // --------------------------------------------------------------------------------
  //   constructor
  // --------------------------------------------------------------------------------

  public ProductManager(BillingFactory billingFactory, NetworkProbe licenseService,
                        StoreFactory dataSources, MmcCommunications deviceInfo, ProductCategory category,
                        ProductBillingMethod[] billingMethods, Preferences preferences,
                        BillingSettings srvApi, SettingDefaults billingSettings) {
    billingProviders = new HashMap<>();
    this.billingProviderFactory = billingFactory;
    this.deviceInfo = deviceInfo;
    this.category = category;
    this.billingMethods = billingMethods;
    this.preferences = preferences;

    serverApi = srvApi;
    this.dataSources = dataSources;
    this.licenseService = licenseService;

    // One background thread; shutdown stops it with shutdownNow, which interrupts any running
    // task.
    executor = Executors.newSingleThreadExecutor();

    productDataSource = dataSources.getProductDao();
    licenseDataSource = dataSources.getHistoryDao();
    this.billingSettings = billingSettings;

    log.warn("ProductManager constructor called");
    log.warn("billingProviderFactory class: {}", billingFactory.getClass().getName());
    for (ProductBillingMethod b: billingMethods) {
      log.warn("billingMethod: " + b);
    }
  }

  /**
   * determine the code for the billing method of this license
   */
  public static int getBillingMethodCode(ProductLicense license) {
    // Unknown or unlisted billing methods map to -1, so callers must treat -1 as no code.
    int code;
    switch (license.productBillingMethod) {

      case GOOGLE_PLAY_STORE:
        code = 19573;
        break;
      case SPRINT_BOKU_SERVICE:
        code = 19574;
        break;
      case SPRINT_PREMIUM_SERVICE:
        code = 19576;
        break;
      default:
        code = -1;
    }
    return code;
  }

  // --------------------------------------------------------------------------------
  //   methods for refresh notification
  // --------------------------------------------------------------------------------

  public final void notifyCallback() {
    // Does nothing until a refresh callback is set; the callback is given null because its type is
    // Void.
    if (refreshCallback != null) {
      refreshCallback.callback(null);
      return;
    }
    return;
  }

  public final void shutdown() {
    // The executor is stopped before providers, so no queued task can reach a provider after it
    // has shut down.
    executor.shutdownNow();
    shutdownProviders();
  }

  private void shutdownProviders() {

    if (billingProviders != null) {
      for (LicenseManager p : billingProviders.values()) {
        p.shutdown();
      }
    }
  }

  public final LicenseManager getBillingProvider(ProductBillingMethod pbm) {

    log.warn("getAvailableBillProvider for {}", pbm);
    // Creates the provider on first use, so a null result means the factory's provider reports a
    // different billing method name than the one requested.
    initBillingProvider(pbm);
    if (billingProviders != null) {
      LicenseManager p = billingProviders.get(pbm.name());
      if (p != null) {
        // Every caller that fetches a provider rebinds its refresh listener to this manager.
        p.refreshListener = this;
        return p;
      }
    }
    log.error("could not return billing provider");
    return null;
  }

  public final void purchase(ProductForClient product, ProductLicense parentLicense, String payload, int requestCode, LicenseUpdateListener listener) {

    LicenseManager billingProvider = getBillingProvider(parentLicense.productBillingMethod);
    if (billingProvider == null) {
      log.error ("could not get billing provider for billing method {} in order to purchase", parentLicense.productBillingMethod);
      // The listener is still told on failure, with no licenses, so the caller is never left
      // waiting.
      listener.onLicensesLoaded(BillingResponse.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
      return;
    }
    log.debug("purchase: billingProvider={}",billingProvider.getBillingMethod().toString());
    billingProvider.purchaseProduct(product, parentLicense, payload, requestCode, listener);
  }

  // --------------------------------------------------------------------------------
  //     helper methods
  // --------------------------------------------------------------------------------
  public final List<ProductForClient> getLocalProducts() {

    List<ProductForClient> products;

    try {
      productDataSource.open();
      products = productDataSource.findByCategory(category);
    } catch (SQLException e) {
      log.error("SQLException accessing productDataSource", e);
      // Null means the DB could not be read, which differs from an empty list meaning no products.
      products = null;
    }
    return products;
  }

  private boolean updateProductInDb(ProductForClient product) {

    boolean updated = false;
    int rowsUpdated;

    try {
      productDataSource.open();
      rowsUpdated = productDataSource.updateProduct(product);

      // Any count but exactly one row counts as not updated, zero or duplicates alike.
      if (rowsUpdated != 1) {
        log.warn("Updated products DB, " + rowsUpdated + " number of rows affected for product: " + product.getProductId());
      }
      else
        updated = true;

    } catch (SQLException e) {
      log.error("SQLException ", e);

    }
    return updated;
  }

  private boolean createProductInDb(ProductForClient product) {
    boolean created = false;

    try {
      log.warn("createProductInDB billingMethod: {}", product.getProductBillingMethod());
      productDataSource.open();
      // createDate, updateDate and billing method must be non-null or this throws
      // NullPointerException, which is not caught.
      productDataSource.insertProduct(product.getProductId(), product.getProductName(), product.getOid(), product.getShortDescription(), product.getLongDescription(), product.getTermsAndConditions(),
              product.getProductCategory().toString(), product.getCreateDate().getTime(), product.getUpdateDate().getTime(), product.getProductBillingMethod().name());
       created = true;
    } catch (SQLException e) {
      log.error("error, SQLException", e);

    }
    return created;
  }

  /**
   * Returns the product information as a BillingState containing the
   * licenses and products found for each supported billing method.
   * <p>
   * The forceUpdate flag is passed on when fetching products and licenses.
   *
   * @param forceUpdate
   * Whether to force the products and licenses to be updated.
   *
   * @return A BillingState containing licenses and products.
   *
   * @throws BillingException
   * An exception stating the reason an operation did not complete successfully.
   */
  public final BillingState getProductHolder(boolean forceUpdate) throws BillingException {

    BillingState holder = new BillingState();
    List<ProductLicense> licenses = new ArrayList<>();
    Set<ProductForClient> productHolder = new HashSet<>();

    // Starts true and is ANDed with each license's expired flag, so one active license anywhere
    // makes it false for good.
    boolean iteratorExpired = true;
    boolean success = true;

    int currOrder;

    log.warn("Billing: getProductHolder, billing method set? {} as: {} ", preferences.containsPreference(PreferenceKey.BILLING_METHOD, false), preferences.getString(PreferenceKey.BILLING_METHOD));

    ProductBillingMethod pbm;

    if (!forceUpdate && preferences.hasPreference(PreferenceKey.BILLING_METHOD)) {
      // The stored method name must match an enum constant; otherwise valueOf throws
      // IllegalArgumentException.
      pbm = ProductBillingMethod.valueOf(preferences.getString(PreferenceKey.BILLING_METHOD));
    } else {
      // Assumes at least one configured billing method; an empty array throws
      // ArrayIndexOutOfBoundsException.
      pbm = billingMethods[0];
    }
    if (forceUpdate) {
      log.warn("Billing: Billing getProductHolder force update: forcing billing method: {} default: {}",pbm, preferences.getString(PreferenceKey.BILLING_METHOD));
    }
    // The UNKNOWN order is the start point; only methods with a lower selection order replace the
    // stored preference.
    currOrder = ProductBillingMethod.UNKNOWN.getSelectionOrder();

    // retrieve each billingMethod provider
    for (ProductBillingMethod billingMethod : billingMethods) {
      log.warn("getLicenses billingMethod: {}", billingMethod.toString());
      try {
        // Retrieve products assigned to specific category
        ProductForClient product = fetchProduct(forceUpdate, billingMethod);
        if (product == null) {
          continue;
        }
        productHolder.add(product);

        log.warn("Billing: getLicenses productId: " + product.getProductId());
        // A new provider is made here for every call; the cached one is only set up afterwards by
        // initBillingProvider.
        LicenseManager billingProvider = billingProviderFactory.create(billingMethod, deviceInfo.isWaitForAgent());
        List<ProductLicense> listPL = billingProvider.getLicenses2(product.getProductId(), forceUpdate);
        if (listPL == null || listPL.size() <= 0) {
          continue;
        }
        // set the expired boolean variable for all of the licenses
        // only if there is no active license - then set expired
        for (ProductLicense pl: listPL) {
          iteratorExpired &= pl.isExpired();
        }
        // holder.products stays null until after the loop, so this condition is always true inside
        // it.
        if (!iteratorExpired || holder.products == null) {
          // store the billing method if its selection order is lower than the current one
          ProductBillingMethod currPBM = listPL.get(0).productBillingMethod;
          if (currPBM.getSelectionOrder() < currOrder) {
            currOrder = currPBM.getSelectionOrder();  // the current order is updated
            log.warn("getProductHolder setting billing method in preferences: " + currPBM);
            preferences.setString(PreferenceKey.BILLING_METHOD, currPBM.name());
          }
        }
        initBillingProvider(product.getProductBillingMethod());

        licenses.addAll(listPL);

      } catch (DetailException e) {

        // A missing phone state permission ends the loop and sets loaded, so getLicensesFromServer
        // runs its notifier and returns null.
        if (e.detail.equals(phoneStatePermission)) {
          success = true;
          holder.loaded = true; // the caller runs its notifier instead of using the licenses
          log.error("getlicenses RPS exception");
          break;

        } else {
          success = true;
          log.error("getLicenses(ProductHolder) - Unexpected error", e);
          break;
        }

      } finally {
        // Runs for every method, skipped ones included, so complete follows whichever method was
        // handled last.
        holder.complete = foundInDb;
      }

    }
    holder.licenses = licenses;
    holder.products = productHolder;

    log.warn("licenses set in product holder: {}", holder.getLicenseCount());

    holder.dirty = iteratorExpired;
    log.warn("getProductHolder expired? {}", iteratorExpired);

    // if expired, any success must now show as false
    if (iteratorExpired) {
      success = false;
    }
    preferences.setBoolean(PreferenceKey.LICENSE_ACTIVE, success);

    return holder;
  }

  /************************************************************************************************
   * Calls the provider's getLicenses2 method with a forced update.
   * @param : LicenseManager bm: the billing provider to query
   * @param :  String productId: product ID of the license we are retrieving
   * @return : returns a list of the licenses retrieved
   ***********************************************************************************************/
  public static List<ProductLicense> getLicensesForProduct(LicenseManager bm, String productId) {

    // Always forces an update, so the provider's cache is bypassed.
    List<ProductLicense> result;
    // Check for a license for the specified productIdentifier
    result = bm.getLicenses2(productId, true);
    return result;
  }

  /*************************************************************************************************
   * Updates a license in the database with the new expiration date
   * @param license - the license record to be updated
   * @return boolean - true if expiration date was updated properly, false otherwise
   *************************************************************************************************/
  public final boolean updateLicenseInDb(ProductLicense license) {

    // Update the expiration date of the existing license
    LicenseManager bm = getBillingProvider(license.productBillingMethod);
    if (bm == null) {
      log.error("could not get billing provider to update license in database");
      return false;
    }
    return bm.updateLicenseInDb(license);
  }

  /*************************************************************************************************
   * Checks if the NAI that is stored in the preferences matches that of the client record.
   *
   * @param clientRecordNAI is the current NAI of the device
   * @return boolean - True if the NAIs match or preferences NAI is empty, false if they do not match
   ***************************************************************************************************/
  private boolean verifyNai(String clientRecordNAI) {
    String preferenceNAI = preferences.getString(PreferenceKey.AGENT_NAI);
    log.warn("NAI verification preferenceNAI: {}   clientRecord NAI: {}", preferenceNAI, clientRecordNAI);
    // An empty stored NAI counts as a match and adopts the device's NAI, unless that value is a
    // placeholder.
    if (preferenceNAI.isEmpty()) {
      log.warn("Preference NAI is empty!");
      this.saveNai(clientRecordNAI);
    } else if (!clientRecordNAI.equals(preferenceNAI)) {
      log.warn("NAIs Do not match");
      return false;
    }

    return true;
  }

  /*************************************************************************************************
   * Returns true if any locally stored license is not expired.
   *
   * @return boolean
   *************************************************************************************************/
  private boolean hasActiveLocalLicenses() {

    boolean activeLocalLicenses = false;
    List<ProductLicense> licenses;

    try {
      licenseDataSource.open();
      licenses = licenseDataSource.getLicenses();
      // A single license that has not expired is enough; the rest are not checked.
      if (licenses.size() > 0) {
        for (ProductLicense l : licenses) {
          if (!l.isExpired()) {
            activeLocalLicenses = true;
            break;
          }
        }
      }
    } catch (SQLException e) {
      log.info("hasActiveLocalLicenses sql exception: {}", e);
    }
    return activeLocalLicenses;
  }

  /************************************************************************************************
   * Clear the products and store the necessary variables as default.
   * @return : if the products were deleted and the corresponding variables stored as default
   *************************************************************************************************/
  public final boolean clearLocalProducts() {

    boolean deletedProducts = false;

    try {

      log.warn("Clearing local products and resetting shared prefs");
      productDataSource.open();
      productDataSource.deleteAll();
      // Each preference is reset to its default only after deleteAll succeeds; an SQLException
      // leaves them as they were.
      preferences.setLong(PreferenceKey.LAST_SECURE_WIFI_SINGLE_EXPIRATION_CHECKED, billingSettings.getValue(PreferenceKey.LAST_SECURE_WIFI_SINGLE_EXPIRATION_CHECKED).getLongValue());
      preferences.setLong(PreferenceKey.LAST_SECURE_WIFI_SUB_EXPIRATION_CHECKED, billingSettings.getValue(PreferenceKey.LAST_SECURE_WIFI_SUB_EXPIRATION_CHECKED).getLongValue());
      preferences.setLong(PreferenceKey.SERVICE_PLAN_VERIFY_DATE, billingSettings.getValue(PreferenceKey.SERVICE_PLAN_VERIFY_DATE).getLongValue());
      preferences.setInt(PreferenceKey.BILLING_PROVIDER_INITIALIZED_LICENSES, billingSettings.getValue(PreferenceKey.BILLING_PROVIDER_INITIALIZED_LICENSES).getIntValue());
      preferences.setBoolean(PreferenceKey.LICENSE_ACTIVE, billingSettings.getValue(PreferenceKey.LICENSE_ACTIVE).getBoolValue());

      deletedProducts = true;
    } catch (SQLException e) {
      log.warn("Sql exception in clearing local products: {}", e);
    }
    return deletedProducts;
  }

  // --------------------------------------------------------------------------------
  //     helper functions
  // --------------------------------------------------------------------------------

  private ProductForClient fetchProduct(boolean update, ProductBillingMethod billingMethod) throws DetailException, BillingException {

    List<ProductForClient> psa;
    List<ProductForClient> dbProducts;
    ProductForClient localProduct;
    ProductForClient serverProduct = null;
    boolean createDbProducts = false;
    boolean updateDbProducts = update;

    // When the client is disabled no product is fetched, so getProductHolder skips this billing
    // method.
    if (preferences.getBoolean(PreferenceKey.MMC_CLIENT_DISABLED)) {
      return null;
    } else {
      log.debug("getProduct billingMethod={}", billingMethod);
      String currentNAI = deviceInfo.getNai();
      log.debug("getProduct: currentNAI={}", currentNAI);
      // The NAI check and DB read hold the lock together so another thread cannot clear products
      // in between.
      synchronized (lock) {

        foundInDb = false;
        if (verifyNai(currentNAI)) {
          dbProducts = getLocalProducts();
          if (dbProducts == null || dbProducts.size() <= 0) {
            log.warn("no products found in DB, getting them from server.");
            localProduct = null;
            createDbProducts = true;
            updateDbProducts = false;
          } else {
            log.warn("found products in DB, size: {}  billingMethod 0: {}", dbProducts.size(), dbProducts.get(0).getProductBillingMethod());
            foundInDb = true;
            localProduct = findProduct(dbProducts, billingMethod);
            if (localProduct != null) {
              log.debug(localProduct.toString());

              // An update date later than now forces a server refresh of a cached product.
              if (localProduct.getUpdateDate().getTime() > System.currentTimeMillis()) {
                createDbProducts = false;
                updateDbProducts = true;
              }
            }
          }
        } else {
          // On a NAI mismatch the products are cleared and rebuilt only when no local license is
          // still active.
          createDbProducts = setNaiChanged(getLocalProducts(), false);
          localProduct = null;
        }
      }

      if (createDbProducts || updateDbProducts) {

        // get offers by product category
        if (preferences.getBoolean(PreferenceKey.PURCHASE_TO_MMC_STATE_KNOWN)) {
          // The server is queried outside the lock so a slow network call does not block other
          // threads.
          psa = deviceInfo.getProducts(category, preferences);
        } else
          psa = null;


        // The state is checked again under the lock, because another thread may have made the
        // products while the server call ran.
        synchronized (lock) {
          if (createDbProducts) {
            if (verifyNai(currentNAI)) {
              dbProducts = getLocalProducts();
              createDbProducts = (dbProducts == null || dbProducts.isEmpty());
            } else {
              dbProducts = getLocalProducts();
              createDbProducts = setNaiChanged(dbProducts, false);
            }
            foundInDb = !createDbProducts;

          } else
            dbProducts = null;

          // Another thread filled the DB already, so the local copy is returned and the server
          // list is dropped.
          if (!createDbProducts && !updateDbProducts) {
            if (dbProducts == null)
              dbProducts = getLocalProducts();

            return findProduct(dbProducts, billingMethod);
          }

          if (psa != null && psa.size() > 0) {
            log.warn("products from server: " + psa.size());
            // Save products into database
            log.warn("Setting sharedPref NAI: {}", currentNAI);
            // The NAI is saved only once the server really sent products, so the stored NAI
            // follows the saved data.
            saveNai(currentNAI);

            for (ProductForClient aPsa : psa) {
              log.warn("productId: " + aPsa.getProductId() + ", needCreate? " + createDbProducts + ", needUpdate? " + updateDbProducts);
              if (createDbProducts) {
                if (!createProductInDb(aPsa)) {
                  log.warn("could not create: " + aPsa.getProductId() + ", in the db.");
                }
              } else {
                if (updateDbProducts) {
                  if (!updateProductInDb(aPsa)) {
                    log.warn("could not update: " + aPsa.getProductId() + ", in the db.");
                  }
                }
              }
            }
            serverProduct = findProduct(psa, billingMethod);
          } else {
            log.warn("Could not find matching products in the server. No offering available for " + category.toString());
          }
        }

      }
    }

    // The server product wins; if the server gave none, the cached product is returned.
    return serverProduct == null ? localProduct : serverProduct;
  }

  /**
   * Returns true when products must be created: either none were stored or the store was just
   * cleared.
   */
  private boolean setNaiChanged(List<ProductForClient> dbProducts, boolean fallback) {

    // returns true if products need to be created: there are no local products,
    // or they were cleared because no local license is active

    if (dbProducts == null || dbProducts.size() == 0)
      return true;

    // Active licenses keep the old products despite the NAI change, and the caller gets the
    // fallback value.
    if (hasActiveLocalLicenses()) {
      return fallback;
    }

    if (clearLocalProducts()) {
      log.warn("Local DB has been cleared due to NAI mismatch");
      return true;
    }
    return fallback;
  }

  /************************************************************************************************
   * return the list of active billing providers
   * @return Collection<ProductBillingMethod>
   * @throws : throws an exception if the billing providers hasn't been set yet
   *************************************************************************************************/
  public final Collection<ProductBillingMethod> getBillingMethods() throws IllegalStateException {

    if (billingProviders == null)
      throw new IllegalStateException("billing providers is null");

    // Order follows HashMap iteration and is not the configured order.
    Collection<ProductBillingMethod> methods = new ArrayList<ProductBillingMethod>();

    for (LicenseManager p : billingProviders.values())
      methods.add(p.getBillingMethod());

    return methods;
  }

  /************************************************************************************************
   * Get and store billing provider based on provider type. If a provider already exists
   * for the method it is kept instead of creating a new one.
   * Store billing providers in a map.
   *************************************************************************************************/
  private void initBillingProvider(ProductBillingMethod method) {

    log.warn("setting billing provider: {} ", method.name());
    ProductBillingMethod pbm = method;

    // A map that was never set is created lazily; an existing entry for the method is left
    // untouched.
    if (billingProviders == null) {
      billingProviders = new HashMap<String, LicenseManager>();
    }
    else if (billingProviders.containsKey(method.name())) {
      log.warn("billing provider already exist for {}", method.name());
      return;
    }

    LicenseManager provider = billingProviderFactory.create(pbm, deviceInfo.isWaitForAgent());
    // The key comes from the provider's own method, which may not match the method that was
    // requested.
    billingProviders.put(provider.getBillingMethod().name(), provider);
    log.warn("total billing providers: {}", billingProviders.size());
  }

  /************************************************************************************************
   * Restores the given licenses through the provider of the first license's billing method.
   *
   * @param matchingLicenses - the licenses to sync
   * @return true if the provider restored the licenses
   *************************************************************************************************/
  public final boolean syncLicenses(List<ProductLicense> matchingLicenses) {

    if (billingProviders == null) {
      log.error("billing provider is null, is there no provider available?");
      return false;
    }
    // update all licenses

    LicenseManager provider = getBillingProvider(matchingLicenses.get(0).productBillingMethod);
    if (provider == null) {
      log.error("could not get billing provider to sync licenses");
      return false;
    }
    return provider.restoreLicenses(matchingLicenses);

  }

  /*********************************************************************************************************
   * Unsubscribes a license through the provider of its billing method.
   * @param plic - the license to be unsubscribed
   * @return the licenses returned by the provider, or null if no provider is available
   *********************************************************************************************************/
  public final List<ProductLicense> unsubscribe(ProductLicense plic) {

    LicenseManager billingMethodProvider = getBillingProvider(plic.productBillingMethod);
    if (billingMethodProvider == null) {
      log.error("billing provider is null, is there no provider available for productId: {}",plic.productId);
      return null;
    }
    log.debug("unsubscribe: billingProvider={}",billingMethodProvider.getBillingMethod().toString());
    return billingMethodProvider.unsubscribeLicense(plic);
  }

  /*********************************************************************************************************
   * Gets the billing providers.
   * @return the billing providers
   * @throws IllegalStateException if the billing providers have not been set
   *********************************************************************************************************/
  public final Collection<LicenseManager> getBillingProviders() throws IllegalStateException {

    if (billingProviders == null)
      throw new IllegalStateException("billing provider has not been set. Call getProduct() first.");

    return billingProviders.values();
  }

  /*********************************************************************************************************
   * @return: The preferred (default) billing provider as a String
   *********************************************************************************************************/
  public final String getDefaultProviderName() {

    // The loop body never uses p, so this returns the static default key when at least one
    // provider exists and an empty string otherwise.
    for (LicenseManager p : billingProviders.values()) {

      // billingProviders must not be null here, or the loop throws NullPointerException.
      if (!LicenseManager.getDefaultKey().isEmpty()) {
        return LicenseManager.getDefaultKey();
      }
    }

    return "";
  }

  /*********************************************************************************************************
   * Finds the product of this manager's category with the given billing method
   * @param: listProd - the products to search
   * @param: method - the billing method to match
   *********************************************************************************************************/
  private ProductForClient findProduct(List<ProductForClient> listProd, ProductBillingMethod method) {

    for (ProductForClient prod : listProd) {
      // Matches on both category and method, and the first match wins when there are duplicates.
      if (prod.getProductCategory().equals(category) && prod.getProductBillingMethod().equals(method)) {
        return prod;
      }
    }
    return null;
  }

  /**
   * Test for existing licenses in the DB
   *
   * @return the stored licenses, or null if there are none
   */
  public final List<ProductLicense> getStoredLicenses() {

    List<ProductForClient> productList = getLocalProducts();
    // With no stored billing method, licenses are not read from the DB even when products exist.
    if (productList == null || productList.size() <= 0 || !preferences.hasPreference(PreferenceKey.BILLING_METHOD)) {
      return null;
    }
    LicenseManager billingMethodProvider;

    log.warn("billing methods should be processed: {}", productList.size());
    ArrayList<ProductLicense> listPL = new ArrayList<ProductLicense>();
    // The public products set is replaced with the cached DB products as a side effect of this
    // call.
    products = new HashSet<ProductForClient>();
    products.addAll(productList);
    for (ProductBillingMethod pbm : billingMethods) {
      for (ProductForClient prod : productList) {
        if (prod.getProductBillingMethod().equals(pbm)) {
          billingMethodProvider = getBillingProvider(pbm);
          if (billingMethodProvider == null) {
            log.error("could not get billing provider to get licenses from database");
            continue;
          }
          listPL.addAll(billingMethodProvider.getLicensesFromDb(prod.getProductId()));
        }
      }
    }

    if (listPL.isEmpty()) {
      log.warn("No licenses retrieved for billingMethods");
      return null;
    }

    log.warn("retreived {} licenses", listPL.size());
    return listPL;
  }

  /**
   * Forces a license refresh through getProductHolder(true) and returns the loaded licenses.
   *
   * If the result is marked as loaded, the given notifier is run and null is returned.
   *
   * @return The licenses that have just been loaded.
   */
  public final List<ProductLicense> getLicensesFromServer(final Runnable uiNotifier, final BillingMarker x) throws BillingException {
    log.warn("getLicenses from server");
    long start = System.currentTimeMillis();

    BillingState result = getProductHolder(true);
    // When loaded is set, the notifier runs and null is returned in place of the licenses.
    if (result.products != null)
      products = result.products;
    long end = System.currentTimeMillis();
    log.warn("took " + (end - start) + " to load licenses");

    if (result.loaded) {
      uiNotifier.run();
      return null;
    }
    final List<ProductLicense> licenses = result.licenses;
    boolean hasExpired = result.dirty;
    log.warn("expired? " + hasExpired);
    // Written again from dirty, which overwrites the value getProductHolder just saved.
    preferences.setBoolean(PreferenceKey.LICENSE_ACTIVE, !hasExpired);

    return licenses;
  }

  public final void expireLicense(ProductLicense l, long newTime, boolean verifyToHours) {

    l.setExpirationDate(newTime, verifyToHours);

    // The license is changed in memory first, then the new expiry is sent through the device
    // communications.
    deviceInfo.updateExpiration(l, newTime);

    log.warn("lastExp: expireLicenseWithDateLong: license: {}, setValidatedExpiration {} expDat: {}, lastExpDt: {}", l.bokuServiceId, verifyToHours, l.expirationDate, l.lastExpirationDate);
  }

  /**
   * Verify type is actually in the enum
   *
   * @param l
   * @return
   */
  public static boolean isKnownLicenseType(ProductLicense l) {
    LicenseType t = l.licenseType;
    for (LicenseType lt : LicenseType.values()) {
      // Matches by name so a license type from another enum copy is still recognised; a null type
      // throws NullPointerException.
      if (lt.name().equals(t.name()))
        return true;
    }
    return false;
  }

  private void saveNai(String nai) {
    // Example with the "-1@" prefix: "-1@" and "-1@abc" are not saved, while "ab" is not saved
    // because it is too short.
    if (nai != null && nai.length() > naiPlaceholderPrefix.length() && !nai.substring(0, naiPlaceholderPrefix.length()).equals(naiPlaceholderPrefix)) {
      preferences.setString(PreferenceKey.AGENT_NAI, nai);
    }
  }
}
