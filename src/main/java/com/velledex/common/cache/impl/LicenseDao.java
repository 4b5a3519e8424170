/*
 * Stores and reads rows of the licenses table as ProductLicense objects through the database
 * provider passed to the constructor. The constructor fixes the selected column list once from the
 * first 25 LicenseTable definitions. Both list queries and the lookup inside updateLicense select
 * exactly those columns, ordered by display_sequence, and hand each row to LicenseRowMapper.
 * insertLicense takes every field as a separate argument. updateLicense takes a whole
 * ProductLicense, first reads the stored row by product and license id, and writes nothing if that
 * row is absent. The Preferences given here are passed to every mapper, which needs them to build
 * each ProductLicense.
 */
package com.velledex.common.cache.impl;

import com.velledex.ProductLicense;
import com.velledex.agent.messaging.model.LicenseType;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.common.cache3.HistoryDao;
import com.velledex.common.db.query.BindValues;
import com.velledex.common.db.query.CursorMapper;
import com.velledex.common.db.query.DatabaseProvider;
import com.velledex.common.db.query.RowCursor;
import com.velledex.common.db.schema.ColumnDefinition;
import com.velledex.common.database.schema.LicenseTable;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.core.logging.LoggerFactory2;
import org.apache.commons.lang3.StringUtils;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

public class LicenseDao extends BaseDao implements HistoryDao {
   private static final Logger LOG = LoggerFactory2.INSTANCE.getLogger(LicenseDao.class.getName());
   /**
    * Column names selected by every query in this class, built once in the constructor and joined
    * with ", " at query time; for example the names a, b and c become the text "a, b, c".
    */
   private final String[] columnNames;
   /**
    * Kept only so it can be handed to each new LicenseRowMapper, which reads a grace period from
    * it for every row.
    */
   private final Preferences settings;

   public LicenseDao(final DatabaseProvider database, final Preferences settings) {
      super(database);
      final List<String> columns = new LinkedList<String>();
      final ColumnDefinition[] defs = LicenseTable.getColumns();

      // Takes the first 25 definitions in array order, so a LicenseTable column past index 24 is
      // never selected. getColumns must return at least 25 entries, or defs[i] throws
      // ArrayIndexOutOfBoundsException and construction fails.
      for (int i = 0; i < 25; ++i) {
         columns.add(defs[i].name);
      }

      // toArray with a zero-length array returns a new array sized to the list, so columnNames
      // holds exactly the 25 collected names in table order.
      this.columnNames = columns.toArray(new String[0]);
      this.settings = settings;
   }

   @Override
   public final void insertLicense(final String productId, final String licenseId,
         final String licenseType, final String licenseDuration,
         final String licenseName, final String shortDescription,
         final String longDescription,
         final String purchaseButtonTextInactive,
         final String purchaseButtonTextActive, final String productPrice,
         final int licenseLevel, final boolean availableForPurchase,
         final long expirationDate, final long cancelledDate,
         final long createDate, final long updateDate,
         final String bokuServiceId, final String productBillingMethod,
         final String promoText01, final int displaySequence, long trialPeriodMs)
         throws SQLException {
      // Each argument goes into its column as given, so the four long arguments are stored exactly
      // as the caller passes them. The mapper later turns create_date and update_date back into
      // Date objects from these stored longs.
      BindValues values = new BindValues();
      values.put("product_id", productId);
      values.put("license_id", licenseId);
      values.put("license_type", licenseType);
      values.put("license_duration", licenseDuration);
      values.put("license_name", licenseName);
      values.put("short_description", shortDescription);
      values.put("long_description", longDescription);
      values.put("purchase_button_text_inactive",
            purchaseButtonTextInactive);
      values.put("purchase_button_text_active",
            purchaseButtonTextActive);
      values.put("product_price", productPrice);
      values.put("license_level", licenseLevel);
      // Stored as 1L or 0L because the mapper turns this column back into true only when it reads
      // exactly 1.
      values.put("available_for_purchase",
            availableForPurchase ? 1L : 0L);
      values.put("license_expiration_date", expirationDate);
      values.put("cancelled_date", cancelledDate);
      values.put("create_date", createDate);
      values.put("update_date", updateDate);
      values.put("boku_service_id",
            bokuServiceId);
      values.put("product_billing",
            productBillingMethod);
      values.put("promo_text_1", promoText01);
      values.put("display_sequence", displaySequence);
      values.put("trial_period_ms", trialPeriodMs);
      // Every new row starts with mmc_purchase_report 0, which the mapper reads as the first
      // ExpirationState constant; last_provider_expiration is not among the values set here.
      values.put("mmc_purchase_report", 0);

      // Any SQLException raised by the provider during the insert propagates unchanged to the
      // caller.
      this.database.insert("licenses", values);
   }

