/*
 * Decides whether a user string refers to the same user as an account's label. Both strings are
 * split by the nested DomainUser into a user part and an optional domain part that comes before a
 * backslash, and matchesUser then compares the parts.
 */
package com.velledex.common.cache;

import com.velledex.common.account.Account2;
import com.velledex.common.account.AccountHelper;

/**
 * Little struct to hold onto a user/domain.  Used for determining if a
 * user/domain string matches an account.
 */
public final class AccountMatcher {
    
    public final String user;
    public final String domain;
    public final String password;

    public static boolean matchesUser(final String af, final Account2 acct) {
        DomainUser acctUserDomain = new DomainUser(acct.getLabel());
        DomainUser argUserDomain = new DomainUser(af);
        // A domain is compared only when both sides have one, and always ignoring case. For
        // example, the label "CORP\bob" and the argument "bob" skip this check.
        if (acctUserDomain.domain.length() > 0 && argUserDomain.domain.length() > 0
                && !argUserDomain.domain.equalsIgnoreCase(acctUserDomain.domain))
            return false;
        // Users are compared when either side has one, with case handling taken from the account's
        // app config. When both users are empty the result is true.
        if (acctUserDomain.user.length() > 0  || argUserDomain.user.length() > 0) {
            if (AccountHelper.getAppConfig(acct).isUsernameIgnoreCase())
                return argUserDomain.user.equalsIgnoreCase(acctUserDomain.user);
            return argUserDomain.user.equals(acctUserDomain.user);
        }
        return true;
    }

    static final class DomainUser {
        final String user;
        final String domain;
        
        public DomainUser(String username) {
            String u = "";
            String d = "";
            if (username != null && username.length() > 0) {
                // Only the first backslash splits the string. For example, "A\b\c" gives domain
                // "A" and user "b\c", and "A\" gives user "".
                int bsind = username.indexOf('\\');
                if (bsind != -1) {
                    if (bsind < username.length() )
                        u = username.substring(bsind+1);
                    d = username.substring(0, bsind);
                } else {
                    u = username;
                } 
            }
            user = u;
            domain = d;
        }
    }
    
    public AccountMatcher() {
        user = "";
        domain = "";
        password = "";
    }

}
