package com.velledex.proxyserver;

import com.velledex.cacheengine.manager.TrafficListener;
import com.velledex.net.SocketCallbackSsl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.WritableByteChannel;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLHandshakeException;

import org.slf4j.Logger;

/**
 * Manages data buffers for a connection. Uses a flat ByteBuffer for data
 * input from one of the sockets and may also use a queue of buffers for
 * writing pending data to the other socket.
 */
public final class ProxyBuffer2 extends InputStream
{
  protected final int connectionId;
  protected int bufferSize;
  /**
   * Maximum buffer size, eight times the allocation size.
   */
  public final int maxSize;

  /**
   * Inbound unprocessed data in the buffer.
   */
  protected ByteBuffer buffer;
  /**
   * dataStart and dataEnd bound the unprocessed bytes in the flat buffer; they only hold meaning
   * while no pending buffers are queued.
   */
  protected int dataStart;
  protected int dataEnd;
  /**
   * Holds the dataStart that setDataStart replaced, so restoreDataStart can undo one change; a
   * second setDataStart overwrites it.
   */
  protected int savedDataStart;
  /**
   * Cursor for the InputStream view; getInputStream sets it to dataStart and read() advances it up
   * to dataEnd.
   */
  protected int readPosition;
  /**
   * Sum of remaining bytes of every enqueued buffer, counted when enqueued from 0 on an empty
   * queue and reduced by what a partial write sends.
   */
  protected int pendingLength;

  /**
   * Encrypted inbound SSL data read from the channel, waiting to be unwrapped.
   */
  protected ByteBuffer sslIn = null;

  /**
   * Encrypted outbound SSL data the channel has not taken yet; the sslOutLength plaintext bytes it
   * was wrapped from stay unsent at dataStart until all of it is written.
   */
  protected ByteBuffer sslOut = null;
  protected int sslOutLength;

  /**
   * Outbound data waiting to be written.
   */
  protected Queue<ProxyBuffer> pendingBuffers;

  protected final Object bufferLock = new Object();

  private final Object snapshotLock = new Object();
  protected boolean markEnabled = false;

  protected BufferSnapshot snapshot;

  /**
   * Cursor values or copies of pending buffers captured during a write while marking is on, so
   * restoreSnapshot can replay data that was already sent.
   */
  static final class BufferSnapshot
  {
    int dataStart, dataEnd;
    Queue<ProxyBuffer> buffers = new ConcurrentLinkedQueue<ProxyBuffer>();
  }

  /**
   * Creates a ProxyBuffer.
   *
   * @param connectionId for logging
   * @param bufferSize   allocation size.
   */
  public ProxyBuffer2(int connectionId, int bufferSize)
  {
    this.connectionId = connectionId;
    this.bufferSize = bufferSize;
    // For example, an allocation size of 4096 gives a maxSize of 32768.
    this.maxSize = 8 * bufferSize;
    pendingBuffers = new ConcurrentLinkedQueue<ProxyBuffer>();
  }

  private synchronized boolean hasBuffer()
  {
    return buffer != null;
  }

  /**
   * Allocates lazily, so a connection that never moves data holds no flat buffer.
   */
  protected final synchronized ByteBuffer getBuffer()
  {
    if (buffer == null)
    {
      setBuffer(ByteBuffer.allocate(bufferSize));
    }
    return buffer;
  }

  private synchronized ByteBuffer setBuffer(ByteBuffer b)
  {
    buffer = b;
    return buffer;
  }

  /**
   * Frees all data and pending buffers.
   * resets all state info to 0
   */
  @Override
  public final void reset()
  {

    if (sslIn != null)
    {
      sslIn.clear();
    }
    clearData();
  }

  /**
   * The flat buffer cursors are not valid while buffers are pending.
   *
   * @throws IllegalStateException if pending buffers are queued.
   */
  private void checkState()
  {
    // Throws as soon as one buffer is queued, because the flat cursors do not describe queued
    // data.
    if ((pendingBuffers != null && !pendingBuffers.isEmpty()))
    {
      throw new IllegalStateException("Unexpected state, buffers not empty, id=" + connectionId);
    }
  }

  /**
   * Returns the index in the internal buffer of the first unprocessed byte.
   *
   * @return dataStart;
   */
  public final int getDataStart()
  {
    checkState();
    return dataStart;
  }

