/*
 * Stores and looks up Account2 objects in the object database through SerialObjectManager, as one
 * process-wide instance that initInstance creates and starts and deinitInstance stops. Each lookup
 * builds a matcher, and createQuery wraps it in a native query whose match method calls the
 * matcher for every stored account. toList turns array results into lists. Three special accounts
 * are built on first request and then reused.
 */
package com.velledex.common.objectstore;

import com.velledex.common.account.Account2;
import com.velledex.common.account.AccountHelper;
import com.velledex.common.storage.base.StorageException;
import com.velledex.q.error.WrappedException;
import com.velledex.accountstore.AccountFilter;
import com.velledex.accountstore.AccountManager;
import com.velledex.accountstore.SpecialAccountIds;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.neodatis.odb.core.query.IQuery;
import org.neodatis.odb.core.query.nq.SimpleNativeQuery;

class LocalAccountManager extends SerialObjectManager<Account2> implements AccountManager {

	/**
	 * Set only by initInstance and cleared by deinitInstance. Both are synchronized on the class,
	 * but getInstance reads it without a lock.
	 */
	private static LocalAccountManager INSTANCE;
	
	/**
	 * Throws IllegalStateException on a second call until deinitInstance has run, so a restart
	 * must deinit first.
	 */
	public static synchronized LocalAccountManager initInstance(ODBManager odbmanager) {
		if (INSTANCE != null) {
			throw new IllegalStateException("Instance already initialized");
		}
		
		INSTANCE = new LocalAccountManager(odbmanager);
		INSTANCE.start();
		return INSTANCE;
	}
	
	/**
	 * Does nothing when no instance exists, so repeated calls have no effect.
	 */
	public static synchronized void deinitInstance() {
		if (INSTANCE != null) {
			INSTANCE.stop();
			INSTANCE = null;
		}
	}
	
	/**
	 * Throws instead of returning null when initInstance has not run.
	 */
	public static AccountManager getInstance() {
		if (INSTANCE == null) {
			throw new IllegalStateException("Instance not initialized");
		}
		return INSTANCE;
	}
	
	/**
	 * Each special account is created by its synchronized getter below and cached for the life of
	 * this instance.
	 */
	private Account2 syncPendingAccount;
	private Account2 nonMobolizedAccount;
	private Account2 internalUrlAccount;

	public LocalAccountManager(ODBManager odbmanager) {
		super(Account2.class, "AccountManager", odbmanager);
	}

	public Account2[] getAll() throws StorageException {
		return super.getAll(new AccountTemplateMatcher(false));
	}

	public Account2[] getAll(ObjectManagerMatcher<Account2> matcher) throws StorageException {
		// A null matcher falls back to AccountTemplateMatcher(false), the same filter that
		// getAll() uses.
		if (matcher == null)
			return super.getAll(new AccountTemplateMatcher(false));
		else
			return super.getAll(matcher);
	}

	@Override
	protected IQuery createQuery(final ObjectManagerMatcher<Account2> matcher) {

		// The database evaluates this anonymous query for each stored Account2, and the result
		// depends only on the captured matcher.
		IQuery query = new SimpleNativeQuery() {

			@SuppressWarnings("synthetic-access")
			public boolean match(Account2 account) throws NoSuchFieldException {
				return matcher.match(account);
			}

		};

		return query;
	}

	public List<Account2> getAllIncludingTemplates() throws StorageException {
		Account2[] items = getAll(new AccountTemplateMatcher());
		// toList turns a null array into an empty list, so callers never receive null.
		List<Account2> result = toList(items);
		
		return result;
	}

	public Account2 getByUid(int uid) throws StorageException, WrappedException {

		Account2 item = getFirst(new AccountManagerMatcher(uid));
		return item;
	}

	public Account2 getByUidIncludingReserved(int uid) throws StorageException, WrappedException {

		AccountManagerMatcher amm = new AccountManagerMatcher(uid);
		// Reserved accounts are included only when AccountHelper.isValidIndex accepts the uid.
		// Otherwise the matcher keeps its default.
		if (AccountHelper.isValidIndex(uid))
			amm.setIncludeReservedAccounts(true);

		Account2 item = getFirst(amm);
		return item;
	}

