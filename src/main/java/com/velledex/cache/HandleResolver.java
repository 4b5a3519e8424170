/*
 * Resolves an account alias to an integer id, or throws WrappedException.
 */
package com.velledex.cache;

import com.velledex.q.error.WrappedException;

public interface HandleResolver {
	public abstract int resolveId(String accountAlias) throws WrappedException;
}
