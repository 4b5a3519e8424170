/*
 * Turns a File into a FileEntry holding its path and the free space on its partition, and rejects
 * a null path with a WrappedException.
 */
package com.velledex.cacheengine;

import com.velledex.q.error.WrappedException;
import com.velledex.q.transfer.EntryReader;
import com.velledex.q.transfer.FileEntry;

import java.io.File;

final class FileEntryReader implements
		EntryReader {
	
	private final CacheEngineModule module;

	FileEntryReader(CacheEngineModule module) {
		this.module = module;
	}

	@Override
	public final FileEntry readEntry(File path) throws WrappedException {
		if (path == null) {
			throw new WrappedException("No path given");
		}
		// getFreeSpace returns 0 when the path names no partition, so a missing path yields a zero
		// entry rather than an error.
		return new FileEntry(path.getPath(), path.getFreeSpace());
	}
}