  /**
   * Returns the index of the first unused byte in the buffer.
   *
   * @return dataEnd
   */
  public final int getDataEnd()
  {
    checkState();
    return dataEnd;
  }

  /**
   * Returns the free space left in the buffer.
   *
   * @return free bytes after dataEnd
   */
  public final int getFreeSpace()
  {
    return getBuffer().capacity() - dataEnd;
  }

  /**
   * Returns readable bytes
   */
  public final int getReadableLength()
  {
    // With buffers queued the count comes from pendingLength, not the flat cursors.
    if (pendingBuffers == null || pendingBuffers.isEmpty())
    {
      return dataEnd - dataStart;
    }
    else
    {
      return pendingLength;
    }
  }

  /**
   * Resets the ProxyBuffer hard, clearing all data and resetting cursors.
   * Returns pending buffers back to the pool.
   */
  public final void clearData()
  {
    if (hasBuffer())
    {
      // Checks hasBuffer first so clearing does not allocate a buffer that was never used.
      getBuffer().clear();
    }
    dataStart = 0;
    dataEnd = 0;
    sslOut = null;
    if (pendingBuffers != null)
    {
      // Pending buffers go back to the pool before the queue is emptied; the reverse order would
      // hand nothing to the pool.
      ByteBufferPool.INSTANCE.returnBuffers(connectionId, pendingBuffers);
      pendingBuffers.clear();
    }
  }

  /**
   * Resets the data end to the buffer position without clearing data.
   * Use this method to fix cursors that become invalid after direct use
   * of the buffer changes the buffer's position.
   */
  public final void markDataEnd()
  {
    checkState();
    dataStart = 0;
    dataEnd = (getBuffer().position());
  }

  /**
   * Writes data to the buffer and updates the index of first unused byte.
   *
   * @param src  data source.
   * @return actual number of bytes transferred.
   */
  public final int write(byte[] src)
  {
    return writeBytes(src, 0, src.length);
  }

  /**
   * Writes data to the buffer.
   *
   * @param src    data source
   * @param offset start offset in src
   * @param length number of bytes to write
   * @return actual bytes written.
   */
  public final int writeBytes(final byte[] src, final int offset, final int length)
  {

    checkState();
    int res = 0;
    synchronized (bufferLock)
    {
      ensureCapacity(bufferSize);
      // The write is truncated to the free space after dataEnd and data before dataStart is not
      // reclaimed, so callers must check the returned count.
      res = Math.min(length, getFreeSpace());
      ByteBuffer b = getBuffer();
      b.limit(getBuffer().capacity());
      b.position(dataEnd);
      b.put(src, offset, res);
      dataEnd = b.position();
    }
    return res;
  }

  /**
   * Enqueues buffer.data for delayed write operations; reset, updateDataEnd and advance are
   * not valid on this object.
   *
   * @param buffer buffer to enqueue
   */
  public final int enqueue(ProxyBuffer buffer)
  {
    // Enqueueing needs an empty flat buffer; otherwise flat data and queued data would be mixed
    // and neither set of cursors would cover both.
    if (dataStart != 0 || dataEnd != 0 || pendingBuffers == null)
    {
      throw new IllegalStateException("id=" + connectionId + ", Unexpected state, buffers=" + pendingBuffers + " dataStart=" + dataStart + " dataEnd=" + dataEnd);
    }
    if (pendingBuffers.isEmpty())
    {
      pendingLength = 0;
    }
    pendingLength += buffer.data.remaining();
    pendingBuffers.add(buffer);
    return buffer.data.remaining();
  }

  /**
   * Sets the index of the buffer's first unprocessed byte.
   *
   * @param dataStart new dataStart
   */
  public final void setDataStart(int dataStart)
  {
    checkState();
    savedDataStart = this.dataStart;
    this.dataStart = dataStart;
  }

  /**
   * Restores the index of the buffer's first unprocessed byte
   * that was saved by setDataStart.
   */
  public final void restoreDataStart()
  {
    checkState();
    dataStart = savedDataStart;
  }

  /**
   * @return the ByteBuffer that can be written to. Caller must call updateDataEnd()
   */
  public final ByteBuffer getWriteBuffer()
  {
    checkState();
    ByteBuffer b = getBuffer();
    b.limit(b.capacity());
    b.position(dataEnd);
    return b;
  }

