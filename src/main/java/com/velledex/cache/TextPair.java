package com.velledex.cache;

/** Represents a pair of strings **/
public final class TextPair {
    /** The first part of this pair. **/
	public final String first;
	
	/** The second part of this pair. **/
	public final String second;
	
	/**
	 * Creates a new instance of this pair
	 * @param first The first element
	 * @param second The second element
	 */
	public TextPair(String first, String second) {
		// Both fields are final and accept null; nothing is checked.
		this.first = first;
		this.second = second;
	}
}
