/*
 * Pools TcpHandler and UDP ChannelReader objects on top of AbstractPacketManager, so that objects
 * can be reused instead of rebuilt. createHandler first takes a handler from the idle handler
 * queue. It builds a new TcpHandler, numbered by a running counter, only when that queue is empty.
 * closeHandler puts a handler back on the queue once the superclass has closed it. createUdpReader
 * likewise polls an idle reader queue before it builds and starts a new reader. stop runs the
 * superclass shutdown, then stops every idle reader and empties both queues.
 */
package com.velledex.dns;

import com.velledex.cache4.CacheUsageStore;
import com.velledex.cacheengine.manager.CacheManager;
import com.velledex.common.config.GlobalConfig;
import com.velledex.nio.SocketManager;
import com.velledex.nio.TaskScheduler;
import com.velledex.proxyserver.CacheSink;
import com.velledex.proxyserver.ProxyConnectionFactory;
import com.velledex.proxyserver.ProxyConnectionManager;
import com.velledex.proxyserver.ProxyServerContext;

import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicInteger;

public final class TcpHandlerPool extends AbstractPacketManager {
   private final SocketManager proxyServer2;
   /**
    * Counts handlers ever built. It rises before each construction, so ids start at 1 and repeat
    * only after int overflow. It counts an attempt that fails with OutOfMemoryError, and it never
    * drops when handlers go idle.
    */
   private final AtomicInteger createdCount = new AtomicInteger();
   private final Queue<TcpHandler> idleHandlers = new LinkedBlockingDeque<>();
   private final ConcurrentLinkedQueue<ChannelReader> idleReaders = new ConcurrentLinkedQueue<>();

   public TcpHandlerPool(SocketManager socketManager, ProxyServerContext context, PacketHandler packetHandler, ProxyConnectionFactory connectionFactory, TaskScheduler scheduler, GlobalConfig config, ProxyConnectionManager connectionManager, CacheManager cacheManager) {
      super(context, packetHandler, connectionFactory, scheduler, config, connectionManager, cacheManager);
      this.proxyServer2 = socketManager;
   }

   @Override
   public final void start() {
      super.start();
   }

   @Override
   public final void stop() {
      super.stop();
      // Stops each queued reader before clear drops its reference, so no pooled reader is left
      // running.
      Iterator iterator = this.idleReaders.iterator();

      while(iterator.hasNext()) {
         ChannelReader reader = (ChannelReader)iterator.next();
         reader.stop();
      }

      this.idleReaders.clear();
      this.idleHandlers.clear();
   }

   // Reuses an idle handler when one is queued, otherwise creates a new one.
   @Override
   protected final TcpHandler createHandler(ProxyServerContext context, PacketHandler packetHandler, ProxyConnectionFactory connectionFactory, CacheSink cacheSink, CacheUsageStore usageStore) {
      // poll returns null on an empty queue instead of blocking, and that null selects the
      // construction path.
      TcpHandler handler = this.idleHandlers.poll();
      if (handler == null) {
         int handlerId = this.createdCount.incrementAndGet();

         try {
            handler = new TcpHandler(handlerId, context, packetHandler, connectionFactory, this.proxyServer2, cacheSink, usageStore, this.scheduler, this.notifier);
         } catch (OutOfMemoryError error) {
            Runtime runtime = Runtime.getRuntime();
            LOG.error("OutOfMemory Error ***********");
            LOG.error("VM max heap size: " + runtime.maxMemory());
            LOG.error("VM current heap size: " + runtime.totalMemory());
            LOG.error("Free memory: " + runtime.freeMemory());
            LOG.error("Used VM memory: " + (runtime.totalMemory() - runtime.freeMemory()));
            LOG.error(String.format("TcpHandlers created:%d, tcpQ:%d", this.createdCount.intValue(), this.idleHandlers.size()));
            throw new IllegalStateException();
         }

         if (LOG.isDebugEnabled()) {
            LOG.debug("Creating new " + handler);
         }
      } else if (LOG.isDebugEnabled()) {
         LOG.debug("Reusing " + handler);
      }

      return handler;
   }

   @Override
   protected final void closeHandler(TcpHandler handler, Map<Integer, TcpHandler> handlers) {
      // The superclass call runs first, so the handler becomes pollable by createHandler only
      // after that call returns.
      super.closeHandler(handler, handlers);
      // contains scans the whole deque. The check keeps one handler from being queued twice, which
      // would hand the same instance to two callers.
      if (this.idleHandlers.contains(handler)) {
         LOG.warn("Already recycled: " + handler);
      } else {
         this.idleHandlers.add(handler);
      }

      if (LOG.isDebugEnabled()) {
         LOG.debug(String.format("TcpHandlers created:%d, tcpQ:%d", this.createdCount.intValue(), this.idleHandlers.size()));
         this.logHandlerStates(handlers);
      }

   }

   @Override
   protected final ChannelReader createUdpReader(InetSocketAddress localAddress, InetSocketAddress remoteAddress) {
      // A reused reader keeps the addresses it was built with, and in that case the arguments
      // given here are ignored.
      Object reader = this.idleReaders.poll();
      if (reader == null) {
         reader = this.factory.createUDPReader(localAddress, remoteAddress);
         ((ChannelReader)reader).start4();
         LOG.debug("Adding new UDPReader, port: {}", ((ChannelReader)reader).getPort());
      } else {
         LOG.debug("Reusing UDPReader, port: {}", ((ChannelReader)reader).getPort());
      }

      return (ChannelReader)reader;
   }

   @Override
   protected final void releaseUdpReader(ChannelReader reader) {
      super.releaseUdpReader(reader);
   }

   @Override
   public final int getMaxHandlers() {
      // Returns the idle queue size, not the created total. For example, with 5 handlers created
      // and 2 of them closed, it returns 2.
      return this.idleHandlers.size();
   }
}
