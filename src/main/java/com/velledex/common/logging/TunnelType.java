package com.velledex.common.logging;

/**
 * Kind of tunnel a probe reports.
 */
public enum TunnelType
{
    VPN, PROXY
}
