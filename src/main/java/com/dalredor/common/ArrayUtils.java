package com.dalredor.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ArrayUtils {

    /**
     * Returns a mutable list holding the array's elements; a null array gives an empty list.
     */
    public static <T> List<T> toList(T[] array) {
        List<T> list = new ArrayList<>();
        if (array != null)
            Collections.addAll(list, array);
        return list;
    }

    public static Integer[] toBoxedArray(int[] array) {
        Integer[] boxed = new Integer[array.length];
        for (int i = 0; i < array.length; i++)
            boxed[i] = array[i];
        return boxed;
    }

    /**
     * Drops the first n elements: skip({1, 2, 3}, 2) gives {3}.
     */
    public static int[] skip(int[] array, int n) {
        int[] result = new int[Math.max(0, array.length - n)];
        System.arraycopy(array, array.length - result.length, result, 0, result.length);
        return result;
    }
}
