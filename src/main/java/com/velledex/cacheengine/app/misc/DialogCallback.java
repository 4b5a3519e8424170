/*
 * Reports a two-button dialog's outcome, one method per button.
 */
package com.velledex.cacheengine.app.misc;

public interface DialogCallback {
    public void onConfirm();

    public void onCancel();
}
