package com.velledex.common.logging;

/**
 * Minimal logging contract with message-only and message-plus-throwable variants.
 */
public interface Logger2
{
    void log(final String message);
    void log(final String message, final Throwable e);
}
