/*
 * Value types a preference default may declare; getters check requests against them.
 */
package com.velledex.core;

public enum PreferenceType {
  Boolean,
  Int,
  Long,
  Float,
  String,
  StringSet
}
