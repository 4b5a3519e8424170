/*
 * Offers null-tolerant array helpers: shallow cloning that keeps the element type, and rendering
 * any object or array as text through Apache Commons ToStringBuilder. The methods are static and
 * independent and share only the immutable empty-array constants.
 */
package com.velledex.lang;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Operations on arrays, primitive arrays (like {@code int[]}) and
 * primitive wrapper arrays(like {@code Integer[]}).
 */
public final class ArrayUtils {

    // Shared Empty Array Constants
    /**
     * A shared static final empty Class array.
     */
    public static final Class<?>[] EMPTY_CLASS_ARRAY = new Class[0];

    /**
     * A shared static final empty String array.
     */
    public static final String[] EMPTY_STRING_ARRAY = new String[0];

    /**
     * <p>Shallow clones an array returning a typecast result and handling
     * {@code null}.</p>
     *<p>
     * <p>The objects in the array are not cloned, thus there is no special
     * handling for multi-dimensional arrays.</p>
     *<p>
     * <p>This method returns {@code null} for a {@code null} input array.</p>
     *
     * @param array the array to shallow clone, may be {@code null}
     * @return the cloned array, {@code null} if {@code null} input
     */
    public static <T> T[] cloneArray(final T[] array) {
        // A null input returns null instead of throwing, so optional arrays pass straight through.
        if (array == null) {
            return null;
        }
        // Only element references are copied, so the clone shares its elements with the source and
        // keeps its runtime type, e.g. a String[] stays String[].
        return array.clone();
    }

    /**
     * <p>Outputs an array as a String, treating {@code null} as an empty object.</p>
     *
     * @param object the array to get a toString for
     * @return a String representation of the array
     */
    public static String toDisplayString(final Object object) {
        if (object == null) {
            return "{}";
        }
        ToStringBuilder builder = new ToStringBuilder(object, ToStringStyle.SIMPLE_STYLE);
        // The value goes through the style with no field name, so the result carries no class name
        // or field label.
        builder.getStyle().append(builder.getStringBuffer(), null, object, null);
        return builder.toString();
    }
}
