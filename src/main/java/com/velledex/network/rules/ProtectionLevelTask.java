package com.velledex.network.rules;

import com.velledex.common.config.AkamaiWebApiConfig;
import com.velledex.core.Callback;
import com.velledex.json.JsonParser2;

import java.io.IOException;
import java.util.List;

/**
 * Asks the web API which categories the given protection profile blocks (the blocked-categories
 * URL followed by the profile) and hands the JSON list of category names to the callback. A failed
 * request is logged and calls nothing.
 */
public final class ProtectionLevelTask implements Runnable {

    private final AkamaiWebApi api;
    private final String host;
    private final JsonParser2 parser;
    private final Callback<List<String>> callback;

    public ProtectionLevelTask(AkamaiWebApi api, String host, JsonParser2 parser, Callback<List<String>> callback) {
        this.api = api;
        this.host = host;
        this.parser = parser;
        this.callback = callback;
    }

    @Override
    public void run() {
        AkamaiWebApiConfig.WebApiRequestConfig request = api.config.getBlockedCategories();
        try {
            // host is appended as is, with no separator or encoding, so the configured URL must
            // already end where the profile goes.
            String body = AkamaiWebApi.sendRequest(request.getUrl() + host, request.getHeaders(), request.getVerb(), null,
                    request.getUsername(), request.getPassword(), request.getRequestTimeoutMS());
            // The callback runs on the thread that runs this task.
            callback.callback(parser.parseLinkedList(body, String.class));
        } catch (IOException | IllegalArgumentException e) {
            // Logs the base URL, without host.
            AkamaiWebApi.LOGGER.warn("Blocked categories request failed: {}", request.getUrl(), e);
        }
    }
}
