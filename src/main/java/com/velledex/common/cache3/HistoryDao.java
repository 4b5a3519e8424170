package com.velledex.common.cache3;

import com.velledex.ProductLicense;
import java.sql.SQLException;
import java.util.List;

/**
 * Product licences bought or granted (implemented by LicenseDao).
 */
public interface HistoryDao extends TransactionalStore {
    /**
     * Opens the store if it is not open yet.
     */
    void open() throws java.sql.SQLException;

    /**
     * Twenty-one positional arguments, with runs of adjacent Strings and longs, so a swapped pair
     * still compiles. Callers must keep this exact order.
     */
    void insertLicense(String productId, String licenseId, String licenseType, String licenseDuration, String licenseName, String shortDescription, String longDescription, String purchaseButtonTextInactive, String purchaseButtonTextActive, String productPrice, int licenseLevel, boolean availableForPurchase, long expirationDate, long cancelledDate, long createDate, long updateDate, String bokuServiceId, String productBillingMethod, String promoText01, int displaySequence, long trialPeriodMs) throws SQLException;

    List<ProductLicense> getLicenses() throws SQLException;

    List<ProductLicense> getLicensesByProduct(String productId) throws SQLException;

    /**
     * Takes a whole ProductLicense, unlike insertLicense.
     */
    int updateLicense(ProductLicense license) throws SQLException;
}
