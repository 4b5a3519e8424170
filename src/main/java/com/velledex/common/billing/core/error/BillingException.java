/*
 * Exception whose toString returns that of the exception held in cause.
 */
package com.velledex.common.billing.core.error;

public final class BillingException extends Exception {
   public Exception cause;

   @Override
   public final String toString() {
      return this.cause.toString();
   }
}
