/*
 * Tracks which selection key belongs to each SelectableWorker and keeps a set of keys that are
 * ready without a select event. SelectionKeySet wraps a concurrent set, so several threads may
 * read it and remove from it at once. It rejects add, addAll and retainAll, so keys can enter it
 * only through addKey. deregister removes a worker's key from both the map and the ready set.
 */
package com.velledex.nio;

import java.nio.channels.SelectionKey;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class SelectionKeyRegistry {
	public final SelectionKeySet readyKeys = new SelectionKeySet();

	public static final class SelectionKeySet implements Set<SelectionKey> {
		/**
		 * The backing set comes from a ConcurrentHashMap, so its iterators are weakly consistent
		 * and do not throw when the set changes during a walk.
		 */
		private Set<SelectionKey> keys=Collections.newSetFromMap(new ConcurrentHashMap<SelectionKey, Boolean>()); 

		private SelectionKeySet() {
		}

		@Override
		public int size() {
			return keys.size();
		}

		@Override
		public boolean isEmpty() {
			return keys.isEmpty();
		}

		@Override
		public boolean contains(Object o) {
			return keys.contains(o);
		}

		@Override
		public Iterator<SelectionKey> iterator() {
			return keys.iterator();
		}

		@Override
		public Object[] toArray() {
			return keys.toArray();
		}

		@Override
		public <T> T[] toArray(T[] a) {
			return keys.toArray(a);
		}

		@Override
		public boolean remove(Object o) {
			return keys.remove(o);
		}

		@Override
		public boolean containsAll(Collection<?> c) {
			return keys.containsAll(c);
		}

		@Override
		public boolean addAll(Collection<? extends SelectionKey> c) {
			throw new UnsupportedOperationException("addAll not allowed");
		}

		@Override
		public boolean retainAll(Collection<?> c) {
			throw new UnsupportedOperationException("retainAll not allowed");
		}

		@Override
		public boolean removeAll(Collection<?> c) {
			return keys.removeAll(c);
		}

		@Override
		public void clear() {
			keys.clear();
		}

		@Override
		public boolean add(SelectionKey e) {
			throw new UnsupportedOperationException("add not allowed");
		}

		// the only way to put a key into the set, since add() is rejected
		public static void addKey(SelectionKeySet set, SelectionKey key) {
			set.keys.add(key);
		}
	}

	/**
	 * Maps each worker to its current key, which deregister uses to find the ready entry to drop.
	 */
	public final Map<SelectableWorker, SelectionKey> keysByHandler = new ConcurrentHashMap<SelectableWorker, SelectionKey>();

	/**
	 * Returns true only if the worker had a key mapped here.
	 */
	public final boolean deregister(SelectableWorker handler) {
		SelectionKey key = keysByHandler.remove(handler);
		if (key != null) {
			readyKeys.remove(key);
		}
		return key != null;
	}
}
