package com.velledex.common.objectstore;

/**
 * A matcher that selects accounts by their template flag (true: templates, false: the others);
 * without one, every account matches.
 */
class AccountTemplateMatcher extends AccountManagerMatcher
{
	private static final long serialVersionUID = 4139956038120660673L;

	public AccountTemplateMatcher()
	{
		// The last argument, null, sets no template flag.
		super(null, null, null, true, null, null, null, null);
	}

	public AccountTemplateMatcher(boolean enabled)
	{
		super(null, null, null, true, null, null, null, enabled);
	}
}
