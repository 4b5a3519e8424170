package com.velledex.agent.messaging.model;

/**
 * Method of browser cache flush to perform on the client.
 * <p>
 */
public enum CacheFlushMode implements FriendlyEnum<CacheFlushMode> {
    HARD("Hard"),
    SOFT("Soft");

    private final String description;
    /**
     * Always false, so neither flush mode is ever hidden.
     */
    private final boolean hidden = false;

    private CacheFlushMode(String description) {
        this.description = description;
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
