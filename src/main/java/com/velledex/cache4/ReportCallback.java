/*
 * Callback contract with three outcomes, success, failure and cancel, each receiving an untyped
 * payload.
 */
package com.velledex.cache4;

public interface ReportCallback {
    void onSuccess(Object payload);
    void onFailure(Object payload);
    void onCancel(Object payload);
}
