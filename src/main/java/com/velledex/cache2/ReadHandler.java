/*
 * Callback contract for consuming stored data in chunks. Callers write buffers until isDone, then
 * read the value, name and length, and close.
 */
package com.velledex.cache2;

import java.nio.ByteBuffer;

public interface ReadHandler {

	public abstract void close();

	public abstract void write(ByteBuffer buffer, int length);

	public abstract boolean isDone();

	public abstract String getValue();

	public abstract String getName();

	public long getLength();

}