  /**
   * @return the ByteBuffer either for an enqueued buffer or the local buffer adjusted to the
   * [dataStart,dataEnd] range
   */
  public final ByteBuffer getReadBuffer()
  {
    if (pendingBuffers != null && !pendingBuffers.isEmpty())
    {
      // The head pending buffer is returned, not kept as the flat buffer: it goes back to the pool
      // once written or cleared.
      return pendingBuffers.peek().data;
    }
    else
    {
      ByteBuffer b = getBuffer();
      b.limit(dataEnd);
      b.position(dataStart);
      return b;
    }
  }

  /**
   * Updates dataEnd to the current buffer's position.  Call this method
   * after writing to the buffer retrieved with getWriteBuffer();
   */
  public final void updateDataEnd()
  {
    checkState();
    dataEnd = getBuffer().position();
  }

  /**
   * Advances dataStart by the given number of bytes, or clears the data
   * when buffers are pending.
   *
   * @param advance number of bytes processed.
   */
  public final void advance(int advance)
  {
    if (pendingBuffers == null || pendingBuffers.isEmpty())
    {
      // Only moves dataStart; a value beyond dataEnd is not checked. Position goes back to dataEnd
      // so later channel reads append.
      dataStart += advance;
      ByteBuffer b = getBuffer();
      b.limit(b.capacity());
      b.position(dataEnd);
    }
    else
    {
      // With buffers pending, any advance discards all of them, whatever the count.
      clearData();
    }
  }

  /**
   * Read data from the channel.
   *
   * @param channel  source channel
   * @param listener notified of read errors
   * @return the number of bytes read
   */
  public final int readFrom(ReadableByteChannel channel, TrafficListener listener) throws IOException
  {
    int bytesRead;
    try
    {
      bytesRead = readChannel(channel);
    }
    catch (IOException e)
    {
      listener.onError(e);
      throw e;
    }
    return bytesRead;
  }

  /**
   * Read data from the channel. This is an atomic buffer operation.
   *
   * @param channel source channel
   * @return the number of bytes read
   */
  public final int readChannel(ReadableByteChannel channel) throws IOException
  {
	  try {
		  return doRead(channel);
	  }
	  finally {
		  // Marking covers only one read or write cycle; the finally clears it even when the read
		  // throws.
		  setMarkEnabled(false);
	  }
  }
  private int doRead(ReadableByteChannel channel) throws IOException
  {
    checkState();
    synchronized (bufferLock)
    {
      ensureCapacity(bufferSize);
      ByteBuffer b = getBuffer();
      b.limit(b.capacity());
      b.position(dataEnd);
      // The channel read appends after dataEnd; -1 at end of stream leaves dataEnd as it was.
      int nread = channel.read(b);
      dataEnd = b.position();
      return nread;
    }
  }

  /**
   * Returns the state of the buffers for debugging.
   *
   * @return String
   */
  private String describeState()
  {
    if (sslIn == null)
    {
      return (" sslIn is null");
    }
    ByteBuffer b = getBuffer();
    return ("\nsslIn.position=" + sslIn.position() + " sslIn.limit=" + sslIn.limit() + " sslIn.capacity=" + sslIn.capacity() + "\nbuffer.position=" + b.position() + " buffer.limit=" + b.limit() + " buffer.capacity=" + b.capacity());
  }

  /**
   * Unwraps already read SSL data, without blocking the event dispatch thread.
   *
   * @param callback  SSL handler
   * @param logger    for logging
   * @param requestId for logging
   * @param address   for logging
   * @param listener  notified of read errors
   * @return the number of bytes read.
   */
  public final int readSsl(final SocketCallbackSsl callback, Logger logger, int requestId, InetSocketAddress address, TrafficListener listener) throws IOException
  {
    int bytesRead;
    try
    {
      bytesRead = readSslFrom(null, callback, logger, requestId, address);
    }
    catch (IOException e)
    {
      listener.onError(e);
      throw e;
    }
    return bytesRead;
  }

  /**
   * Reads SSL data, without blocking the event dispatch thread.
   *
   * @param channel   key of the channel with SSL encrypted data, or null to only unwrap
   * @param callback  SSL handler
   * @param logger    for logging
   * @param requestId for logging
   * @param address   for logging
   * @return the number of bytes read.
   */
  public final int readSslFrom(SelectionKey channel, SocketCallbackSsl callback, Logger logger, int requestId, InetSocketAddress address) throws IOException
  {
	  try {
		  return doReadSsl(channel, callback, logger, requestId, address);
	  }
	  finally {
		  setMarkEnabled(false);
	  }
  }

