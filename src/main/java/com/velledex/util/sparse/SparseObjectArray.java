package com.velledex.util.sparse;

/**
 * SparseArrays map integers to Objects. Unlike a normal array of Objects,
 * there can be gaps in the indices.
 */
public final class SparseObjectArray<E> {
    public static final Object TOMBSTONE = new Object();

    /**
     * Creates a new SparseArray containing no mappings.
     */
    public SparseObjectArray() {
        this((byte) 0);
    }

    private SparseObjectArray(byte unused) {
        final int initialCapacity = idealIntArraySize(10);
        keys = new int[initialCapacity];
        values = new Object[initialCapacity];
        size = 0;
    }

    public int[] keys;
    public Object[] values;
    public int size;
    public boolean garbage = false;

    /**
     * Returns the value mapped to {@code key}, or {@code valueIfKeyNotFound} when there is none.
     */
    @SuppressWarnings("unchecked")
    public E get(int key, E valueIfKeyNotFound) {
        int i = binarySearch(keys, size, key);
        if (i < 0 || values[i] == TOMBSTONE) {
            return valueIfKeyNotFound;
        }
        return (E) values[i];
    }

    /**
     * Maps {@code key} to {@code value}, replacing any earlier value; the keys stay sorted.
     */
    public void put(int key, E value) {
        int i = binarySearch(keys, size, key);
        if (i >= 0) {
            values[i] = value;
            return;
        }
        i = ~i;
        if (size >= keys.length) {
            int n = idealIntArraySize(size + 1);
            int[] newKeys = new int[n];
            Object[] newValues = new Object[n];
            System.arraycopy(keys, 0, newKeys, 0, size);
            System.arraycopy(values, 0, newValues, 0, size);
            keys = newKeys;
            values = newValues;
        }
        System.arraycopy(keys, i, keys, i + 1, size - i);
        System.arraycopy(values, i, values, i + 1, size - i);
        keys[i] = key;
        values[i] = value;
        size++;
    }

    /**
     * Returns the index of {@code value} in the first {@code size} entries of
     * {@code a}, or the bitwise complement of its insertion point.
     */
    public static int binarySearch(int[] a, int size, int value) {
        // lo and hi stay exclusive bounds: every index at or below lo holds a key below value,
        // every index at or above hi holds a key at least value, so the loop ends with hi as the
        // first slot not below value.
        int lo = -1, hi = size;
        while (hi - lo > 1) {
            int mid = (lo + hi) / 2;
            if (a[mid] < value) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        // hi reaching size means every key is smaller, so the insertion point is the end; an empty
        // array gives ~0, which is -1.
        if (hi == size) {
            return ~size;
        } else if (a[hi] == value){
            return hi;
        } else {
            return ~hi;
        }
    }

    public static int idealIntArraySize(int need) {
        return idealByteArraySize(need * 4) / 4;
    }

    /**
     * Rounds a byte count up to the next power of two minus 12.
     */
    private static int idealByteArraySize(int need) {
        // For need 40 the loop returns 52, so idealIntArraySize(10) gives 13 slots; a need too big
        // for 2^31 - 12 comes back unchanged.
        for (int i = 4; i < 32; i++)
            if (need <= (1 << i) - 12)
                return (1 << i) - 12;
        return need;
    }
}
