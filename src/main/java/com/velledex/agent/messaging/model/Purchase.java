/*
 * Holds one purchase record: the license type, package name, subscription (SKU) id, license id and
 * token, the outcome code, system code and message, and the purchase and expiration dates. It is
 * either filled all at once through the ten-argument constructor or built empty and set field by
 * field. The matched flag can be set to mark a purchase that has been paired with a license.
 * toString prints the identifying fields and dates only.
 */
package com.velledex.agent.messaging.model;

import java.text.SimpleDateFormat;
import java.util.Date;

/**<br>
 * Purchase -- defines and holds purchase information.
 * <br><br>
 */
public class Purchase {
    
    //
    // Member Data
    //
    
    private LicenseType licenseType;
    /**
     * References and dates stay null and resultCode stays 0 until they are set. The no-argument
     * constructor assigns nothing.
     */
    private String packageName;
    /**
     * Filled from the constructor's sku argument.
     */
    private String productSubscriptionId;
    private String licenseId;
    private String token;
    /**
     * Filled from the constructor's result argument.
     */
    private int resultCode;
    private String systemCode;
    /**
     * Filled from the constructor's message argument.
     */
    private String resultMessage;
    private Date purchaseDate;
    private Date expirationDate;
    /**
     * Starts false whichever constructor is used. Only setMatched changes it.
     */
    private boolean matched;

    //
    // Constructors
    //
    
    public Purchase() {

    }
    
    /**
     * The parameters are copied in order into their fields, with sku stored as
     * productSubscriptionId, result as resultCode and message as resultMessage. The Date objects
     * are stored as given, without copying.
     */
    public Purchase (LicenseType licenseType, String packageName, String sku, String licenseId, String token,
            int result, String systemCode, String message, Date purchaseDate, Date expirationDate) {
        
        this.licenseType = licenseType;
        this.packageName = packageName;
        this.productSubscriptionId = sku;
        this.licenseId = licenseId;
        this.token = token;
        this.resultCode = result;
        this.systemCode = systemCode;
        this.resultMessage = message;
        this.purchaseDate = purchaseDate;
        this.expirationDate = expirationDate;
        // This assignment only makes the default explicit, since a boolean field is already false.
        matched = false;
    }

    //
    // Getters / Setters
    //

    public LicenseType getLicenseType() {
        return licenseType;
    }

    public void setLicenseType(LicenseType licenseType) {
        this.licenseType = licenseType;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getProductSubscriptionId() {
        return productSubscriptionId;
    }

    public void setProductSubscriptionId(String productSubscriptionId) {
        this.productSubscriptionId = productSubscriptionId;
    }

    public String getLicenseId() {
        return licenseId;
    }

    public void setLicenseId(String licenseId) {
        this.licenseId = licenseId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getResultCode() {
        return resultCode;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public String getSystemCode() {
        return systemCode;
    }

    public void setSystemCode(String systemCode) {
        this.systemCode = systemCode;
    }

    public String getResultMessage() {
        return resultMessage;
    }

    public void setResultMessage(String resultMessage) {
        this.resultMessage = resultMessage;
    }

    public Date getPurchaseDate() {
        return purchaseDate;
    }

    public void setPurchaseDate(Date date) {
        this.purchaseDate = date;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    /**
     * Flag for matched purchases and licenses.
     */
    public boolean isMatched() {
        return matched;
    }

    public void setMatched(boolean matched) {
        this.matched = matched;
    }
    
    //
    // Object Behaviours
    //
    
    public String toString() {
        StringBuilder d = new StringBuilder();
        // Uses the pattern MM-dd-yyyy hh:mm:ss in the JVM's default time zone. A new formatter is
        // made on each call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy hh:mm:ss");
        d.append("License Type: ").append(licenseType);
        d.append(" packageName: ").append(packageName);
        d.append(" productSubscriptionId: ").append(productSubscriptionId);
        d.append(" licenseId: ").append(licenseId);
        d.append(" token: ").append(token);
        // A null date prints as an empty string. resultCode, systemCode, resultMessage and matched
        // are not included in the output.
        d.append(" purchaseDate: ").append(purchaseDate == null ? "" : sdf.format(purchaseDate));
        d.append(" expirationDate: ").append(expirationDate == null ? "" : sdf.format(expirationDate));

        return d.toString();
    }
 
    
} // eof Purchase
