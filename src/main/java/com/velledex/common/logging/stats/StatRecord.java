package com.velledex.common.logging.stats;

import com.velledex.agent.messaging.model.ConnectionType;

import java.io.Serializable;

/**
 * Describes one connection for statistics; the constructor stores the host argument in name, not
 * host.
 */
public final class StatRecord implements Serializable
{
    public Integer port;
    public String host;
    public String address;
    public String name;
    public Boolean encrypted;
    public Boolean cached;
    public String region;
    public String version;
    public String label;

    /**
     * Used by TrafficStats2 to split totals into cellular, wifi and other.
     */
    final ConnectionType connectionType;
    
    public StatRecord(final int port, final String host, final ConnectionType type)
    {
        this.port = port;
        this.name = host;
        this.connectionType = type;
    }

    /**
     * Throws NullPointerException if constructed with a null host, since the hash comes only from
     * name.
     */
    public final int hashCode()
    {
        return name.hashCode();
    }
}
