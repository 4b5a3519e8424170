package com.velledex.agent.messaging.model;

/**
 * Unit of a relative URL expiration time.
 */
public enum ExpirationPeriod implements FriendlyEnum<ExpirationPeriod> {

  SECONDS("Seconds"),

  MINUTES("Minutes"),

  HOURS("Hours"),

  DAYS("Days");

  private final String description;
  private final boolean hidden;

  private ExpirationPeriod(final String description) {
    this.description = description;
    // hidden is false for every constant, so isHidden always returns false.
    this.hidden = false;
  }

  @Override
  public final String getDescription() {
    return description;
  }

  @Override
  public final boolean isHidden() {
    return hidden;
  }

}
