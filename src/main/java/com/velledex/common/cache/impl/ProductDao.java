/*
 * Reads and writes product rows in the products table, converting between them and
 * ProductForClient objects. Product category and billing method are stored as the text of their
 * enum values. ProductMapper turns that text back into the enums with valueOf, so the stored text
 * must match a constant name. Lookups select the 11 column names taken from ProductsTable in the
 * constructor. deleteAll clears both the products and licenses tables inside one refresh call.
 */
package com.velledex.common.cache.impl;

import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.agent.messaging.model.ProductCategory;
import com.velledex.agent.messaging.model.ProductForClient;

import com.velledex.common.cache3.Refreshable;
import com.velledex.common.db.query.BindValues;
import com.velledex.common.db.query.CursorMapper;
import com.velledex.common.db.query.DatabaseProvider;
import com.velledex.common.db.query.QueryBuilder;
import com.velledex.common.db.query.RowCursor;
import com.velledex.common.db.schema.ColumnDefinition;
import com.velledex.common.database.schema.ProductsTable;
import com.velledex.core.logging.LoggerFactory2;

import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

public class ProductDao extends BaseDao implements com.velledex.common.cache3.ProductDao {

    private static final Logger logger = LoggerFactory2.INSTANCE.getLogger(ProductDao.class.getName());

    /**
     * Constructor; collects the column names of the products table.
     *
     * @param databaseProvider Database
     */
    public ProductDao(final DatabaseProvider databaseProvider) {
        super(databaseProvider);

        final List<String> cols = new LinkedList<String>();
        final ColumnDefinition[] columns = ProductsTable.createColumns();
        // Copies the names of the first 11 column definitions. ProductsTable must define at least
        // that many, or an ArrayIndexOutOfBoundsException is thrown here.
        for (int i = 0; i < 11; i++) {
            cols.add(columns[i].name);
        }
        this.columns = cols.toArray(new String[] {});
    }

    private final String[] columns;


    /**
     * {@inheritDoc}
     */
    @Override
    public void insertProduct(final String productId,
                                      final String productName,
                                      final long oid,
                                      final String shortDescription,
                                      final String longDescription,
                                      final String termsAndConditions,
                                      final String productCategory,
                                      final long createDate,
                                      final long updateDate,
                                      final String productBillingMethod)

            throws SQLException {
        final BindValues values = new BindValues();
        values.put("product_id", productId);
        values.put("product_name", productName);
        values.put("oid", oid);
        values.put("short_description", shortDescription);
        values.put("long_description", longDescription);
        values.put("terms_and_conditions", termsAndConditions);
        values.put("product_category", productCategory);
        values.put("create_date", createDate);
        values.put("update_date", updateDate);
        values.put("product_billing", productBillingMethod);
        final long result = database.insert("products", values);
        // An insert result of -1 is treated as failure and turned into a SQLException that
        // includes the values. Any other result is accepted.
        if (result == -1L) {
            throw new SQLException(
                    "There was an error creating a new row, for values: " + values.toString());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ProductForClient> findByCategory(final ProductCategory category) throws SQLException {
        final String table = "products";
        final String whereClause = "product_category=? ";
        // The category's toString text is used for the match. It must equal the text written by
        // insertProduct and updateProduct for rows to be found.
        final String[] whereArgs = new String[] { category.toString() };
        final String sql = QueryBuilder.buildSelect(
                table,
                columns,
                whereClause,
                null,
                null,
                null,
                BlacklistColumns.LIMIT);
        return database.queryList(sql, whereArgs, new ProductMapper());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int updateProduct(final ProductForClient product) throws SQLException {

        final BindValues values = new BindValues();
        values.put("product_id", product.getProductId());
        values.put("product_name", product.getProductName());
        values.put("oid", product.getOid());
        values.put("short_description", product.getShortDescription());
        values.put("long_description", product.getLongDescription());
        values.put("terms_and_conditions", product.getTermsAndConditions());
        // getProductCategory, getCreateDate, getUpdateDate and getProductBillingMethod are
        // dereferenced directly. A product with any of them null fails with a NullPointerException
        // before the update runs.
        values.put("product_category", product.getProductCategory().toString());
        values.put("create_date", product.getCreateDate().getTime());
        values.put("update_date", product.getUpdateDate().getTime());
        values.put("product_billing", product.getProductBillingMethod().toString());

        // Rows are matched by product_id and the number of changed rows is returned. It is 0 when
        // no product has that id, and no row is inserted in that case.
        return database.update(
                "products",
                values,
                "product_id=?",
                new String[] { product.getProductId() });
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteAll() throws SQLException {

        // Both deletes run in one refresh call, with products first and licenses second. No WHERE
        // clause is given, so every row in each table is removed.
        super.refresh(new Refreshable() {
            @Override
            public void refresh() throws SQLException {
                final int products = database.delete(
                        "products",
                        null,           /* WHERE */
                        null            /* WHERE parameters */);
                logger.warn("Deleted " + products +  " rows from products");

                final int licenses = database.delete(
                        "licenses",
                        null,           /* WHERE */
                        null            /* WHERE parameters */);
                logger.warn("Deleted " + licenses +  " rows from licenses");
            }
        });
    }

    /**
     * Map the full record.
     */
    public static final class ProductMapper implements CursorMapper {

        @Override
        public Object map(RowCursor c) throws SQLException {
            final ProductForClient result = new ProductForClient();

            if (c.getBoolean("product_id")) {
                result.setProductId(c.getString("product_id"));
            }

            if (c.getBoolean("oid")) {
                result.setOid(c.getLong("oid"));
            }

            if (c.getBoolean("product_name")) {
                result.setProductName(c.getString("product_name"));
            }

            if (c.getBoolean("short_description")) {
                result.setShortDescription(c.getString("short_description"));
            }
            // The three text fields short_description, long_description and terms_and_conditions
            // become "" rather than null when the column is absent or empty, so callers can use
            // them without null checks.
            if (result.getShortDescription() == null) {
                result.setShortDescription("");
            }

            if (c.getBoolean("long_description")) {
                result.setLongDescription(c.getString("long_description"));
            }
            if (result.getLongDescription() == null) {
                result.setLongDescription("");
            }

            if (c.getBoolean("terms_and_conditions")) {
                result.setTermsAndConditions(c.getString("terms_and_conditions"));
            }
            if (result.getTermsAndConditions() == null) {
                result.setTermsAndConditions("");
            }

            if (c.getBoolean("product_category")) {
                // valueOf throws IllegalArgumentException if the stored text is not an exact
                // ProductCategory constant name. The same holds for product_billing below.
                result.setProductCategory(ProductCategory.valueOf(c.getString("product_category")));
            }

            if (c.getBoolean("create_date")) {
                result.setCreateDate(new Date(c.getLong("create_date")));
            }

            if (c.getBoolean("update_date")) {
                result.setUpdateDate(new Date(c.getLong("update_date")));
            }

            if (c.getBoolean("product_billing")) {
                result.setProductBillingMethod(ProductBillingMethod.valueOf(c.getString("product_billing")));
            }

            return result;
        }
    }
}