  private int doReadSsl(SelectionKey channel, SocketCallbackSsl callback, Logger logger, final int id, InetSocketAddress address) throws IOException
  {
    checkState();
    if (sslIn == null)
    {
      // Sized by the engine's packet size on first use; later calls reuse and compact this buffer,
      // so leftover partial records remain for the next call.
      sslIn = ByteBuffer.allocate(callback.getPacketBufferSize());
    }

    ByteBuffer b = getBuffer();
    int nread = 0;
    ByteBuffer bufferSlice;
    SSLEngineResult res;
    synchronized (bufferLock)
    {
      // The flat buffer must hold at least one whole packet for unwrap to produce output.
      if (b.capacity() < callback.getPacketBufferSize())
      {
        grow(callback.getPacketBufferSize());
        b = getBuffer();
        logger.debug("Increased buffer:" + describeState());
      }
      if (logger.isDebugEnabled())
      {
        logger.debug("readSSLFrom: " + describeState());
      }

      if (channel != null)
      {
        nread = ((ReadableByteChannel) channel.channel()).read(sslIn);
      }
      if (logger.isDebugEnabled())
      {
        logger.debug("read=" + nread + describeState());
      }
      else if (logger.isInfoEnabled())
      {
        logger.info("Net <- id=" + id + ", read=" + nread + ", from=" + address);
      }
      // End of stream is reported only when no encrypted bytes are left; buffered records are
      // unwrapped first.
      if (nread == -1 && sslIn.position() == 0)
      {
        return -1;
      }
      while (true)
      {
        // sslIn is kept in fill mode between calls; flip exposes the read bytes to unwrap and
        // compact returns it to fill mode.
        sslIn.flip();
        int appPos = b.position();
        int priorLimit = sslIn.limit();
        int priorPos = sslIn.position();
        if (appPos == 0)
        {
          bufferSlice = b;
        }
        else
        {
          // When the flat buffer already holds data, unwrap writes to a fresh buffer that fits the
          // free space, and the result is copied after the existing bytes.
          bufferSlice = ByteBuffer.allocate(b.capacity() - appPos);
        }
        res = callback.engine.unwrap(sslIn, bufferSlice);

        logger.debug("unwrap: res={} bytesProduced={} bytesConsumed={} {}", res.getStatus(), res.bytesProduced(), res.bytesConsumed(), describeState());
        // Compacting also on overflow keeps the unconsumed input, back in fill mode, for the next call.
        sslIn.compact();
        if (res.getStatus() == SSLEngineResult.Status.CLOSED)
        {
          // On close, data already unwrapped is still returned; -1 is returned only when nothing
          // is there.
          if (b.position() > 0)
          {
            break;
          }
          else
          {
            return -1;
          }
        }

        if (res.getStatus() == Status.OK)
        {
          if (res.bytesProduced() == 0 && res.bytesConsumed() == 0)
          {
            logger.warn("Read unwrap 0: {} {}", res, describeState());
          }
          if (channel != null)
          {
            SSLEngineResult.HandshakeStatus hs = callback.getHandshakeStatus(channel);
            // During a handshake, a result that consumed and produced nothing means no progress,
            // which is treated as a handshake failure.
            if (hs != SSLEngineResult.HandshakeStatus.FINISHED && hs != SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING && res.bytesProduced() == 0 && res.bytesConsumed() == 0)
            {
              throw new SSLHandshakeException("Invalid handshake status: " + hs);
            }
          }
          if (appPos > 0)
          {
            if (logger.isDebugEnabled())
            {
              logger.debug("Appending to buffer: " + describeState());
            }
            bufferSlice.flip();
            b.put(bufferSlice);
          }
          // stop when unwrap made no progress on the input
          if ( priorLimit == sslIn.limit() &&
                  priorPos == sslIn.position() &&
                  res.bytesProduced() == 0 )
          {
            logger.error("unwrap not reading buffer (position={}, limit={}, bytesProduced={})", sslIn.position(), sslIn.limit(), res.bytesProduced());
            if (b.position() <= 0)
            {
              return -1;
            }
            break;
          }
          // more input left and room for another unwrapped record
          if (sslIn.position() > 0 && sslIn.hasRemaining() && b.remaining() >= callback.getAppBufferSize())
          {
            continue;
          }
        }
        else if (res.getStatus() == Status.BUFFER_UNDERFLOW)
        {
          // Partial record at end of stream cannot complete, so it is reported as closed.
          if (nread == -1)
          {
            return -1;
          }
          break;
        }
        break;
      }
    }
    dataEnd = b.position();

    if (logger.isDebugEnabled())
    {
      logger.debug("exit: read=" + nread + describeState());
    }

    // Returns the total bytes in the flat buffer, which includes any data present before this
    // call, not just the count produced here.
    return b.position();
  }

