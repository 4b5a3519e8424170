/*
 * Holds the account manager's name constant; the private constructor prevents instances.
 */
package com.velledex.common.objectstore;

final class AccountManagerBase {
    public static final String NAME = "AccountManager";

    private AccountManagerBase() {
        // no ctor
    }
}
