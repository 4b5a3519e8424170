/*
 * Defines the canned response names, each stored with the fixed prefix "CannedResponse_", plus a
 * case-insensitive test for that prefix.
 */
package com.velledex.f.responses;

public final class CannedResponses {

    public enum CannedResponse {
        CANNED_RESPONSE_NOTAUTHORIZED("NotAuthorized"),
        CANNED_RESPONSE_NOTFOUND("NotFound"),
        CANNED_RESPONSE_REQUESTQUEUED("RequestQueued"),
        CANNED_RESPONSE_QUEUEREQUESTFAILED("QueueRequestFailed"),
        CANNED_RESPONSE_GOBACK("GoBack");

        public final String prefixedName;

        private CannedResponse(final String unprefixedName) {
            prefixedName = "CannedResponse_" + unprefixedName;
        }

        /** Checks, ignoring case, whether the string carries the canned response prefix. */
        public static boolean isCannedResponse(String s) {
            // Both sides are uppercased, so "cannedresponse_GoBack" matches; a null argument
            // throws NullPointerException.
            return s.toUpperCase().startsWith("CannedResponse_".toUpperCase());
        }
    }

}