  /**
   * Guarantees that the buffer has at least the given capacity, growing it if needed.
   *
   * @param minimumCapacity required capacity
   */
  public final void ensureCapacity(int minimumCapacity)
  {
    if (getBuffer().capacity() < minimumCapacity)
    {
      grow(minimumCapacity);
    }
  }

  /**
   * @param newCapacity capacity of the new buffer
   */
  private void grow(int newCapacity)
  {
    // create a new buffer with the new capacity
    ByteBuffer newbuffer = ByteBuffer.allocate(newCapacity);
    ByteBuffer b = getBuffer();
    // now copy the old data into the new buffer
    if (b.capacity() > 0)
    {
      // Rewind copies from index 0 up to the old limit, so cursors keep their indices in the new
      // buffer.
      b.rewind();
      newbuffer.put(b);
    }
    // keep the new buffer
    setBuffer(newbuffer).rewind();
  }

  public final void setMarkEnabled(boolean enabled)
  {
    markEnabled = enabled;
    if (markEnabled)
    {
      // Each enable starts a fresh, empty snapshot and discards the previous one.
      snapshot = new BufferSnapshot();
    }
    else
    {
      snapshot = null;
    }
  }

  public final boolean isMarkEnabled()
  {
    return markEnabled;
  }

  /**
   * Restores the data written since marking was enabled, either as pending
   * buffers or as the flat buffer cursors, and disables marking.
   *
   * @return true if a snapshot was restored
   */
  public final boolean restoreSnapshot()
  {
    if (!markEnabled || snapshot == null)
    {
      return false;
    }
    if (!snapshot.buffers.isEmpty())
    {
      synchronized (snapshotLock)
      {
        // Swaps the whole pending queue for the copies, dropping anything queued since the write.
        pendingBuffers = snapshot.buffers;
      }
    }
    else
    {
      synchronized (bufferLock)
      {
        dataStart = snapshot.dataStart;
        dataEnd = snapshot.dataEnd;
        // The plaintext is wrapped again, so the rest of a record kept from it is not sent.
        sslOut = null;
      }
    }
    setMarkEnabled(false);
    return true;
  }

  /**
   * Writes data from the pending buffers or the flat buffer.
   * It is up the caller to insure all data is written.
   *
   * @param channel  GatheringByteChannel
   * @param listener notified of write errors
   * @param logger   for logging
   */
  public final int writeTo(GatheringByteChannel channel, TrafficListener listener, Logger logger) throws IOException
  {
    int bytesWritten;
    try
    {
      bytesWritten = doWrite(channel, logger);
    }
    catch (IOException e)
    {
      listener.onWarning(e);
      throw e;
    }
    return bytesWritten;
  }

