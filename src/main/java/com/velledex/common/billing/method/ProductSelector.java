/*
 * Chooses, from a non-null product collection, the product whose billing method ranks best.
 * getPreferredProduct builds a BillingMethodSelector from each product's method once and caches
 * it. It asks the selector for the best method and returns the first product carrying that method,
 * or null when no product matches.
 */
package com.velledex.common.billing.method;

import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.agent.messaging.model.ProductForClient;
import com.velledex.core.logging.LoggerFactory2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;

public class ProductSelector {
   private static final Logger LOG = LoggerFactory2.INSTANCE.getLogger(ProductSelector.class.getSimpleName());
   private final Collection<ProductForClient> products;
   private BillingMethodSelector selector;

   public ProductSelector(Collection<ProductForClient> products) {
      if (products == null) {
         throw new NullPointerException("products cannot be null");
      } else {
         this.products = products;
      }
   }

   private BillingMethodSelector buildSelector() {
      // Cached after the first build, so the methods reflect the products present at that first
      // call.
      if (this.selector == null) {
         List<ProductBillingMethod> methods = new ArrayList<>();

         for (ProductForClient product : this.products) {
            methods.add(product.getProductBillingMethod());
         }

         this.selector = new BillingMethodSelector(methods);
      }

      return this.selector;
   }

   public final ProductForClient getPreferredProduct() {
      ProductBillingMethod preferredMethod = ProductBillingMethod.UNKNOWN;
      preferredMethod.getSelectionOrder();
      // Gives UNKNOWN when no product's method ranks below UNKNOWN.
      preferredMethod = this.buildSelector().selectBest();
      ProductForClient product = null;

      // Example: with products using methods of order 2 and 1, both below UNKNOWN's order, the
      // first product with the order-1 method is returned. Null products are skipped.
      for (ProductForClient currentProduct : this.products) {
         if (currentProduct != null && preferredMethod == currentProduct.getProductBillingMethod()) {
            product = currentProduct;
            break;
         }
      }

      return product;
   }
}
