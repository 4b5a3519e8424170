/*
 * Marker interface with no methods, so implementing it requires nothing.
 */
package com.velledex.http;

public interface Listener {
}
