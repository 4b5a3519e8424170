package com.velledex.common.cache;

import com.velledex.common.account.Account2;

/**
 * A singleton that keeps track of the last account selected by the user.
 */
public final class SelectedAccount {
    private static SelectedAccount instance;
    
	private Account2 account = null;

	private SelectedAccount() { }
	
	/**
	 * Lazily creates the single instance; synchronized so that concurrent callers get the same
	 * one.
	 */
	public synchronized static SelectedAccount getInstance() {
	    if (instance == null) {
	        SelectedAccount ret = new SelectedAccount();
	        instance = ret;
	    }
	    return instance;
	}
	
	/**
	 * @return the account that was selected by user. Might be null.
	 */
	public final synchronized Account2 getAccount() {
		return this.account;
	}
	
	/**
	 * Null clears the selection.
	 */
	public final synchronized void setAccount(final Account2 acc) {
		this.account = acc;
	}

}
