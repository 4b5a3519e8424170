package com.velledex.agent.messaging.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * An object encapsulating the product data that is passed to the client.
 */
public class ProductForClient implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long oid;
    private String productId;
    private String productName;
    private String shortDescription;
    private String longDescription;
    private String termsAndConditions;
    private ProductCategory productCategory;
    private Date createDate;
    private Date updateDate;
    private ProductBillingMethod productBillingMethod;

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
    public String getProductName() {
        return productName;
    }
    public void setProductName(String productName) {
        this.productName = productName;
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
    public String getTermsAndConditions() {
        return termsAndConditions;
    }
    public void setTermsAndConditions(String termsAndConditions) {
        this.termsAndConditions = termsAndConditions;
    }
    public ProductCategory getProductCategory() {
        return productCategory;
    }
    public void setProductCategory(ProductCategory productCategory) {
        this.productCategory = productCategory;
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
    public ProductBillingMethod getProductBillingMethod() {
        return productBillingMethod;
    }
    public void setProductBillingMethod(ProductBillingMethod productBillingMethod) {
        this.productBillingMethod = productBillingMethod;
    }

    /**
     * A product is valid only when its id, name, category and billing method are set.
     */
    public boolean productIsValid() {
        // oid, the three text fields and both dates are not checked, so any of them may be null on
        // a valid product.
        return (productId != null &&
                productName != null &&
                productCategory != null &&
                productBillingMethod != null);
    }

    public String toString() {
        StringBuilder d = new StringBuilder();
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe; it
        // gives month-day-year with a 24-hour clock in the default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
        // oid, both descriptions and termsAndConditions are left out of the text.
        d.append("Product ID: ").append(productId);
        d.append(" productName: ").append(productName);
        // The category goes through its toString, so a null category prints as null.
        d.append(" productCategory: ").append(productCategory);
        // Null dates print as "null" instead of being passed to format, which throws on null.
        d.append(" createDate: ").append(createDate == null ? "null" : sdf.format(createDate));
        d.append(" updateDate: ").append(updateDate == null ? "null" : sdf.format(updateDate));
        // The billing method prints by name(), not toString.
        d.append(" productBillingMethod: ").append(productBillingMethod == null ? "null" : productBillingMethod.name());
        return d.toString();
    }

} // eof ProductForClient
