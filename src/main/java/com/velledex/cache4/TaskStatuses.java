package com.velledex.cache4;

/**
 * Outcomes of background tasks such as a problem-report upload.
 */
public final class TaskStatuses {

    /**
     * Holds only Status2; it is never instantiated.
     */
    private TaskStatuses() {
    }

    public enum Status2 {
        SUCCESS,
        FAILURE,
        /** Handed to a background job; the result comes later. */
        ASYNC,
        INPROGRESS
    }
}
