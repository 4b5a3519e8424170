package com.velledex.cacheengine.manager;

/**
 * The VPN build's proxy watchdog service (started and stopped by BaseVpnCacheService): the
 * ProxyManager heartbeat under its own component name.
 */
public class VpnProxyManager extends ProxyManager {
}
