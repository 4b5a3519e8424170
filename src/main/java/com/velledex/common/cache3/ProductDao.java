package com.velledex.common.cache3;

import com.velledex.agent.messaging.model.ProductCategory;
import com.velledex.agent.messaging.model.ProductForClient;
import java.sql.SQLException;
import java.util.List;

/**
 * Products offered to the client (implemented by cache.impl.ProductDao).
 */
public interface ProductDao extends TransactionalStore {
    /**
     * Opens the store if it is not open yet.
     */
    void open() throws java.sql.SQLException;

    /**
     * The category is a String here, while findByCategory takes a ProductCategory.
     */
    void insertProduct(String productId, String productName, long oid, String shortDescription, String longDescription, String termsAndConditions, String productCategory, long createDate, long updateDate, String productBillingMethod) throws SQLException;

    List<ProductForClient> findByCategory(ProductCategory category) throws SQLException;

    int updateProduct(ProductForClient product) throws SQLException;

    void deleteAll() throws SQLException;
}