   @Override
   public final List<ProductLicense> getLicenses() throws SQLException {
      // The column list is joined again on each call. With no WHERE clause, every license row is
      // returned, ordered by display_sequence.
      final String columns = StringUtils.join(columnNames, ", ");
      String select = "SELECT " + columns
            + " FROM licenses ORDER BY display_sequence";
      // Null is passed as the bind arguments because the statement has no placeholders; each row
      // becomes a ProductLicense through a fresh LicenseRowMapper.
      return database.queryList(select, null, new LicenseRowMapper(
            settings));
   }

   /**
    * Get all licenses available for a particular product.
    */
   @Override
   public final List<ProductLicense> getLicensesByProduct(final String productId)
         throws SQLException {
      final String columns = StringUtils.join(columnNames, ", ");
      String select = "SELECT " + columns + " FROM licenses";
      // The single placeholder is bound to productId, so only rows whose product_id equals it
      // exactly come back, in display_sequence order.
      select += " WHERE " + "product_id"
            + " = ? ORDER BY display_sequence";
      return this.database.queryList(select, new String[] { productId },
            new LicenseRowMapper(this.settings));
   }

   /**
    * Update an existing record; returns 0 when no matching record exists.
    */
   @Override
   public final int updateLicense(final ProductLicense license)
         throws SQLException {
      // One key array binds both the lookup and the final UPDATE, product_id first and license_id
      // second, matching the placeholder order in both clauses.
      final String[] keys = { license.productId, license.licenseId };
      final String columns = StringUtils.join(this.columnNames, ", ");
      String select = "SELECT " + columns + " FROM licenses WHERE ";
      select += "product_id" + " = ? AND ";
      select += "license_id" + "= ? ";
      select += " ORDER BY display_sequence";
      // The stored row is read before writing so its last_provider_expiration can be carried over
      // when the incoming license has none.
      final ProductLicense result = this.database.queryObject(select, keys,
            new LicenseRowMapper(this.settings), false);

      // No stored row for this product and license pair: nothing is written and 0 is returned.
      if (result == null) {
         return 0;
      }

      // Keeps a nonzero stored expiration when the incoming value is 0. Stored 1700 with incoming
      // 0 makes the update write 1700; stored 1700 with incoming 1800 writes 1800. The caller's
      // ProductLicense object is changed in place.
      if (result.lastExpirationDate != 0) {
         LOG.warn("BP verify: {} existing DB date: ",
               result.bokuServiceId, result.lastExpirationDate);
         if (license.lastExpirationDate == 0) {
            LOG.warn(
                  "BP verify: set incoming verified date: {}",
                  license.lastExpirationDate);
            license.lastExpirationDate = result.lastExpirationDate;
         }
      }

      // Every column listed here is overwritten from the license object, so a field left unset on
      // it replaces the stored value. licenseType, productPrice, createDate, updateDate and
      // productBillingMethod are dereferenced, and a null in any of them throws
      // NullPointerException before the update runs.
      final BindValues values = new BindValues();
      values.put("product_id", license.productId);
      values.put("license_id", license.licenseId);
      values.put("license_type", license.licenseType.toString());
      values.put("license_duration",
            license.licenseDuration);
      values.put("license_name",
            license.licenseName);
      values.put("short_description",
            license.shortDescription);
      values.put("long_description",
            license.longDescription);
      values.put("purchase_button_text_inactive",
            license.purchaseButtonTextInactive);
      values.put("purchase_button_text_active",
            license.purchaseButtonTextActive);
      // The price is stored as the BigDecimal's toString text, which the mapper parses back with
      // new BigDecimal; for example 4.99 is stored as "4.99" and read back as 4.99.
      values.put("product_price",
            license.productPrice.toString());
      values.put("license_level",
            license.licenseLevel);
      values.put("available_for_purchase",
            license.availableForPurchase ? 1L : 0L);
      values.put("license_expiration_date",
            license.expirationDate);
      values.put("cancelled_date",
            license.cancelledDate);
      // Dates are stored as epoch milliseconds through getTime, and the mapper rebuilds them with
      // new Date.
      values.put("create_date",
            license.createDate.getTime());
      values.put("update_date",
            license.updateDate.getTime());
      values.put("boku_service_id",
            license.bokuServiceId);
      values.put("product_billing",
            license.productBillingMethod.toString());
      values.put("promo_text_1", license.promoText01);
      values.put("display_sequence",
            license.displaySequence);
      values.put("trial_period_ms", license.trialPeriodMs);
      values.put("last_provider_expiration", license.lastExpirationDate);

      String whereClause = "product_id" + " = ? AND ";
      whereClause += "license_id" + "= ? ";

      // Returns what the provider's update reports for rows matching both ids, using the same keys
      // as the lookup.
      return this.database.update("licenses", values, whereClause, keys);
   }

   /**
    * Maps a licenses row to a ProductLicense.
    */
   public static final class LicenseRowMapper implements CursorMapper {
      /**
       * Source of the grace period given to every ProductLicense this mapper creates.
       */
      private final Preferences settings;

