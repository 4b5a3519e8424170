package com.velledex.common.logging;

/**
 * Single instance carrying a display name and a slug derived from it.
 */
public enum Brand
{
    INSTANCE;

    public String slug;

    private String displayName = "Example Cache";

    Brand()
    {
        // Drops every character outside letters, digits and hyphens, then lowercases; "Example
        // Cache" becomes "examplecache".
        slug = displayName.replaceAll("[^a-zA-Z0-9-]+", "").toLowerCase();
    }

    public final String toString()
    {
        return displayName;
    }
}
