/*
 * Small int-array helpers; appendAll and distinct build new arrays and leave their inputs
 * unchanged.
 */
package com.dalredor.util;

public final class ArrayUtils {

    public static int[] appendAll(int[] array, int... values) {
        int[] result = new int[array.length + values.length];
        System.arraycopy(array, 0, result, 0, array.length);
        System.arraycopy(values, 0, result, array.length, values.length);
        return result;
    }

    /**
     * Removes repeated values, keeping the first occurrence of each in order.
     */
    public static int[] distinct(int[] array) {
        int[] result = new int[array.length];
        int count = 0;
        // Each value is checked only against the first count slots already kept, so the scan is
        // quadratic. For {3, 1, 3, 2, 1}, the kept prefix becomes 3, 1, 2 and the result has
        // length 3.
        for (int value : array)
            if (!contains(result, count, value))
                result[count++] = value;
        int[] trimmed = new int[count];
        System.arraycopy(result, 0, trimmed, 0, count);
        return trimmed;
    }

    public static boolean contains(int[] array, int value) {
        return contains(array, array.length, value);
    }

    private static boolean contains(int[] array, int length, int value) {
        for (int i = 0; i < length; i++)
            if (array[i] == value)
                return true;
        return false;
    }
}
