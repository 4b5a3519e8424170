/*
 * Accumulates an equality result over a chain of append calls in the public equal flag, which
 * starts as true. Once a comparison sets it to false, every later append or setEquals returns at
 * once, so the first mismatch decides the result. The Object overload sorts arrays by runtime
 * class. Primitive arrays are compared by length and then element by element, with double and
 * float elements compared by bit pattern. Object arrays go through the Object[] overload, which
 * sends each element pair back to the Object overload, so nested arrays are compared deeply.
 */
package com.velledex.lang;

import java.util.Set;

public final class EqualsBuilder {

    private static final ThreadLocal<Set<Object>> visitedPairs = new ThreadLocal<Set<Object>>();

    /**
     * Once false, it stays false: every method here checks it first and can only move it from true
     * to false.
     */
    public boolean equal = true;

    /**
     * Folds in a result computed elsewhere; a false can never be changed back to true.
     */
    public final EqualsBuilder setEquals(boolean equals) {
        if (!equal)
            return this;
        this.equal = equals;
        return this;
    }

    public final EqualsBuilder append(final Object lhs, final Object rhs) {
        if (!equal) {
            return this;
        }
        // The same reference counts as equal, and this includes two nulls; no further checks are
        // made.
        if (lhs == rhs) {
            return this;
        }
        if (lhs == null || rhs == null) {
            equal = false;
            return this;
        }
        final Class<?> lhsClass = lhs.getClass();
        // Non-array values are decided by lhs.equals, so the result follows the left operand's
        // equals method.
        if (!lhsClass.isArray()) {
            // The simple case, not an array, just test the element
            equal = lhs.equals(rhs);
        } else if (lhs.getClass() != rhs.getClass()) {
            // Arrays of different runtime classes are never equal, for example int[] against
            // long[], or String[] against Object[].
            equal = false;
        }
        // Arrays of the same type
        else if (lhs instanceof long[]) {
            // Each long element goes through the long overload, and the loop stops as soon as
            // equal turns false.
            long[] array1 = (long[]) lhs;
            long[] array2 = (long[]) rhs;
            if (!equal || array1 == array2) {
                return this;
            }
            if ((array1 == null) || (array2 == null)) {
                equal = false;
            } else if (array1.length != array2.length) {
                equal = false;
            } else {
                for (int i = 0; i < array1.length && equal; ++i) {
                    append(array1[i], array2[i]);
                }
            }
        } else if (lhs instanceof int[]) {
            int[] array1 = (int[]) lhs;
            int[] array2 = (int[]) rhs;
            if (!equal || array1 == array2) {
                return this;
            }
            if ((array1 == null) || (array2 == null)) {
                equal = false;
            } else if (array1.length != array2.length) {
                equal = false;
            } else {
                for (int i = 0; i < array1.length && equal; ++i) {
                    append(array1[i], array2[i]);
                }
            }
        } else if (lhs instanceof short[]) {
            short[] array1 = (short[]) lhs;
            short[] array2 = (short[]) rhs;
            if (!equal || array1 == array2) {
                return this;
            }
            if ((array1 == null) || (array2 == null)) {
                equal = false;
            } else if (array1.length != array2.length) {
                equal = false;
            } else {
                for (int i = 0; i < array1.length && equal; ++i) {
                    final short array1Value = array1[i];
                    final short array2Value = array2[i];
                    if (!equal) {
                    } else {
                        // Short, char and byte elements are compared inline with ==.
                        equal = array1Value == array2Value;
                    }
                }
            }
        } else if (lhs instanceof char[]) {
            char[] array1 = (char[]) lhs;
            char[] array2 = (char[]) rhs;
            if (!equal || array1 == array2) {
                return this;
            }
            if ((array1 == null) || (array2 == null)) {
                equal = false;
            } else if (array1.length != array2.length) {
                equal = false;
            } else {
                for (int i = 0; i < array1.length && equal; ++i) {
                    final char array1Value = array1[i];
                    final char array2Value = array2[i];
                    if (!equal) {
                    } else {
                        equal = array1Value == array2Value;
                    }
                }
            }
        } else if (lhs instanceof byte[]) {
            byte[] array1 = (byte[]) lhs;
            byte[] array2 = (byte[]) rhs;
            if (!equal || array1 == array2) {
                return this;
            }
            if ((array1 == null) || (array2 == null)) {
                equal = false;
            } else if (array1.length != array2.length) {
                equal = false;
            } else {
                for (int i = 0; i < array1.length && equal; ++i) {
                    final byte array1Value = array1[i];
                    final byte array2Value = array2[i];
                    if (!equal) {
                    } else {
                        equal = array1Value == array2Value;
                    }
                }
            }
        } else if (lhs instanceof double[]) {
            double[] array1 = (double[]) lhs;
            double[] array2 = (double[]) rhs;
            if (!equal || array1 == array2) {
                return this;
            }
            if ((array1 == null) || (array2 == null)) {
                equal = false;
            } else if (array1.length != array2.length) {
                equal = false;
            } else {
                for (int i = 0; i < array1.length && equal; ++i) {
                    final double array1Value = array1[i];
                    final double array2Value = array2[i];
                    if (!equal) {
                    } else {
                        // Comparing doubleToLongBits makes NaN equal to NaN and 0.0 unequal to
                        // -0.0, which differs from ==.
                        append(Double.doubleToLongBits(array1Value), Double.doubleToLongBits(array2Value));
                    }
                }
            }
        } else if (lhs instanceof float[]) {
            float[] array1 = (float[]) lhs;
            float[] array2 = (float[]) rhs;
            if (!equal || array1 == array2) {
                return this;
            }
            if ((array1 == null) || (array2 == null)) {
                equal = false;
            } else if (array1.length != array2.length) {
                equal = false;
            } else {
                for (int i = 0; i < array1.length && equal; ++i) {
                    final float array1Value = array1[i];
                    final float array2Value = array2[i];
                    if (!equal) {
                    } else {
                        // Floats follow the same bit-pattern rule through floatToIntBits, so
                        // Float.NaN matches Float.NaN.
                        append(Float.floatToIntBits(array1Value), Float.floatToIntBits(array2Value));
                    }
                }
            }
        } else if (lhs instanceof boolean[]) {
            boolean[] array1 = (boolean[]) lhs;
            boolean[] array2 = (boolean[]) rhs;
            if (!equal || array1 == array2) {
                return this;
            }
            if ((array1 == null) || (array2 == null)) {
                equal = false;
            } else if (array1.length != array2.length) {
                equal = false;
            } else {
                for (int i = 0; i < array1.length && equal; ++i) {
                    append(array1[i], array2[i]);
                }
            }
        } else {
            // Not an array of primitives
            append((Object[]) lhs, (Object[]) rhs);
        }
        return this;
    }

