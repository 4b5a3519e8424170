/*
 * Declares a channel reader that can also open a relay between two addresses and report status and
 * errors.
 */
package com.velledex.dns;

import com.velledex.packet.IpPacketParser;

import java.io.IOException;
import java.net.InetSocketAddress;

public interface RelayListener extends ChannelReader {
   void openRelay(InetSocketAddress localAddress, InetSocketAddress remoteAddress, IpPacketParser parser) throws IOException;

   void reportStatus(String status, boolean flag);

   void reportError(String message);
}
