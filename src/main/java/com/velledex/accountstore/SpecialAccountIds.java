package com.velledex.accountstore;

/**
 * Ids of the accounts the engine reserves for itself. An id is one above the account's uid, so the
 * reserved uids run from 0 to all().length - 1; real accounts start at firstAccountId.
 */
public final class SpecialAccountIds {

    /** Traffic that matches no account. */
    public static final int NON_MOBOLIZED = 1;
    /** The lowest special id. */
    public static final int BASE_UID = NON_MOBOLIZED;
    /** Requests for the engine's own internal URLs. */
    public static final int INTERNAL_URL = 2;
    /** Accounts whose sync with the console is pending. */
    public static final int SYNC_PENDING = 3;

    /**
     * Keep ascending and gapless from 1: firstAccountId is derived from the length, so these three
     * ids make it 4.
     */
    private static final int[] IDS = {NON_MOBOLIZED, INTERNAL_URL, SYNC_PENDING};

    /** The id of the first account that is not reserved. */
    public static final int firstAccountId = IDS.length + 1;

    private SpecialAccountIds() {
    }

    /** All special ids, ascending. */
    public static int[] all() {
        // A copy, so a caller writing into the returned array cannot change the ids.
        return IDS.clone();
    }

    /** All special ids, ascending. */
    public static int[] getIds() {
        return all();
    }
}
