/*
 * Null-tolerant emptiness checks for arrays: null and zero length both count as empty.
 */
package com.taltevel.common.util;

public class ArrayUtil {

    public static boolean isEmpty(int[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isNotEmpty(Object[] array) {
        return array != null && array.length > 0;
    }
}
