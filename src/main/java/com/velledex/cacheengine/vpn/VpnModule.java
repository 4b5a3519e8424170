package com.velledex.cacheengine.vpn;

import dagger.Module;

/**
 * Module with VPN dependencies
 */
@Module
public final class VpnModule {
}
