/*
 * Models a product license built from a ProductLicenseForClient and decides whether it has lapsed.
 * The copying constructor sets the expiration through setExpirationDate without touching
 * lastExpirationDate, then starts expirationState at NOT_NEEDED. isExpired extends the expiration
 * by the grace period only for subscriptions that are not cancelled. toString renders every field,
 * with dates as MM-dd-yyyy HH:mm:ss, for logging.
 */
package com.velledex;

import com.velledex.agent.messaging.model.LicenseType;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.agent.messaging.model.ProductLicenseForClient;
import com.velledex.core.logging.LoggerFactory2;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;

public class ProductLicense implements Serializable {

    protected static final Logger logger = LoggerFactory2.INSTANCE.getLogger(ProductLicense.class.getSimpleName());
    
    /**
     * Each state carries a numeric code, 0 to 3 in declaration order, which toString prints.
     */
    public enum ExpirationState {
        NOT_NEEDED(0),
        PURCHASE(1),
        EXPIRATION(2),
        UNSUBSCRIBE(3);
        
        final int code;
        private ExpirationState(int code) {
            this.code = code;
        }
    }

    private Long oid;
    public String productId;
    public String licenseId;
    public LicenseType licenseType;
    public String licenseDuration;
    public String licenseName;
    public String shortDescription;
    public String longDescription;
    public String purchaseButtonTextInactive;
    public String purchaseButtonTextActive;
    public BigDecimal productPrice;
    public int licenseLevel;
    public boolean availableForPurchase;
    public boolean availableOnDevice;
   
    /**
     * Epoch milliseconds. toString prints zero as No, while isExpired treats zero as already past.
     */
    public long expirationDate;
    /**
     * Zero means not cancelled; any other value removes the subscription grace period in
     * isExpired.
     */
    public long cancelledDate;
    public Date createDate;
    public Date updateDate;
    /**
     * Private with no setter here, so only the copying constructor fills it; toString prints it.
     */
    private String msisdn;
    public String bokuServiceId;
    public ProductBillingMethod productBillingMethod;
    public boolean resubscribed;
    public String promoText01;
    public long trialPeriodMs;
    public int displaySequence;
    public boolean invisibleLicense;

    private long rowVersion;

    public ExpirationState expirationState;
    /**
     * Changes only when setExpirationDate is called with updateLastExpiration true; the copying
     * constructor zeroes it.
     */
    public long lastExpirationDate;
    
    /**
     * Fixed at construction for both constructors; isExpired adds it to positive expiration dates
     * of uncancelled subscriptions.
     */
    private final long gracePeriod; // milliseconds

    /**
     * Leaves every other field at its default, including a null expirationState. toString reads
     * expirationState.code, so the state must be assigned before toString is called.
     */
    public ProductLicense(long gracePeriod) {
        this.gracePeriod = gracePeriod;
    }

    public ProductLicense(ProductLicenseForClient externalLicense, long gracePeriod) {
        this.gracePeriod = gracePeriod;

        this.oid = externalLicense.getOid();
        this.productId = externalLicense.getProductId();
        this.licenseId = externalLicense.getLicenseId();
        this.licenseType = externalLicense.getLicenseType();
        this.licenseDuration = externalLicense.getLicenseDuration();
        this.licenseName = externalLicense.getLicenseName();
        this.shortDescription = externalLicense.getShortDescription();
        this.longDescription = externalLicense.getLongDescription();
        this.purchaseButtonTextInactive = externalLicense.getPurchaseButtonTextInactive();
        this.purchaseButtonTextActive = externalLicense.getPurchaseButtonTextActive();
        this.productPrice = externalLicense.getProductPrice();
        this.licenseLevel = externalLicense.getLicenseLevel();
        this.availableForPurchase = externalLicense.isAvailableForPurchase();
        // Passes false so that lastExpirationDate keeps no copy of the incoming date; it is set to
        // zero below.
        setExpirationDate(externalLicense.getLicenseExpirationDate(), false);
        this.cancelledDate = externalLicense.getCancelledDate();
        this.createDate = externalLicense.getCreateDate();
        this.updateDate = externalLicense.getUpdateDate();
        this.msisdn = externalLicense.getMsisdn();
        this.bokuServiceId = externalLicense.getBokuServiceId();
        this.productBillingMethod = externalLicense.getProductBillingMethod();
        this.resubscribed = externalLicense.isResubscribed();
        this.promoText01 = externalLicense.getPromoText01();
        this.displaySequence = externalLicense.getDisplaySequence();
        this.invisibleLicense = externalLicense.isInvisibleLicense();

        this.rowVersion = externalLicense.getRowVersion();

        this.expirationState = ExpirationState.NOT_NEEDED;
        this.lastExpirationDate = 0;
    }

