/*
 * Builds an AccountManager for a file name; creation may throw IOException.
 */
package com.velledex.common.objectstore;

import com.velledex.accountstore.AccountManager;

import java.io.IOException;

public interface AccountStoreFactory {
    AccountManager create(String fileName) throws IOException;
}
