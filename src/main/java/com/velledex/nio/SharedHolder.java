/*
 * Supplies, through the provider interface, the SocketManager stored in the static field.
 */
package com.velledex.nio;

/**
 * Holds the shared SocketManager.
 * 
 */
public final class SharedHolder implements SocketManagerProvider {
	public static SocketManager instance;

	@Override
	public final SocketManager getSocketManager() {
		return instance;
	}
}
