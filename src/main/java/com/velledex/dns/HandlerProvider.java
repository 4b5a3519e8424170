/*
 * Supplies a PacketHandler to callers through a single getter.
 */
package com.velledex.dns;

public interface HandlerProvider {
    PacketHandler getPacketHandler();
}
