package com.velledex.json;

import java.util.LinkedList;

/**
 * Turns objects into JSON text and back. A text that can't be read or an object that can't be
 * written throws IllegalArgumentException.
 */
public interface JsonParser2 {

    /**
     * Types are passed as Class objects because generic types are erased at run time.
     */
    String toJson(Object value);

    <T> T parseValue(String json, Class<T> type);

    <T> LinkedList<T> parseLinkedList(String json, Class<T> elementType);
}