      public LicenseRowMapper(final Preferences settings) {
         this.settings = settings;
      }

      @Override
      public final Object map(final RowCursor rs) throws SQLException {
         // The grace period is read from preferences for each row, so a change to
         // BILLING_SUB_GRACE_PERIOD_MS applies from the next row mapped.
         final ProductLicense license = new ProductLicense(
               this.settings.getLong(PreferenceKey.BILLING_SUB_GRACE_PERIOD_MS));

         // Each column is copied only when rs.getBoolean on that column returns true; otherwise
         // the field keeps the value the ProductLicense constructor gave it.
         if (rs.getBoolean("product_id")) {
            license.productId = rs.getString("product_id");
         }

         if (rs.getBoolean("license_id")) {
            license.licenseId = rs.getString("license_id");
         }

         if (rs.getBoolean("license_type")) {
            // valueOf needs the stored text to equal a LicenseType constant name exactly, or it
            // throws IllegalArgumentException. updateLicense stores licenseType.toString(), so
            // reading that value back relies on the text matching the constant's name.
            license.licenseType = LicenseType.valueOf(rs
                  .getString("license_type"));
         }

         if (rs.getBoolean("license_duration")) {
            license.licenseDuration = rs
                  .getString("license_duration");
         }

         if (rs.getBoolean("license_name")) {
            license.licenseName = rs.getString("license_name");
         }

         if (rs.getBoolean("short_description")) {
            license.shortDescription = rs
                  .getString("short_description");
         }

         if (rs.getBoolean("long_description")) {
            license.longDescription = rs
                  .getString("long_description");
         }

         if (rs.getBoolean("purchase_button_text_inactive")) {
            license.purchaseButtonTextInactive = rs
                  .getString("purchase_button_text_inactive");
         }

         if (rs.getBoolean("purchase_button_text_active")) {
            license.purchaseButtonTextActive = rs
                  .getString("purchase_button_text_active");
         }

         if (rs.getBoolean("product_price")) {
            // Text that is not a valid decimal makes new BigDecimal throw NumberFormatException,
            // and mapping of the row stops there.
            license.productPrice = new BigDecimal(rs
                  .getString("product_price"));
         }

         if (rs.getBoolean("license_level")) {
            license.licenseLevel = rs.getInt("license_level");
         }

         if (rs.getBoolean("available_for_purchase")) {
            // Only the exact value 1 gives true; 0, 2 or any other number gives false.
            license.availableForPurchase = rs
                  .getLong("available_for_purchase") == 1?
                  true: false;
         }

         if (rs.getBoolean("license_expiration_date")) {
            // Goes through setExpirationDate with false instead of assigning the field.
            // updateLicense writes this column back from license.expirationDate.
            license.setExpirationDate(rs.getLong("license_expiration_date"), false);
         }

         if (rs.getBoolean("cancelled_date")) {
            license.cancelledDate = rs
                  .getLong("cancelled_date");
         }

         if (rs.getBoolean("create_date")) {
            license.createDate = new Date(rs
                  .getLong("create_date"));
         }

         if (rs.getBoolean("update_date")) {
            license.updateDate = new Date(rs
                  .getLong("update_date"));
         }

         if (rs.getBoolean("boku_service_id")) {
            license.bokuServiceId = rs
                  .getString("boku_service_id");
         }

         if (rs.getBoolean("product_billing")) {
            // Same exact-name rule as license_type: the stored text must name a
            // ProductBillingMethod constant, or valueOf throws.
            license.productBillingMethod = ProductBillingMethod
                  .valueOf(rs.getString("product_billing"));
         }

         if (rs.getBoolean("promo_text_1")) {
            license.promoText01 = rs.getString("promo_text_1");
         }

         if (rs.getBoolean("display_sequence")) {
            license.displaySequence = rs.getInt("display_sequence");
         }

         // Neither insertLicense nor updateLicense writes provider_enabled; when this column is
         // read, only a stored 1 gives true.
         if (rs.getBoolean("provider_enabled")) {
            license.availableOnDevice = rs.getLong("provider_enabled") == 1 ? true : false;
         }

         if (rs.getBoolean("trial_period_ms")) {
            license.trialPeriodMs = rs.getLong("trial_period_ms");
         }

         if (rs.getBoolean("mmc_purchase_report")) {
            // The stored integer indexes ExpirationState.values(). 0 selects the first constant,
            // as every newly inserted row holds; a negative value or one at or past the number of
            // constants throws ArrayIndexOutOfBoundsException.
            license.expirationState = ProductLicense.ExpirationState.values()[rs.getInt("mmc_purchase_report")];
         }

         if (rs.getBoolean("last_provider_expiration")) {
            // Read back so that updateLicense can keep a stored nonzero value when the incoming
            // license carries 0.
            license.lastExpirationDate = rs.getLong("last_provider_expiration");
         }

         return license;
      }
   }
}
