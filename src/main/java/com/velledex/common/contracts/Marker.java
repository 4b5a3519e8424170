/*
 * Declares no methods, so implementing it only tags a type.
 */
package com.velledex.common.contracts;

public interface Marker {
}
