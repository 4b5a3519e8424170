/*
 * File reference whose identity is its fileKey alone; size and timestamp are ignored by equals and
 * hashCode, and a null fileKey falls back to object identity.
 */
package com.velledex.n.sql;

/**
 * A file identified by its key, with its size and timestamp.
 */
public final class FileKey {

	public final String fileKey;
	public final Long size;
	public final long timestamp;

    public FileKey(String fileKey, Long size, long timestamp) {
        this.fileKey = fileKey;
        this.size = size;
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return "Filekey=" + fileKey + " size=" + size + " timestamp=" + timestamp;
    }

    @Override
	public boolean equals(Object that) {
		// A null fileKey on this side compares by identity; a null on the other side gives false.
		if (that instanceof FileKey && this.fileKey != null) {
			return (this.fileKey).equals(((FileKey) that).fileKey);
		}
		else {
			return super.equals(that);
		}
	}

	@Override
	public int hashCode() {
		if (this.fileKey != null) {
			return this.fileKey.hashCode();
		}
		else {
			return super.hashCode();
		}
	}
}
