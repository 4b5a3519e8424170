/*
 * Interface for objects that expose a string key through getKey.
 */
package com.velledex.core;

public interface Keyed {
  String getKey();
}
