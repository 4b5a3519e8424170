/*
 * Holds the license and product data sent to a client for one product: its descriptions, purchase
 * button texts, price, license identity and type, billing method, and dates. It also keeps
 * ordering and visibility hints. Besides plain accessors, expired() checks the expiration time
 * against the clock, licenseIsValid() checks that the required references are present, and
 * toString builds a readable log line. It is Java-serializable with a fixed serialVersionUID.
 */
package com.velledex.agent.messaging.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * An object encapsulating the product license data that is passed to the client.
 */
public class ProductLicenseForClient implements Serializable {

    /**
     * Keep this at 1L so that streams written before a compatible field change can still be read.
     * Changing it makes them fail with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The oid is a boxed Long, so it can be null before a value is assigned, unlike the primitive
     * fields below, which default to 0 or false.
     */
    private Long oid;
    private String productId;
    private String shortDescription;
    private String longDescription;
    private String purchaseButtonTextInactive;
    private String purchaseButtonTextActive;
    private String licenseId;
    private LicenseType licenseType;
    private String licenseDuration;
    private String licenseName;
    private String msisdn;
    private String bokuServiceId;
    private BigDecimal productPrice;
    private int licenseLevel;
    private boolean availableForPurchase;
    /**
     * Both times are epoch milliseconds held as primitive longs, so "not set" is 0 rather than
     * null. toString prints "No" for a 0 value.
     */
    private long licenseExpirationDate;
    private long cancelledDate;
    private Date createDate;
    private Date updateDate;
    private ProductBillingMethod productBillingMethod;
    private boolean resubscribed;
    private String promoText01;
    private int displaySequence;
    private boolean invisibleLicense;
    private long rowVersion;

    // 
    // Getters / Setters
    //
    
