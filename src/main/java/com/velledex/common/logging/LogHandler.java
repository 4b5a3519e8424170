package com.velledex.common.logging;

/**
 * Marker type with no methods; the factory's default handler is an empty anonymous implementation.
 */
public interface LogHandler
{
}
