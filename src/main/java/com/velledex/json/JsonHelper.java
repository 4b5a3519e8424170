package com.velledex.json;

import com.velledex.json.jackson.JacksonParser;

/**
 * Static access to one shared JsonParser2, for code that is not handed one.
 */
public final class JsonHelper {

    /**
     * Created once when the class loads and shared by every caller.
     */
    private static final JsonParser2 PARSER = new JacksonParser();

    private JsonHelper() {
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return PARSER.parseValue(json, type);
    }
}
