package com.velledex.network.rules;

import com.velledex.common.config.AkamaiWebApiConfig;
import com.velledex.core.Callback;
import com.velledex.json.JsonParser2;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Asks the web API for the requests blocked in its period, content blocks plus threat blocks, and
 * hands the total (an Integer) to the callback. Each answer is read as JSON whose "count" values,
 * at any depth, are added up; when neither request succeeds the callback is not called.
 */
public final class BlockedCountTask implements Runnable {

    private final AkamaiWebApi api;
    private final JsonParser2 parser;
    private final Callback callback;

    public BlockedCountTask(AkamaiWebApi api, JsonParser2 parser, Callback callback) {
        this.api = api;
        this.parser = parser;
        this.callback = callback;
    }

    @Override
    public void run() {
        // The two requests run one after the other on the calling thread. A failed one counts as
        // 0: content 12 with threat failed gives 12.
        Integer content = fetchCount(api.config.getContentBlockedCount());
        Integer threat = fetchCount(api.config.getThreatBlockedCount());
        if (content != null || threat != null) {
            callback.callback((content == null ? 0 : content) + (threat == null ? 0 : threat));
        }
    }

    private Integer fetchCount(AkamaiWebApiConfig.WebApiRequestConfig request) {
        try {
            String body = AkamaiWebApi.sendRequest(request.getUrl(), request.getHeaders(), request.getVerb(), null,
                    request.getUsername(), request.getPassword(), request.getRequestTimeoutMS());
            // The long sum is narrowed to int, so a total above Integer.MAX_VALUE wraps.
            return (int) sumCounts(parser.parseValue(body, Object.class));
        } catch (IOException | IllegalArgumentException e) {
            AkamaiWebApi.LOGGER.warn("Blocked count request failed: {}", request.getUrl(), e);
            return null;
        }
    }

    /**
     * A "count" key with a numeric value is added; any other value, a non-numeric "count"
     * included, is searched further, and scalars add 0. {"a":[{"count":3},{"count":4}],"count":1}
     * sums to 8.
     */
    private static long sumCounts(Object node) {
        long sum = 0;
        if (node instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
                if ("count".equals(entry.getKey()) && entry.getValue() instanceof Number) {
                    sum += ((Number) entry.getValue()).longValue();
                } else {
                    sum += sumCounts(entry.getValue());
                }
            }
        } else if (node instanceof List) {
            for (Object item : (List<?>) node) {
                sum += sumCounts(item);
            }
        }
        return sum;
    }
}
