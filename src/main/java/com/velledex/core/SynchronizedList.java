package com.velledex.core;

import java.util.LinkedList;

/**
 * SynchronizedList is a LinkedList whose commonly used methods are synchronized.
 */
public final class SynchronizedList<E> extends LinkedList {
	public SynchronizedList() {
		super();
	}

	// Override selected LinkedList methods and declare them as synchronized.
	// - toString()
	@Override
	public synchronized String toString() {
		return super.toString();
	}

	// - clear()
	@Override
	public synchronized void clear() {
		super.clear();
	}

	// - removeFirst()
	@Override
	public synchronized Object removeFirst() {
		return super.removeFirst();
	}

	// - add(E e)
	@Override
	public synchronized boolean add(Object o) {
		return super.add((E)o);
	}

	// - size()
	@Override
	public synchronized int size() {
		return super.size();
	}
}
