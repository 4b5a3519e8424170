/*
 * Enum of three expiration modes, each carrying display text for FriendlyEnum.
 */
package com.velledex.agent.messaging.model;

/**
 * Defines expiration modes
 */
public enum ExpirationMode implements FriendlyEnum<ExpirationMode> {

  SERVER_DEFAULT("Server Default"),

  RELATIVE("Relative"),

  ABSOLUTE("Absolute");

  private final String description;
  private final boolean hidden;

  /**
   * Every constant is built through this constructor, so hidden is false for all three modes.
   */
  private ExpirationMode(final String description) {
    this.description = description;
    this.hidden = false;
  }

  /**
   * @return the description
   */
  @Override
  public final String getDescription() {
    return description;
  }

  /**
   * @return the hidden
   */
  @Override
  public final boolean isHidden() {
    return hidden;
  }

}
