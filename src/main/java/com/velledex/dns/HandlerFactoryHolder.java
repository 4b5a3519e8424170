/*
 * Hands out whatever PacketHandler was last stored in the shared static field.
 */
package com.velledex.dns;

public final class HandlerFactoryHolder implements HandlerProvider {
   public static PacketHandler handlerFactory;

   @Override
   public final PacketHandler getPacketHandler() {
      return handlerFactory;
   }
}
