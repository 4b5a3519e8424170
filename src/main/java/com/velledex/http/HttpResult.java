/*
 * Marker interface without methods; sendProxied returns it as its result type.
 */
package com.velledex.http;

public interface HttpResult {
}