  public final int doWrite(GatheringByteChannel channel, Logger logger) throws IOException
  {
    int nwritten = 0;
    if (pendingBuffers != null && !pendingBuffers.isEmpty())
    {
      synchronized (pendingBuffers)
      {

        ByteBuffer[] buffers = new ByteBuffer[pendingBuffers.size()];
        Iterator<ProxyBuffer> iter = pendingBuffers.iterator();
        int i = 0;
        int toWrite = 0;
        while (iter.hasNext())
        {
          buffers[i] = iter.next().data;
          // mark lets the snapshot code below reset each buffer to the position it had before the
          // write.
          buffers[i].mark();
          toWrite += buffers[i].limit() - buffers[i].position();
          i++;
        }
        long written = channel.write(buffers);
        // Queued buffers are released only when every byte went out.
        if (written == toWrite)
        {
          if (markEnabled && snapshot != null)
          {
            for (ProxyBuffer b : pendingBuffers)
            {
              // The copy has its own array, so the pool may reuse b's once the buffers return to
              // it.
              ProxyBuffer pcopy = new ProxyBuffer(b.bufferId, b.data.array());
              b.data.reset();
              pcopy.data.position(b.data.position());
              pcopy.data.limit(b.data.limit());
              snapshot.buffers.add(pcopy);
            }
          }
          ByteBufferPool.INSTANCE.returnBuffers(connectionId, pendingBuffers);
          pendingBuffers.clear();
        }
        else
        {
          pendingLength -= written;
          logger.warn("Didn't write all buffers {} / {}", written, toWrite);
        }
        // The narrowing cast assumes one gathering write never exceeds Integer.MAX_VALUE bytes.
        nwritten = (int) written;
      }
    }
    else
    {
      // contiguous case
      synchronized (bufferLock)
      {
        if (markEnabled && snapshot != null)
        {
          snapshot.dataStart = dataStart;
          snapshot.dataEnd = dataEnd;
        }
        ByteBuffer buffer = getBuffer();
        buffer.position(dataStart);
        buffer.limit(dataEnd);
        nwritten = channel.write(buffer);
        if (buffer.remaining() == 0)
        {
          clearData();
        }
        else
        {
          // A partial write keeps the unwritten tail and puts position back at dataEnd so appends
          // continue.
          dataStart = buffer.position();
          buffer.limit(buffer.capacity());
          buffer.position(dataEnd);
        }
      }
    }
    return nwritten;
  }

  /**
   * Writes SSL data, without blocking the event dispatch thread.
   *
   * @param channel   key of the channel for SSL encrypted data
   * @param callback  SSL handler.
   * @param logger    for logging
   * @param id        for logging
   * @param address   for logging
   * @param listener  notified of write errors
   * @return the number of bytes written.
   */
  public final int writeSsl(SelectionKey channel, SocketCallbackSsl callback, Logger logger, int id, InetSocketAddress address, TrafficListener listener) throws IOException
  {
    int bytesWritten;
    try
    {
      bytesWritten = doWriteSsl(channel, callback, logger, id, address);
    }
    catch (IOException e)
    {
      listener.onWarning(e);
      throw e;
    }
    return bytesWritten;
  }

  private int doWriteSsl(SelectionKey channel, SocketCallbackSsl callback, Logger logger, int id, InetSocketAddress address) throws IOException
  {
    checkState();
    int bytesWritten = 0;
    // Now, we have an outgoing application filledBuffer that needs to be encrypted and written out
    // in chunks of callback.getPacketBufferSize()
    WritableByteChannel channel2 = (WritableByteChannel) channel.channel();
    // One packet-sized buffer holds one wrapped record; wrap produces at most a packet per call.
    ByteBuffer networkData = ByteBuffer.allocate(callback.getPacketBufferSize());
    ByteBuffer appData = getBuffer();
    if (appData.capacity() < callback.getPacketBufferSize())
    {
      grow(callback.getPacketBufferSize());
      appData = getBuffer();
    }

    SSLEngineResult.Status status;
    synchronized (bufferLock)
    {
      if (markEnabled && snapshot != null)
      {
        snapshot.dataStart = dataStart;
        snapshot.dataEnd = dataEnd;
      }
      appData.position(dataStart);
      appData.limit(dataEnd);
      // The rest of a record the channel took only part of goes out before anything more is
      // wrapped; only then does its plaintext count as sent.
      if (sslOut != null && flushWrite(channel2, sslOut, logger, id, address))
      {
        sslOut = null;
        dataStart += sslOutLength;
        appData.position(dataStart);
      }
      writeLoop:
      while (sslOut == null && appData.hasRemaining())
      {
        // Clear the network buffer and encrypt
        networkData.clear();
        SSLEngineResult result = callback.engine.wrap(appData, networkData);    // <- encrypt the data
        // dataStart tracks consumed plaintext as it goes, so an early return leaves the cursor on
        // the first unsent byte.
        dataStart += result.bytesConsumed();

        networkData.flip();
        status = result.getStatus();
        switch (status)
        {
          case CLOSED:
            return -1;
          case OK:
            if (result.bytesProduced() == 0 && result.bytesConsumed() == 0)
            {
              logger.warn("Write unwrap 0: {} {}", result, describeState());
            }
            // this channel.write will only push as much out as it can to the channel (which socket has buffer to consume)
            // and this means it may do a partial buffer
            bytesWritten += result.bytesConsumed();
            if (flushWrite(channel2, networkData, logger, id, address))
            {
              SSLEngineResult.HandshakeStatus hs = callback.getHandshakeStatus(channel);
              if (hs != SSLEngineResult.HandshakeStatus.FINISHED && hs != SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING && result.bytesConsumed() == 0 && result.bytesProduced() == 0)
              {
                throw new SSLHandshakeException("Invalid handshake status: " + hs);
              }
            }
            break;
          case BUFFER_UNDERFLOW:
            if (networkData.remaining() < callback.getPacketBufferSize())
            {
              networkData = ByteBuffer.allocate(callback.getPacketBufferSize());
            }
            continue;
          case BUFFER_OVERFLOW:
            if (!flushWrite(channel2, networkData, logger, id, address))
            {
              // Stops when the socket cannot take the pending record; the data that was not
              // consumed stays in appData for the next call.
              break writeLoop;
            }
            if (networkData.capacity() < callback.getPacketBufferSize())
            {
              networkData = ByteBuffer.allocate(callback.getPacketBufferSize());
            }
            continue;
        }
        // After OK the record was mostly flushed already; this tries its rest once more, and what
        // the channel still does not take is kept, with its plaintext left unsent, for the next call.
        if (!flushWrite(channel2, networkData, logger, id, address))
        {
          sslOut = networkData;
          sslOutLength = result.bytesConsumed();
          appData.position(appData.position() - sslOutLength);
          break;
        }
      }
    }

    if (appData.remaining() == 0 && sslOut == null)
    {
      clearData();
    }
    else
    {
      dataStart = appData.position();
      appData.limit(appData.capacity());
      appData.position(dataEnd);
    }
    return bytesWritten;
  }