    /**
     * The primitive overloads compare with ==, and only while equal is still true.
     */
    public final EqualsBuilder append(final long lhs, final long rhs) {
        if (!equal) {
            return this;
        }
        equal = (lhs == rhs);
        return this;
    }

    public final EqualsBuilder append(final int lhs, final int rhs) {
        if (!equal) {
            return this;
        }
        equal = (lhs == rhs);
        return this;
    }

    public final EqualsBuilder append(final boolean lhs, final boolean rhs) {
        if (!equal) {
            return this;
        }
        equal = lhs == rhs;
        return this;
    }

    /**
     * Each element pair goes back through append(Object, Object), so nested arrays are compared by
     * content. For example, {new int[]{1}} against {new int[]{1}} is equal even though the inner
     * arrays are different objects.
     */
    public final EqualsBuilder append(final Object[] lhs, final Object[] rhs) {
        if (!equal) {
            return this;
        }
        if (lhs == rhs) {
            return this;
        }
        if (lhs == null || rhs == null) {
            equal = false;
            return this;
        }
        // A length mismatch fails before any element is compared; for example, a length of 2
        // against 3 gives false at once.
        if (lhs.length != rhs.length) {
            equal = false;
            return this;
        }
        for (int i = 0; i < lhs.length && equal; ++i) {
            append(lhs[i], rhs[i]);
        }
        return this;
    }

}
