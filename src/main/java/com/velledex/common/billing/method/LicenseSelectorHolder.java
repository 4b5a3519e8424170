/*
 * Holds a non-null license collection and lazily builds a BillingMethodSelector from the licenses'
 * billing methods, so callers can ask which method ranks best.
 */
package com.velledex.common.billing.method;

import com.velledex.ProductLicense;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.core.logging.LoggerFactory2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;

public class LicenseSelectorHolder {
   public static final Logger LOG = LoggerFactory2.INSTANCE.getLogger(LicenseSelectorHolder.class.getSimpleName());
   public final Collection<ProductLicense> licenses;
   private BillingMethodSelector selector;

   public LicenseSelectorHolder(Collection<ProductLicense> licenses) {
      if (licenses == null) {
         throw new NullPointerException("licenses cannot be null");
      } else {
         this.licenses = licenses;
      }
   }

   public final BillingMethodSelector getSelector() {
      // Built on the first call and then cached; methods are copied into a new list, so licenses
      // added to the collection later don't reach the selector.
      if (this.selector == null) {
         List<ProductBillingMethod> methods = new ArrayList<>();

         for (ProductLicense license : this.licenses) {
            // A null billing method is added as it stands; the selector skips it.
            methods.add(license.productBillingMethod);
         }

         this.selector = new BillingMethodSelector(methods);
      }

      return this.selector;
   }
}
