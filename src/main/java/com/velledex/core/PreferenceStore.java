package com.velledex.core;

/**
 * Interface for classes that implement a key/value store.
 *
 */
public interface PreferenceStore {
	/**
	 * Returns the stored Float value for the given key.
	 *
	 */
	float getFloat(java.lang.String key, float defval);

	/**
	 * Returns the stored Integer value for the given key.
	 *
	 */
	int getInt(java.lang.String key, int defval);

	/**
	 * Returns the stored Long value for the given key.
	 *
	 */
	long getLong(java.lang.String key, long defval);

	/**
	 * Returns the stored String value for the given key.
	 *
	 */
	java.lang.String getString(java.lang.String key, java.lang.String defval);

	/**
	 * Returns the stored Set&lt;String&gt; value for the given key.
	 *
	 */
	java.util.Set<java.lang.String> getStringSet(java.lang.String key, java.util.Set<java.lang.String> defval);

	/**
	 * Check to see if the store contains the given key.
	 *
	 */
	boolean contains(java.lang.String key);

	/**
	 * Returns the stored Boolean value for the given key.
	 *
	 */
	boolean getBoolean(java.lang.String key, boolean defval);

	/**
	 * Writes several typed values in one call. Each PreferenceValue carries its own type tag.
	 */
	boolean putAll(java.util.Map<String, PreferenceValue> prefs);

	/**
	 * Removes a value from the store.
	 *
	 */
	void remove2(java.lang.String key);

	/**
	 * Stores an Integer value in the store.
	 *
	 */
	boolean putInt2(java.lang.String key, int value);

	/**
	 * Stores a Long value in the store.
	 *
	 */
	boolean putLong2(java.lang.String key, long value);

	/**
	 * Stores a String value in the store.
	 *
	 */
	boolean putString2(java.lang.String key, java.lang.String value);

	/**
	 * Stores a Set&lt;String&gt; value in the store.
	 *
	 */
	boolean putStringSet2(java.lang.String key, java.util.Set<java.lang.String> value);

	/**
	 * Stores a Boolean value in the store.
	 *
	 */
	boolean putBoolean2(java.lang.String key, boolean value);

	/**
	 * Check to see if the store contains the given key; with countDefaults, a default the store
	 * holds for it also counts.
	 *
	 */
	boolean contains(java.lang.String key, boolean countDefaults);
}
