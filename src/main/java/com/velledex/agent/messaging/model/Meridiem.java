/*
 * AM and PM as FriendlyEnum constants whose description equals the constant name; the constructor
 * sets hidden to false for both, so neither is hidden.
 */
package com.velledex.agent.messaging.model;

/**
 * Defines AM and PM enumerations
 */
public enum Meridiem implements FriendlyEnum<Meridiem> {

    AM("AM"), PM("PM");
    private final String description;
    private final boolean hidden;

    private Meridiem(final String description) {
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
