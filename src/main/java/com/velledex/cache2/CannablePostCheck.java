/*
 * Static check of whether a request matches the account's canned-post configuration. It returns
 * false for a null account or a GET request and otherwise asks the app config, passing the URL,
 * the request text and the hash code.
 */
package com.velledex.cache2;

import com.velledex.common.config.AppConfig;
import com.velledex.common.account.Account2;
import com.velledex.common.account.AccountHelper;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.http.HttpRequest;

import org.slf4j.Logger;

/**
 * Static helper for detecting cannable requests.
 */
public class CannablePostCheck {

    private final static Logger logger = LoggerFactory2.INSTANCE
            .getLogger(CannablePostCheck.class.getName());

    private CannablePostCheck() {

    }

    public static boolean isCannablePost(Account2 account, String url,
                                         HttpRequest request, String cacheHashCode) {
        boolean isCannable = false;

        if (account != null) {
            AppConfig appConfig = AccountHelper.getAppConfig(account);
            // Every method other than GET is checked, not only POST.
            if (!request.requestLine.method.equals("GET")) {
                if (appConfig.isCannedPost(url, request.toString(), cacheHashCode)) {
                    // It's a post that needs canning!

                    logger.debug("Request is cannable, method = "
                            + request.requestLine.method + " url = " + url
                            + " headers = " + request.toString());
                    isCannable = true;
                }
            }

        }

        // False unless the config explicitly matched.
        return isCannable;
    }
}
