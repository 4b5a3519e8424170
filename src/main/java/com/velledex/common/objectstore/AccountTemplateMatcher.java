package com.velledex.common.objectstore;

/**
 * A matcher that selects template accounts, optionally filtered by the enabled flag.
 */
class AccountTemplateMatcher extends AccountManagerMatcher
{
	private static final long serialVersionUID = 4139956038120660673L;

	public AccountTemplateMatcher()
	{
		// The fourth argument, true, is the one that selects templates.
		super(null, null, null, true, null, null, null, null);
	}

	public AccountTemplateMatcher(boolean enabled)
	{
		super(null, null, null, true, null, null, null, enabled);
	}
}
