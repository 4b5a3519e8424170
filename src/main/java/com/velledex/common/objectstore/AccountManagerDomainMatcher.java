/*
 * Matches Account2 objects by url and user. match starts from true and clears the result in three
 * cases: the url fails UrlUtil.matchesUrl, a login user is set and differs from the USERNAME
 * environment variable, or the inherited field check fails. The user is checked through the
 * inherited _fields map under the key _user.
 */
package com.velledex.common.objectstore;

import com.velledex.common.account.Account2;
import com.velledex.net.UrlUtil;

class AccountManagerDomainMatcher extends ObjectManagerMatcher<Account2> {

    // /////////////////////////////////////////////////////
    // Protected Constants
    // /////////////////////////////////////////////////////

    private static final long serialVersionUID = 2785334946433080194L;

    // /////////////////////////////////////////////////////
    // Protected Fields
    // /////////////////////////////////////////////////////

    // The exact url to match.
    private String _url;

    // login user to match
    private String _loginUser;

    // /////////////////////////////////////////////////////
    // Constructors
    // /////////////////////////////////////////////////////

    public AccountManagerDomainMatcher(final String user, final String url, final String loginUser) {
        // Only a non-null user is added, so a null user leaves that field out of the inherited
        // check.
        if (user != null) {
            _fields.put("_user", user);
        }
        _url = url;
        _loginUser = loginUser;
    }

    // /////////////////////////////////////////////////////
    // Public Implementations
    // /////////////////////////////////////////////////////

    @Override
    public final boolean match(final Account2 object) {
        boolean gc = true;

        if (_url != null) {
            gc = UrlUtil.matchesUrl(_url, object.url);
        }

        // The login user is compared with the process's USERNAME environment variable, not with
        // the account. If that variable is unset, equalsIgnoreCase gets null and returns false, so
        // any non-null login user fails the match.
        if (_loginUser != null && !(_loginUser.equalsIgnoreCase(System.getenv("USERNAME")))) {
            gc = false;
        }

        // A NoSuchFieldException from the field check is ignored, leaving the result from the url
        // and login checks.
        try {
            if (!super.match(object)) {
                gc = false;
            }
        } catch (NoSuchFieldException e) {
            // do nothing
        }

        return gc;
    }

    // /////////////////////////////////////////////////////
    // Public Methods
    // /////////////////////////////////////////////////////

    public String getUrl() {
        return _url;
    }

    public void setUrl(String url) {
        _url = url;
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("url=").append(_url);

        return buf.toString();
    }
}
