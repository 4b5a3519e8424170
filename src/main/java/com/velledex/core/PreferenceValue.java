package com.velledex.core;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Encapsulation of a value for a named setting.
 */
public final class PreferenceValue {

    /**
     * Tag chosen by the constructor. Each typed getter throws ClassCastException unless it
     * matches.
     */
    public final PreferenceType type;

    /**
     * Convenience constructors without a kind always create an EXPLICIT value.
     */
    public PreferenceValue(boolean value) {
        this(Kind.EXPLICIT, value);
    }

    public PreferenceValue(int kind, boolean value) {
        this(PreferenceType.Boolean, kind, value, 0, 0, 0, null, null);
    }

    public PreferenceValue(int value) {
        this(Kind.EXPLICIT, value);
    }

    public PreferenceValue(int kind, int value) {
        this(PreferenceType.Int, kind, false, value, 0, 0, null, null);
    }

    public PreferenceValue(long value) {
        this(Kind.EXPLICIT, value);
    }

    public PreferenceValue(int kind, long value) {
        this(PreferenceType.Long, kind, false, 0, value, 0, null, null);
    }

    public PreferenceValue(float value) {
        this(Kind.EXPLICIT, value);
    }

    /**
     * Unlike the other kind-taking constructors this one is private, so callers can only build
     * float values as EXPLICIT.
     */
    private PreferenceValue(int kind, float value) {
        this(PreferenceType.Float, kind, false, 0, 0, value, null, null);
    }

    public PreferenceValue(String value) {
        this(Kind.EXPLICIT, value);
    }

    public PreferenceValue(int kind, String value) {
        this(PreferenceType.String, kind, false, 0, 0, 0, value, null);
    }

    public PreferenceValue(Set<String> value) {
        this(Kind.EXPLICIT, value);
    }

    public PreferenceValue(int kind, Set<String> value) {
        this(PreferenceType.StringSet, kind, false, 0, 0, 0, null, value);
    }
    /**
     * Every public constructor ends here. Fields that do not match the type keep 0, false or null
     * and are never returned by the typed getters.
     */
    private PreferenceValue(
            PreferenceType type,
            int kind,
            boolean boolValue,
            int intValue,
            long longValue,
            float floatValue,
            String stringValue,
            Set<String> stringSetValue) {
        this.type = type;
        // Any kind other than DEFAULT, including unknown numbers, is treated as explicit.
        this.usesDefault = (kind == Kind.DEFAULT);
        this.boolValue = boolValue;
        this.intValue = intValue;
        this.floatValue = floatValue;
        this.longValue = longValue;
        this.stringValue = stringValue;
        // The set is copied and wrapped, so later changes to the caller's set do not show here,
        // and getStringSetValue returns a set that cannot be modified.
        if (stringSetValue != null) {
            this.stringSetValue = Collections.unmodifiableSet(
                    new HashSet<String>(stringSetValue));
        } else {
            this.stringSetValue = null;
        }
    }

    /**
     * Get the value of the preference as a boolean.
     *
     * @return The value of the preference as a boolean.
     * @throws ClassCastException If the value of the preference is not a boolean.
     */
    public final boolean getBoolValue() {
        if (this.type != PreferenceType.Boolean) {
            throw new ClassCastException();
        }
        return this.boolValue;
    }

    /**
     * Get the value of the preference as an integer.
     *
     * @return The value of the preference as an integer.
     * @throws ClassCastException If the value of the preference is not an integer.
     */
    public final int getIntValue() {
        if (this.type != PreferenceType.Int) {
            throw new ClassCastException();
        }
        return this.intValue;
    }

    /**
     * Get the value of the preference as a long.
     *
     * @return The value of the preference as a long.
     * @throws ClassCastException If the value of the preference is not a long.
     */
    public final long getLongValue() {
        if (this.type != PreferenceType.Long) {
            throw new ClassCastException();
        }
        return this.longValue;
    }

    /**
     * Get the value of the preference as a float.
     *
     * @return The value of the preference as a float.
     * @throws ClassCastException If the value of the preference is not a float.
     */
    public final float getFloatValue() {
        if (this.type != PreferenceType.Float) {
            throw new ClassCastException();
        }
        return this.floatValue;
    }

    /**
     * Get the value of the preference as a String.
     *
     * @return The value of the preference as a String.
     * @throws ClassCastException If the value of the preference is not a String.
     */
    public final String getStringValue() {
        if (this.type != PreferenceType.String) {
            throw new ClassCastException();
        }
        return this.stringValue;
    }

    /**
     * Get the value of the preference as a set of Strings.
     *
     * @return The value of the preference as a set of Strings.
     * @throws ClassCastException If the value of the preference is not a set of Strings.
     */
    public final Set<String> getStringSetValue() {
        if (this.type != PreferenceType.StringSet) {
            throw new ClassCastException();
        }
        return this.stringSetValue;
    }

    /**
     * Get the value of the preference as an object.
     *
     * @return The value of the preference as an object.
     */
    public final Object getValue() {
        // Primitive fields are autoboxed, so callers get Boolean, Integer, Long or Float objects.
        switch(this.type) {
            case Boolean:
                return this.boolValue;
            case Int:
                return this.intValue;
            case Long:
                return this.longValue;
            case Float:
                return this.floatValue;
            case String:
                return this.stringValue;
            case StringSet:
                return this.stringSetValue;
            default:
                throw new IllegalStateException("Unrecognized preference type: " + this.type);
        }
    }

    /**
     * Integer constants stand in for an enum here. Only DEFAULT changes behaviour, through
     * usesDefault.
     */
    public static final class Kind {

        // Hides default constructor
        protected Kind() {
            // Empty
        }

        public static final int DEFAULT = 1;
        public static final int EXPLICIT = 2;

        private static final int VALUES[] = new int[] {
                DEFAULT,
                EXPLICIT
        };
    }

    // True if the value was created with Kind.DEFAULT.
    final boolean usesDefault;
    private final boolean boolValue;
    private final int intValue;
    private final float floatValue;
    private final long longValue;
    private final String stringValue;
    private final Set<String> stringSetValue;
}
