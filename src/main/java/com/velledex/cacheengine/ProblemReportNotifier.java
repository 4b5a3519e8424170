/*
 * Holds one process-wide result for a problem report or CCPA request and shows it to the user
 * once. setPendingResult records a status. dispatchPendingResult may replace an INPROGRESS status
 * with the one saved under LAST_PR_RESULT, then shows a non-cancelable dialog for any finished
 * status and clears it.
 */
package com.velledex.cacheengine;

import android.app.Activity;

import com.velledex.cache4.TaskStatuses.Status2;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.resources.AppResources;
import com.velledex.util.NotificationOverlayManager;

/**
 * Simple facility for notifying the user of the result of submitting a problem report or CCPA request.
 */
public enum ProblemReportNotifier {
    INSTANCE;

    private Status2 pendingResult;
    // true: problem report texts, false: CCPA request texts
    public boolean reportingEnabled = true;

    public final void showResultDialog(Activity activity, Status2 result, boolean cancelable) {
        String title = reportingEnabled ? "Problem Report" : "CCPA Request";
        String message;

        // SUCCESS and ASYNC get their own texts; every other status, INPROGRESS included, gets the
        // failure text, and a null result makes the enum switch throw NullPointerException.
        switch (result) {
            case SUCCESS:
                message = (reportingEnabled)
                        ? "Your problem has been reported. Thank you."
                        : "Your CCPA request has been sent.  Thank you.";
            break;
            case ASYNC:
                message = (reportingEnabled)
                        ? "Your problem will be sent in the background. Thank you."
                        : "Your CCPA request will be sent in the background. Thank you.";
            break;
            default:
                message = (reportingEnabled)
                        ? "Unable to send problem report. Please make sure you have network connectivity and try again."
                        : "Unable to send CCPA request. Please make sure you have network connectivity and try again.";
            break;
        }
        NotificationOverlayManager.showErrorDialog(activity, title, message, AppResources.string.ok, cancelable);
    }

    public final synchronized void setPendingResult(Status2 result) {
        this.pendingResult = result;
    }

    public final synchronized void dispatchPendingResult(Activity activity, Preferences props) {
        if (this.pendingResult == Status2.INPROGRESS) {
            String serializedResult = props.getString(PreferenceKey.LAST_PR_RESULT);
            // A stored INPROGRESS is ignored and left in place; a name matching no Status2
            // constant makes valueOf throw, which is swallowed, so pendingResult stays INPROGRESS
            // and the preference is kept for the next call.
            if (serializedResult != null && !serializedResult.equals(Status2.INPROGRESS.name())) {
                try {
                    this.pendingResult = Status2.valueOf(serializedResult);
                    props.removePreference(PreferenceKey.LAST_PR_RESULT);
                } catch (IllegalArgumentException iae) {
                    // no result
                }
            }
        }
        // Example: pendingResult INPROGRESS with LAST_PR_RESULT "SUCCESS" becomes SUCCESS, the
        // preference is removed, the success dialog shows, and pendingResult turns null, so a
        // second call shows nothing.
        if (this.pendingResult != null && this.pendingResult != Status2.INPROGRESS) {
            showResultDialog(activity, this.pendingResult, false);
            this.pendingResult = null;
        }
    }
}
