/*
 * Marker interface with no methods and no behavior of its own.
 */
package com.velledex.common.billing.method;

public interface BillingMarker {
}
