package com.velledex.common.logging.stats;

/**
 * Known client applications, shown by their display label.
 */
public enum Application2
{
    BROWSER("Browser"),
    OFFICE("MS Office"),
    WEBCLIENT("WebClient Service"),
    SYNC("Sync");

    private final String label;

    Application2(final String label)
    {
        this.label = label;
    }

    public final String toString()
    {
        return this.label;
    }
}