	public Account2 getBy(String field, String value) throws StorageException, WrappedException {

		Account2 item = getFirst(new AccountManagerMatcher(null, field, value, null, null));
		return item;
	}

	public Account2[] findAllByDomain(String domain) throws StorageException {
		Account2[] items;
		items = getAll(new AccountManagerDomainMatcher(null, domain, null));

		return items;
	}

	public List<Account2> findTemplates() throws StorageException {

		Account2[] items = getAll(new AccountTemplateMatcher(true));
		List<Account2> result = toList(items);

		return result;
	}

	public Account2[] findBy(String account, AccountFilter filter, Boolean enabled) throws StorageException {
		Account2[] items;

		items = getAll(new AccountManagerMatcher(null, null, account, filter, null, null, enabled));

		return items;
	}
	
	public Account2[] findAllByUrl(String url) throws StorageException {
		Account2[] items;

		items = getAll(new AccountManagerMatcher(null, null, url, null, null));

		return items;
	}

	/** 
	 * Find everything including reserved accounts.
	 */
	public List<Account2> findAllIncludingReserved() throws StorageException {
		AccountManagerMatcher m = new AccountManagerMatcher(null);
		m.setIncludeReservedAccounts(true);
		Account2[] all = getAll(m);

		List<Account2> result = toList(all);
		return result;
	}

	public List<Account2> findAllEnabled() throws StorageException {
		
		Account2[] items = findBy(null, null, true);
		List<Account2> result = toList(items);

		return result;
	}

	public synchronized Account2 getSyncPendingAccount() {
		// Uses one less than the SYNC_PENDING id. The object is only kept in memory and is not
		// stored.
		if (syncPendingAccount == null)
			syncPendingAccount = new Account2(SpecialAccountIds.SYNC_PENDING - 1);

		return syncPendingAccount;
	}

	public synchronized Account2 getNonMobolizedAccount() throws WrappedException {
		if (nonMobolizedAccount == null) {
			// Unlike the other special accounts, this one is named, given a URL and written to the
			// database with createObject.
			nonMobolizedAccount = new Account2(SpecialAccountIds.NON_MOBOLIZED - 1);
			nonMobolizedAccount.name = "Non-Mobolized";
			try {
				// A MalformedURLException here becomes an unchecked IllegalStateException, so
				// callers only see WrappedException for save failures.
				nonMobolizedAccount.setUrl(false, false, "http://unlisted.bogushost.example");
			} catch (MalformedURLException e) { 
				throw new IllegalStateException("Invalid URL for Non Mobo Account.");
			}

			try {
				createObject(nonMobolizedAccount);
			} catch (Exception e) {
				// Any save failure is rethrown as WrappedException that carries only the message
				// text of the cause.
				throw new WrappedException("Unable to save Non Mobo Account: " + e.getMessage());
			}
		}

		return nonMobolizedAccount;
	}

	public synchronized Account2 getInternalUrlAccount() {
		if (internalUrlAccount == null)
			internalUrlAccount = new Account2(SpecialAccountIds.INTERNAL_URL - 1);

		return internalUrlAccount;
	}

	public boolean backupAccounts() {
		// Returns true after OdbManagerFactory.backup finishes on the main database path. It
		// returns false after logging an IOException, and other exceptions propagate.
		try {
			LOGGER.info("Backing up account database: " + OdbMainInstance.getPath());

			OdbManagerFactory.backup(OdbMainInstance.getPath());

			return true;
		} catch (IOException e) {
			LOGGER.error("Unable to backup account database", e);

			return false;
		}
	}

	/**
	 * Copies the array into a new ArrayList of exact size. A null array gives an empty LinkedList,
	 * so callers can iterate the result without a null check.
	 */
	private List<Account2> toList(Account2[] items) {
		List<Account2> result;
		if (items != null) {
			result = new ArrayList<Account2>(items.length);
			Collections.addAll(result, items); 
		} else {
			result = new LinkedList<Account2>();
		}
		return result;
	}
}
