package com.velledex.lang;

public final class RegionMatcher {
	/**
	 * <p>Implementation of regionMatches for any {@code CharSequence}, starting at index 0 of both.</p>
	 *
	 * @param cs the {@code CharSequence} to be processed
	 * @param ignoreCase whether or not to be case insensitive
	 * @param substring the {@code CharSequence} to be looked for
	 * @param length the number of characters to be compared
	 * @return {@code true} if the regions match
	 */
	static boolean regionMatches2(final CharSequence cs, final boolean ignoreCase,
			final CharSequence substring, final int length) {
		// Two Strings are handed to String.regionMatches, which likewise returns false for a
		// negative or too-long length.
		if (cs instanceof String && substring instanceof String) {
			return ((String) cs).regionMatches(ignoreCase, 0, (String) substring, 0, length);
		}

		int thisStart = 0;
		int tmpLen = length;

		// thisStart is always 0, so srcLen is simply cs.length(). A null cs or substring throws
		// NullPointerException.
		final int srcLen = cs.length() - thisStart;
		final int otherLen = substring.length();

		// Check for invalid parameters
		if (length < 0) {
			return false;
		}

		// Check that the regions are long enough
		if (srcLen < tmpLen || otherLen < tmpLen) {
			return false;
		}

		int sourceIndex = 0;
		int otherIndex = 0;
		while (tmpLen-- > 0) {
			final char c1 = cs.charAt(sourceIndex++);
			final char c2 = substring.charAt(otherIndex++);
			if (c1 == c2) {
				continue;
			}
			// Lowercase forms are checked as well, because some characters match only after
			// lowercasing, as in String.regionMatches.
			if (ignoreCase) {
				// If characters don't match but case may be ignored,
				// try converting both characters to uppercase.
				// If the results match, then the comparison scan should
				// continue.
				final char u1 = Character.toUpperCase(c1);
				final char u2 = Character.toUpperCase(c2);
				if (u1 == u2) {
					continue;
				}
				// otherwise compare the lowercase forms
				if (Character.toLowerCase(c1) == Character.toLowerCase(c2)) {
					continue;
				}
			}
			return false;
		}
		return true;
	}
}
