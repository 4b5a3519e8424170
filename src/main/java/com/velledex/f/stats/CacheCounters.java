/*
 * Groups AtomicInteger tallies of cache decisions and of header and body reads and writes, so
 * several threads can increment shared counts without locking.
 */
package com.velledex.f.stats;

import java.util.concurrent.atomic.AtomicInteger;

public final class CacheCounters {
	public final AtomicInteger cachables = new AtomicInteger();
	public final AtomicInteger uncachables = new AtomicInteger();
	public final AtomicInteger cachableMisses = new AtomicInteger();
	public final AtomicInteger foundMinFreshes = new AtomicInteger();
	public final AtomicInteger foundForceCaches = new AtomicInteger();
	public final AtomicInteger headerReads = new AtomicInteger();
	public final AtomicInteger headerWrites = new AtomicInteger();
	public final AtomicInteger bodyReads = new AtomicInteger();
	public final AtomicInteger bodyWrites = new AtomicInteger();
	public CacheCounters() {
		super();
	}
	@Override
	public final String toString() {
		// Each counter prints its current value, but they are read one after another, so the text
		// is not one consistent snapshot while other threads update them.
		return "Cachables=" + this.cachables +
			"\nUncachables=" + this.uncachables +
			"\nCachable-misses=" + this.cachableMisses +
			"\nFound-minFreshes=" + this.foundMinFreshes +
			"\nFound-forceCaches=" + this.foundForceCaches +
			"\nHeader-reads=" + this.headerReads +
			"\nHeader-writes=" + this.headerWrites +
			"\nBody-reads=" + this.bodyReads +
			"\nBody-writes=" + this.bodyWrites;
	}
}
