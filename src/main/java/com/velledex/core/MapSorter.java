/*
 * Builds an insertion-ordered copy of a String-to-Integer map whose entries run by ascending
 * value.
 */
package com.velledex.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MapSorter {

  public static LinkedHashMap<String, Integer> sortByValue(Map<String, Integer> unsortedMap) {
    List<String> mapKeys = new ArrayList<>(unsortedMap.keySet());
    List<Integer> mapValues = new ArrayList<>(unsortedMap.values());
    Collections.sort(mapValues);

    LinkedHashMap<String, Integer> sortedMap = new LinkedHashMap<>();

    // For each sorted value, moves every remaining key holding that value into the result;
    // removing matched keys stops duplicates from being re-added. Example: {a=3, b=1} sorts values
    // to [1, 3], giving b=1 then a=3.
    for (Integer val : mapValues) {
      Iterator<String> keyIt = mapKeys.iterator();
      for (; keyIt.hasNext(); ) {
        String key = keyIt.next();
        Integer comp1 = unsortedMap.get(key);

        if (comp1.equals(val)) {
          keyIt.remove();
          sortedMap.put(key, val);
        }
      }
    }
    return sortedMap;
  }
}
