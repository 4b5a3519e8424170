/*
 * Storage contract for Account2 records that extends the generic StorageDao with lookups by url,
 * domain, uid, property value and filter. It also declares bulk listings that differ in whether
 * reserved accounts or templates are included. Searches declare StorageException, and the
 * single-record getters may also raise WrappedException.
 */
package com.velledex.accountstore;

import com.velledex.common.account.Account2;
import com.velledex.common.storage.base.StorageDao;
import com.velledex.common.storage.base.StorageException;
import com.velledex.q.error.WrappedException;

import java.util.List;

public interface AccountManager extends StorageDao<Account2> {
  List<Account2> findAllIncludingReserved() throws StorageException;

  Account2[] findAllByUrl(final String inputUrl) throws StorageException;

  List<Account2> findAllEnabled() throws StorageException;

  Account2[] findAllByDomain(String domain) throws StorageException;

  Account2 getSyncPendingAccount();

  Account2 getInternalUrlAccount();

  /**
   * Both the filter and excludeTemporaryPolicies are object types, so callers may pass null for
   * either.
   */
  Account2[] findBy(String property, AccountFilter filter, Boolean excludeTemporaryPolicies) throws StorageException;

  Account2 getByUid(int uid) throws StorageException, WrappedException;

  Account2 getBy(String property, String value) throws StorageException, WrappedException;

  Account2 getNonMobolizedAccount() throws WrappedException;

  Account2 getByUidIncludingReserved(int uid) throws StorageException, WrappedException;

  List<Account2> getAllIncludingTemplates() throws StorageException;

  boolean backupAccounts();
}
