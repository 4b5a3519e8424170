package com.velledex.proxyserver;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

// Byte buffer tagged with an id; wrapped is set when it was built from an existing array.
public final class ProxyBuffer {
  public final int bufferId;
  public final ByteBuffer data;
  final boolean wrapped;
  public boolean finished;
  boolean ready = false;

  /**
   * Empty buffer in big-endian order, with position 0.
   */
  public ProxyBuffer(int id, int bufferSize) {
    this.finished = false;
    this.bufferId = id;
    this.wrapped = false;
    this.data = ByteBuffer.allocate(bufferSize);
    this.data.order(ByteOrder.BIG_ENDIAN);
  }
  public ProxyBuffer(int id, byte[] data) {
    this.finished = false;
    this.bufferId = id;
    this.wrapped = true;
    // The wrapped buffer is a copy of the array, and its position is left at the end after the
    // put, so it must be flipped before it is read.
    this.data = ByteBuffer.allocate(data.length);
    this.data.put(data);
  }
}
