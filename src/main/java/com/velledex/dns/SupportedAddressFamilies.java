package com.velledex.dns;

/**
 * Which address families the VPN interface has an address for, and which it routes.
 */
public final class SupportedAddressFamilies {
    public final boolean ipv4;
    public final boolean ipv6;
    /**
     * The route flags are not final and can change after construction; the address flags cannot.
     */
    public boolean ipv4Route;
    public boolean ipv6Route;

    public SupportedAddressFamilies(boolean ipv4, boolean ipv6, boolean ipv4Route, boolean ipv6Route) {
        this.ipv4 = ipv4;
        this.ipv6 = ipv6;
        this.ipv4Route = ipv4Route;
        this.ipv6Route = ipv6Route;
    }
}