  /**
   * Writes the encrypted data to the channel.
   *
   * @param channel     destination channel
   * @param networkData ByteBuffer
   * @param logger      for logging
   * @param id          for logging
   * @param address     for logging
   * @return true if all of the data was written
   * @throws IOException
   */
  private boolean flushWrite(WritableByteChannel channel, ByteBuffer networkData, Logger logger, int id, InetSocketAddress address) throws IOException
  {
    checkState();
    if (!networkData.hasRemaining())
    {
      return true;
    }
    int wrote = channel.write(networkData);
    if (logger.isDebugEnabled())
    {
      logger.debug("wrote=" + wrote + describeState());
    }
    else if (logger.isInfoEnabled())
    {
      logger.info("Net -> id=" + id + ", wrote=" + wrote + ", to=" + address);
    }

    // Partial socket write: returning false stops the caller from wrapping more before the socket
    // drains.
    if (networkData.hasRemaining())
    {
      // Underlying TCP can't keep up, so abort.
      return false;
    }
    return true;
  }

  public final InputStream getInputStream()
  {
    if (pendingBuffers == null || pendingBuffers.isEmpty())
    {
      readPosition = dataStart;
      return this;
    }
    else
    {
      ProxyBuffer buffer = pendingBuffers.peek();

      if ( buffer != null )
      {
        // The stream view covers just one queued buffer, so more than one counts as an error.
        if (pendingBuffers.size() > 1)
        {
          throw new IllegalStateException("Unexpected state, buffers.size=" + pendingBuffers.size());
        }

        ByteBuffer byteBuffer = buffer.data;
        if (!byteBuffer.hasArray())
        {
          throw new IllegalStateException("Unexpected state, no backing array");
        }

        // The stream shares the queued buffer's backing array and covers only its
        // position-to-limit range.
        return new ByteArrayInputStream(byteBuffer.array(), byteBuffer.position(), byteBuffer.limit() - byteBuffer.position());
      }
      else
      {
        return null;
      }
    }
  }

  @Override
  public final int read() throws IOException
  {
    if (readPosition < dataEnd)
    {
      // Masks to 0..255 so a byte never reads as -1, which means end of stream.
      return getBuffer().get(readPosition++) & 0xFF;
    }
    return -1;
  }

  /**
   * Returns the bytes left to read from the flat buffer.
   *
   * @throws IOException
   */
  @Override
  public final int available() throws IOException
  {
    return dataEnd - readPosition;
  }

  public final int getReadOffset()
  {
    return readPosition;
  }

}
