/*
 * Picks the billing method with the lowest selection order from a collection, with UNKNOWN as the
 * fallback.
 */
package com.velledex.common.billing.method;

import com.velledex.agent.messaging.model.ProductBillingMethod;

import java.util.Collection;

public final class BillingMethodSelector {
   private final Collection<ProductBillingMethod> methods;

   public BillingMethodSelector(Collection<ProductBillingMethod> methods) {
      this.methods = methods;
   }

   public final ProductBillingMethod selectBest() {
      ProductBillingMethod best = ProductBillingMethod.UNKNOWN;
      // Seeded with UNKNOWN's order, so only methods ranked strictly lower can win; an empty
      // collection or all-null entries give UNKNOWN.
      int currentOrder = best.getSelectionOrder();

      for (ProductBillingMethod method : this.methods) {
         if (method != null) {
            int order = method.getSelectionOrder();
            // Strict less-than keeps the first of several methods that share the same order.
            if (order < currentOrder) {
               best = method;
               currentOrder = order;
            }
         }
      }

      return best;
   }
}
