/*
 * Mutable holder for loaded licenses and products, plus loaded, complete and dirty flags.
 */
package com.velledex.common.billing.method;

import com.velledex.ProductLicense;
import com.velledex.agent.messaging.model.ProductForClient;

import java.util.List;
import java.util.Set;

public final class BillingState {
   public List<ProductLicense> licenses;
   public Set<ProductForClient> products;
   public boolean loaded;
   public boolean complete;
   public boolean dirty;

   /**
    * Reads the current size of licenses, which must already be set.
    */
   public final int getLicenseCount() {
      return this.licenses.size();
   }
}
