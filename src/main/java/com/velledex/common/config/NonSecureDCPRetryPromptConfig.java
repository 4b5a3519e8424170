package com.velledex.common.config;

import com.velledex.http.HttpRequest;
import com.velledex.http.HttpResponse;

import java.text.ParseException;

/**
 * Class for configuring a prompt to be displayed for non-secure requests that may be retried.
 *
 */
public class NonSecureDCPRetryPromptConfig implements MoboConfigBase {
    private static final long serialVersionUID = 4754829975971250736L;

    /**
     * Identifies which HTTP requests the prompt applies to.
     */
    private RequestMatcherConfig[] retryableRequests;

    /**
     * HTML-related configuration.
     */
    private NonSecureDCPRetryPromptHtmlConfig  promptHtml;

    /**
     * Sets retryableRequests.
     *
     * @param retryableRequests Value to assign to retryableRequests.
     */
    public void setRetryableRequests(final RequestMatcherConfig[] retryableRequests) {
        // clone() is shallow: the array is copied but the matcher objects are shared with the
        // caller. Passing null throws a NullPointerException, so this setter cannot clear the
        // matchers.
        this.retryableRequests = retryableRequests.clone();
    }

    /**
     * @return retryableRequests.
     */
    public RequestMatcherConfig[] getRetryableRequests() {
        // Returns the internal array, so changes by the caller reach this config.
        return this.retryableRequests;
    }

    /**
     * Sets promptHtml.
     *
     * @param promptHtml Value to assign to promptHtml.
     */
    public void setPromptHtml(final NonSecureDCPRetryPromptHtmlConfig promptHtml) {
        this.promptHtml = promptHtml;
    }

    /**
     * @return promptHtml.
     */
    public NonSecureDCPRetryPromptHtmlConfig getPromptHtml() {
        return this.promptHtml;
    }

    /**
     * Gets an HTTP response configured for displaying the retry prompt for the specified target and HTTP request.
     *
     * @param targetName Name of the received target.
     * @param request Received HTTP request.
     * @return An HTTP prompt response; null if no prompt HTML is configured.
     * @throws ParseException Error occurred parsing HTTP template.
     */
    public HttpResponse getPromptHtml(final String targetName, final HttpRequest request) throws ParseException {
        // Without prompt HTML there is nothing to render, so callers get null rather than an
        // exception.
        if (this.promptHtml == null) {
            return null;
        }
        return this.promptHtml.getPromptHtml(targetName, request);
    }

    /**
     * Gets the {@link NonSecureDCPRetryPromptHtmlConfig} configured for the specified target and request.
     *
     * @param targetName Name of the received target.
     * @param request Received HTTP request.
     * @return {@link NonSecureDCPRetryPromptHtmlConfig} if retries are configured for the request in configuration;
     * null otherwise.
     */
    public NonSecureDCPRetryPromptHtmlConfig getPromptHtmlForRequest(final String targetName,
                                                                     final HttpRequest request) {
        // Both matchers and prompt HTML are needed; if either is missing, no request is treated as
        // retryable.
        if (this.retryableRequests == null || this.promptHtml == null) {
            return null;
        }

        // Determine if we should retry based on the request
        for (RequestMatcherConfig matcher : this.retryableRequests) {
            // The first matching entry wins and the order of the rest does not matter. A null
            // request is passed on as null head and body, so a matcher can still match on the
            // target name alone.
            if (matcher.isMatch(
                    true,
                    targetName,
                    request == null ? null : request.getHead(false),
                    request == null ? null : request.getBodyAsString())) {
                return this.promptHtml;
            }
        }

        return null;
    }

    @Override
    public void validate() {
        // Prompt HTML is required only once retryable requests are configured. Without matchers a
        // missing prompt is accepted, because getPromptHtmlForRequest then always returns null.
        if (this.retryableRequests != null) {
            for (RequestMatcherConfig requestMatcher : this.retryableRequests) {
                // A null element in the array throws a NullPointerException here.
                requestMatcher.validate();
            }

            if (promptHtml == null) {
                throw new IllegalArgumentException("promptHtml must be configured");
            }

            this.promptHtml.validate();
        }
    }
}
