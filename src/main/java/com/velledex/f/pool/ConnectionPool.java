/*
 * Tracks a concurrent set of integer ids against a reserved count and reports fill state through
 * an immutable Snapshot.
 */
package com.velledex.f.pool;

import com.velledex.core.logging.LoggerFactory2;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

public class ConnectionPool {
	public static final Logger log = LoggerFactory2.INSTANCE.getLogger(
			ConnectionPool.class.getSimpleName());

	public static final class Snapshot {
		public final boolean full;
		public final int size;
		public final int free;
		public Snapshot(boolean full, int size, int free) {
			this.full = full;
			this.size = size;
			this.free = free;
		}
	}

	public boolean enabled = false;
	public int reserved = 0;
	public final Set<Integer> ids =
		Collections.newSetFromMap(new ConcurrentHashMap<Integer,Boolean>());

	public final Snapshot snapshot() {
		final int size = this.ids.size();
		// Full needs a positive reservation at least as large as the id count; with 3 ids and
		// reserved 3, full is true and free is 0, and free goes negative when reserved exceeds the
		// ids.
		return new Snapshot(
				this.reserved > 0 && this.reserved >= size,
				size,
				size - this.reserved
		);
	}

	public final boolean isActive() {
		return this.enabled && this.reserved > 0;
	};
}
