/*
 * Checked exception for storage failures. Its four constructors mirror Exception's, carrying a
 * message, a cause, both or neither.
 */
package com.velledex.common.storage.base;

public final class StorageException extends Exception {

	public StorageException() {
        super();
    }

    public StorageException(String message) {
        super(message);
    }

    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }

    public StorageException(Throwable cause) {
        super(cause);
    }

}
