/*
 * Enums with display text and a hidden flag; Enum supplies name and ordinal.
 */
package com.velledex.agent.messaging.model;

public interface FriendlyEnum<E extends Enum<E>> extends Comparable<E> {

  String getDescription();

  boolean isHidden();

  String name();

  int ordinal();
}
