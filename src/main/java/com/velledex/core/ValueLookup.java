/*
 * Finds where a stored preference value sits in an array of candidate values.
 */
package com.velledex.core;

public final class ValueLookup {

    /**
     * The read type follows valuesArray[0] (String, Long, Integer, else Boolean); returns
     * valuesArray.length when nothing matches, and an empty array throws.
     */
    public static int indexOf(Preferences prefs, PreferenceKey key, Object[] valuesArray) {
        int prefsValue = valuesArray.length;
        Object value = valuesArray[0] instanceof String ? prefs.getString(key) : valuesArray[0] instanceof Long ? prefs.getLong(key) : valuesArray[0] instanceof Integer ? prefs.getInt(key) : prefs.getBoolean(key);
        for (int i = 0; i < valuesArray.length; i++) {
            if (valuesArray[i].equals(value)) {
                prefsValue = i;
                break;
            }
        }
        return prefsValue;
    }

}
