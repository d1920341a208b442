// Stand-in for the IntelliJ Platform: ArrayUtil, written from the plug-in's call sites.
package com.intellij.util;

import java.util.Arrays;

public final class ArrayUtil {
    public static final String[] EMPTY_STRING_ARRAY = new String[0];
    public static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];

    private ArrayUtil() {
    }

    public static <T> T[] reverseArray(T[] array) {
        T[] copy = Arrays.copyOf(array, array.length);
        for (int i = 0; i < copy.length; i++) copy[i] = array[array.length - 1 - i];
        return copy;
    }

    public static <T> T[] append(T[] array, T element) {
        T[] copy = Arrays.copyOf(array, array.length + 1);
        copy[array.length] = element;
        return copy;
    }

    public static <T> int indexOf(T[] array, T element) {
        for (int i = 0; i < array.length; i++) {
            if (java.util.Objects.equals(array[i], element)) return i;
        }
        return -1;
    }

    public static <T> boolean contains(T element, T[] array) {
        return indexOf(array, element) >= 0;
    }
}
