package com.velledex.common.logging;

import com.velledex.listener.PacketListener;
import com.velledex.q.error.WrappedException;

/**
 * Read-only view of one probe's settings, with start and fail hooks; the Class getters expose the
 * types the probe works with.
 */
public interface NetworkProbe
{
    void start();

    void fail(final Exception e);

    Class<?> getLoaderClass();

    int getRetryCount();

    String getToken() throws WrappedException;

    String getHost();

    String getPath();

    boolean isSecure();

    TunnelType getTunnelType();

    Class<?> getHandlerClass();

    boolean isEnabled();

    Class<?> getResultClass();

    Class<?> getErrorClass();

    PacketListener getProxyConfig();

    int getTimeout();

    int getPort();

    Class<?> getInputClass();

    Class<?> getOutputClass();

    Class<?> getEventClass();
}
