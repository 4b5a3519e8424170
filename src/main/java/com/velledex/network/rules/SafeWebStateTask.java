package com.velledex.network.rules;

import com.velledex.common.config.AkamaiWebApiConfig;
import com.velledex.core.Callback;
import com.velledex.json.JsonParser2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Asks the web API for this subscriber's protection profile and hands it to the callback as a
 * HostRule: the JSON object's "host" (the profile), "allowed" (internet security on) and
 * "patterns" (the protected categories). A failed request is logged and calls nothing.
 */
public final class SafeWebStateTask implements Runnable {

    private final AkamaiWebApi api;
    private final JsonParser2 parser;
    private final Callback<HostRule> callback;

    public SafeWebStateTask(AkamaiWebApi api, JsonParser2 parser, Callback<HostRule> callback) {
        this.api = api;
        this.parser = parser;
        this.callback = callback;
    }

    @Override
    public void run() {
        AkamaiWebApiConfig.WebApiRequestConfig request = api.config.getProtectionLevel();
        try {
            String body = AkamaiWebApi.sendRequest(request.getUrl(), request.getHeaders(), request.getVerb(), null,
                    request.getUsername(), request.getPassword(), request.getRequestTimeoutMS());
            Map<?, ?> profile = parser.parseValue(body, Map.class);
            List<String> patterns = new ArrayList<>();
            // A missing or non-list "patterns" gives an empty list. Each element goes through
            // String.valueOf, so numbers become text.
            if (profile.get("patterns") instanceof List) {
                for (Object pattern : (List<?>) profile.get("patterns")) {
                    patterns.add(String.valueOf(pattern));
                }
            }
            // A missing "host" becomes the text "null", and "allowed" is true only when the parsed
            // value equals Boolean.TRUE, so the string "true" gives false.
            callback.callback(new HostRule(String.valueOf(profile.get("host")),
                    Boolean.TRUE.equals(profile.get("allowed")), patterns));
        } catch (IOException | IllegalArgumentException | ClassCastException e) {
            // A ClassCastException from parsing is logged like a failed request.
            AkamaiWebApi.LOGGER.warn("Protection profile request failed: {}", request.getUrl(), e);
        }
    }
}