    /**
     * Always updates expirationDate. Passing true also records the same value as
     * lastExpirationDate, so the two match until the next call with false.
     */
    public final void setExpirationDate(long expirationDate, boolean updateLastExpiration) {
      this.expirationDate = expirationDate;
      if (updateLastExpiration) {
        this.lastExpirationDate = expirationDate;
      }
    }

    /**
     * Example: expiration 1000, grace 500 and an uncancelled subscription give outdate 1500, so
     * the license expires once the clock passes 1500. If it is cancelled or not a subscription, it
     * expires after 1000. A non-positive expiration date gets no grace, so zero counts as expired
     * at any current time.
     */
    public final boolean isExpired() {
        long outdate = expirationDate;
        if (expirationDate > 0) {
            if (licenseType == LicenseType.SUBSCRIPTION && cancelledDate == 0) {
                outdate += gracePeriod;
                logger.warn("License: expirationDate: {} using gracePeriod: {}", expirationDate, outdate);
            } else {
                logger.warn("License: expirationDate: {} no grace period", expirationDate);
            }
        }
        // Uses strict comparison, so a license still counts as valid at exactly the outdate.
        return System.currentTimeMillis() > outdate;
    }

    @Override
    public String toString() {
        // SimpleDateFormat is not thread-safe, so a new instance per call avoids sharing one
        // between threads.
        final SimpleDateFormat formatter = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
      // createDate and updateDate go straight to the formatter, so both must be non-null. The
      // reportToMmc label prints the expirationState code, not its name.
      return "Product ID: " + productId + " availableForPurchase: " + availableForPurchase +
        " licenseId: " + licenseId + " licenseType: " + licenseType +
        " licenseDuration: " + licenseDuration + " licenseName: " + licenseName +
        " Price: " + productPrice + " Level: " + licenseLevel + " displaySequence: " + displaySequence +
        " licenseExpirationDate: " + (expirationDate == 0 ?
        "No":
        formatter.format(new Date(expirationDate) ) ) +
        " Cancelled: " + (cancelledDate == 0 ?
        "No":
        formatter.format(new Date(cancelledDate))) +
        " createDate: " + formatter.format(createDate) +
        " updateDate: " + formatter.format(updateDate) +
        " msisdn: " + msisdn +
        " Service Id: " + bokuServiceId +
        " shortDescription: " + shortDescription +
        " longDescription: " + longDescription +
        " purchaseButtonTextInactive: " + purchaseButtonTextInactive +
        " purchaseButtonTextActive: " + purchaseButtonTextActive +
        " promoText01: " + promoText01 +
        " productBillingMethod: " + (productBillingMethod == null? "null" : productBillingMethod.name()) +
        ", isResubscribed: " + resubscribed +
        ", availableOnDevice: " + availableOnDevice +
        ", rowVersion: " + rowVersion +
        ", trialPeriodMS: " + trialPeriodMs +
        ", reportToMmc" + expirationState.code +
        ", lastExpirationDate" + lastExpirationDate;
    }
}
