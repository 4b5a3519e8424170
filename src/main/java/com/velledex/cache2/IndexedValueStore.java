/*
 * Holds a linked queue of integer keys beside a hash map from integer to object. No methods act on
 * either field.
 */
package com.velledex.cache2;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class IndexedValueStore {
    private final LinkedList<Integer> queue = new LinkedList<Integer>();

    private final Map<Integer, Object> map = new HashMap<Integer, Object>();

}