    public Long getOid() {
        return oid;
    }
    public void setOid(Long oid) {
        this.oid = oid;
    }
    public String getProductId() {
        return productId;
    }
    public void setProductId(String productId) {
        this.productId = productId;
    }
    public String getShortDescription() {
        return shortDescription;
    }
    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }
    public String getLongDescription() {
        return longDescription;
    }
    public void setLongDescription(String longDescription) {
        this.longDescription = longDescription;
    }
    public String getPurchaseButtonTextInactive() {
        return purchaseButtonTextInactive;
    }
    public void setPurchaseButtonTextInactive(String purchaseButtonTextInactive) {
        this.purchaseButtonTextInactive = purchaseButtonTextInactive;
    }
    public String getPurchaseButtonTextActive() {
        return purchaseButtonTextActive;
    }
    public void setPurchaseButtonTextActive(String purchaseButtonTextActive) {
        this.purchaseButtonTextActive = purchaseButtonTextActive;
    }
    public String getLicenseId() {
        return licenseId;
    }
    public void setLicenseId(String licenseId) {
        this.licenseId = licenseId;
    }
    public LicenseType getLicenseType() {
        return licenseType;
    }
    public void setLicenseType(LicenseType licenseType) {
        this.licenseType = licenseType;
    }
    public String getLicenseDuration() {
        return licenseDuration;
    }
    public void setLicenseDuration(String licenseDuration) {
        this.licenseDuration = licenseDuration;
    }
    public String getLicenseName() {
        return licenseName;
    }
    public void setLicenseName(String licenseName) {
        this.licenseName = licenseName;
    }

    public BigDecimal getProductPrice() {
        return productPrice;
    }
    public void setProductPrice(BigDecimal productPrice) {
        this.productPrice = productPrice;
    }
    public int getLicenseLevel() {
        return licenseLevel;
    }
    public void setLicenseLevel(int licenseLevel) {
        this.licenseLevel = licenseLevel;
    }
    public boolean isAvailableForPurchase() {
        return availableForPurchase;
    }
    public void setAvailableForPurchase(boolean availableForPurchase) {
        this.availableForPurchase = availableForPurchase;
    }
    public long getLicenseExpirationDate() {
        return licenseExpirationDate;
    }
    public void setLicenseExpirationDate(long licenseExpirationDate) {
        this.licenseExpirationDate = licenseExpirationDate;
    }
    public long getCancelledDate() {
        return cancelledDate;
    }
    public void setCancelledDate(long cancelledDate) {
        this.cancelledDate = cancelledDate;
    }
    public Date getCreateDate() {
        return createDate;
    }
    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }
    public Date getUpdateDate() {
        return updateDate;
    }
    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    /**
     * Returns true once the current time passes licenseExpirationDate. An unset date of 0
     * therefore reads as expired. With an expiration of 1,000,000 ms, expired() is false at
     * 999,999 and at exactly 1,000,000, and true from 1,000,001 on.
     */
    public boolean expired() {
        return (System.currentTimeMillis() > licenseExpirationDate);
    }
    public String getMsisdn() {
        return msisdn;
    }
    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }
    public String getBokuServiceId() {
        return bokuServiceId;
    }
    public void setBokuServiceId(String bokuServiceId) {
        this.bokuServiceId = bokuServiceId;
    }
    public ProductBillingMethod getProductBillingMethod() {
        return productBillingMethod;
    }
    public void setProductBillingMethod(ProductBillingMethod productBillingMethod) {
        this.productBillingMethod = productBillingMethod;
    }
    public boolean isResubscribed() {
        return resubscribed;
    }
    public void setResubscribed(boolean resubscribed) {
        this.resubscribed = resubscribed;
    }
    public String getPromoText01() {
        return promoText01;
    }
    public void setPromoText01(String promoText01) {
        this.promoText01 = promoText01;
    }

    public int getDisplaySequence() {
        return displaySequence;
    }
    public void setDisplaySequence(int displaySequence) {
        this.displaySequence = displaySequence;
    }

    public boolean isInvisibleLicense() {
        return invisibleLicense;
    }
    public void setInvisibleLicense(boolean invisibleLicense) {
        this.invisibleLicense = invisibleLicense;
    }

    public long getRowVersion() {
        return rowVersion;
    }
    public void setRowVersion(long rowVersion) {
        this.rowVersion = rowVersion;
    }

    /**
     * Requires eight references to be non-null: productId, licenseId, licenseType,
     * licenseDuration, licenseName, productPrice, bokuServiceId and productBillingMethod. A
     * license priced and billed in every other respect still fails if bokuServiceId is null. The
     * primitive fields cannot be null and are not checked, and neither are oid, the descriptions,
     * msisdn or the dates.
     */
    public boolean licenseIsValid() {

        return (productId != null &&
                licenseId != null &&
                licenseType != null &&
                licenseDuration != null &&
                licenseName != null &&
                productPrice != null &&
                bokuServiceId != null &&
                productBillingMethod != null);
    }
    
    public String toString() {
        StringBuilder d = new StringBuilder();
        // A new SimpleDateFormat is made on each call because that class is not thread-safe. A
        // local instance keeps concurrent toString calls from sharing one. It uses a 24-hour clock
        // (HH) in the JVM's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
        d.append("Product ID: ").append(productId);
        d.append(" availableForPurchase: ").append(availableForPurchase);
        d.append(" licenseId: ").append(licenseId);
        d.append(" licenseType: ").append(licenseType);
        d.append(" licenseDuration: ").append(licenseDuration);
        d.append(" licenseName: ").append(licenseName);
        d.append(" Price: ").append(productPrice);
        d.append(" Level: ").append(licenseLevel);
        d.append(" displaySequence: ").append(displaySequence);
        // A 0 timestamp prints "No" instead of being formatted, which would show the epoch start.
        d.append(" licenseExpirationDate: ").append(licenseExpirationDate == 0 ? "No" : sdf.format(new Date(licenseExpirationDate)));
        d.append(" Cancelled: ").append(cancelledDate == 0 ? "No" : sdf.format(new Date(cancelledDate)));
        d.append(" createDate: ").append(createDate == null ? "null" : sdf.format(createDate));
        d.append(" updateDate: ").append(updateDate == null ? "null" : sdf.format(updateDate));                

        d.append(" msisdn: ").append(msisdn);                
        d.append(" Service Id: ").append(bokuServiceId);
        d.append(" shortDescription: ").append(shortDescription);
        d.append(" longDescription: ").append(longDescription);
        d.append(" purchaseButtonTextInactive: ").append(purchaseButtonTextInactive);
        d.append(" purchaseButtonTextActive: ").append(purchaseButtonTextActive);
        d.append(" promoText01: ").append(promoText01);

        // name() would throw on null, so it is guarded here. The other enum field, licenseType, is
        // appended as an Object, which already prints "null".
        d.append(" productBillingMethod: ").append(productBillingMethod == null ? "null" : productBillingMethod.name());
        d.append(", isResubscribed: ").append(resubscribed);
        d.append(", rowVersion: ").append(rowVersion);
        
        return d.toString();
     }
    
} // eof ProductLicenseForClient
