package com.velledex.common.config;

import com.velledex.common.domain.DomainUtils;
import com.velledex.http.HttpHeaders;
import com.velledex.http.HttpRequest;
import com.velledex.http.HttpResponse;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Contains both HTML and related configuration needed for the HTML retry prompt.
 *
 */
public class NonSecureDCPRetryPromptHtmlConfig extends CacheResponseConfig {
    /**
     * Serial version unique identifier.
     */
    private static final long serialVersionUID = 13674189812428155L;

    /**
     * Name of the variable to which we store the cookie value in the template, to prevent prompting.
     */
    private static final String BYPASS_COOKIE_VAR_NAME = "BYPASS_COOKIE";

    /**
     * Name of the cookie to use to store the approval to not prompt up to that point.
     */
    private String bypassCookieName = "4CB1314A-52C7-43B8-9E97-DFBEA9EDB9AB";

    /**
     * @return bypassCookieName.
     */
    public String getBypassCookieName() {
        return this.bypassCookieName;
    }

    /**
     * Sets bypassCookieName.
     *
     * @param bypassCookieName Value to assign to bypassCookieName.
     */
    public void setBypassCookieName(final String bypassCookieName) {
        this.bypassCookieName = bypassCookieName;
    }

    /**
     * Creates the string for the cookie to store the approval to not prompt up to that point.
     *
     * @param request Received HTTP request.
     * @return String for the cookie to store the approval to not prompt up to that point.
     */
    private String makeCookieValue(final HttpRequest request) {
        // Produces "name=1", plus ";domain=.host" when a Host header is present. For example, host
        // "example.com" gives "name=1;domain=.example.com".
        StringBuilder cookie = new StringBuilder(this.bypassCookieName);
        cookie.append("=1");

        // Add the domain, if specified
        String host = request.getHeaders().getFirst(HttpHeaders.HeaderName.HOST);
        // Without a Host header no domain attribute is added, so the cookie applies only to the
        // host that set it.
        if (host != null) {
            // The host is normalised before use, so whatever normalizeDomain strips does not reach
            // the domain attribute.
            host = DomainUtils.normalizeDomain(host);
            cookie.append(";domain=.");
            cookie.append(host);
        }

        return cookie.toString();
    }

    /**
     * Creates variables for the HTML.
     *
     * @param targetName Name of the received target.
     * @param request Received HTTP request.
     * @return Variables for the HTML.
     */
    private WriteRequestConfig.ParsedRequestValue[] makeVars(final String targetName, final HttpRequest request) {
        List<WriteRequestConfig.ParsedRequestValue> vars =  new ArrayList<WriteRequestConfig.ParsedRequestValue>();

        // Add variable representing the value of the cookie
        vars.add(new WriteRequestConfig.ParsedRequestValue(BYPASS_COOKIE_VAR_NAME, makeCookieValue(request)));

        // targetName is not used; the only variable is the bypass cookie.
        return vars.toArray(new WriteRequestConfig.ParsedRequestValue[0]);
    }

    /**
     * Gets a response to present the retry prompt to the user.
     *
     * @param targetName Name of the received target.
     * @param request Received HTTP request.
     * @return An HTTP prompt response.
     * @throws ParseException Error occurred parsing HTTP template.
     */
    public HttpResponse getPromptHtml(final String targetName, final HttpRequest request) throws ParseException {
        // Set variables for this request and use the standard flow to get a response
        // setVars changes shared state on this object before rendering, so setting and rendering
        // are done together while holding this object's lock.
        synchronized (this) {
            setVars(makeVars(targetName, request));
            return getResponse(targetName, request, 0);
        }
    }
}
