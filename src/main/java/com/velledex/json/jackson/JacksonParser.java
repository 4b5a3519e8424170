package com.velledex.json.jackson;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.velledex.json.JsonParser2;

import java.io.IOException;
import java.util.LinkedList;

/**
 * JsonParser2 over Jackson. Properties the reading class lacks are skipped, so a newer server can
 * add fields.
 */
public final class JacksonParser implements JsonParser2 {

    /**
     * With FAIL_ON_EMPTY_BEANS on, an object with no readable properties would fail to write; here
     * it writes as {}.
     */
    private final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    @Override
    public final String toJson(Object value) {
        try {
            return mapper.writeValueAsString(value);
        } catch (IOException e) {
            // Jackson reports parse and mapping errors as IOExceptions, so every such failure
            // leaves as IllegalArgumentException.
            throw new IllegalArgumentException("Can't write JSON for " + value.getClass().getName(), e);
        }
    }

    @Override
    public final <T> T parseValue(String json, Class<T> type) {
        try {
            return mapper.readValue(json, type);
        } catch (IOException e) {
            throw new IllegalArgumentException("Can't read JSON as " + type.getName(), e);
        }
    }

    @Override
    public final <T> LinkedList<T> parseLinkedList(String json, Class<T> elementType) {
        try {
            // The collection type carries the element class; LinkedList.class alone would read
            // objects as untyped maps.
            return mapper.readValue(json,
                    mapper.getTypeFactory().constructCollectionType(LinkedList.class, elementType));
        } catch (IOException e) {
            throw new IllegalArgumentException("Can't read JSON as a list of " + elementType.getName(), e);
        }
    }
}
