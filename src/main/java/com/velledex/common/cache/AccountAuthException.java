package com.velledex.common.cache;

import com.velledex.common.account.Account2;

/**
 * Carries the account concerned and whether the user is to be prompted.
 */
public final class AccountAuthException extends Exception {

    public final Account2 account;
    public final boolean enabled;
    public final boolean prompt;

    public AccountAuthException(final Account2 acc, boolean p) {
        this.account = acc;
        // Always true for this constructor.
        this.enabled = true;
        this.prompt = p;
    }
}
