/*
 * Host stand-in for kd.bos.dataentity.utils.ArrayUtils: a new array with one more element; the
 * result keeps the component type of the given array.
 */
package kd.bos.dataentity.utils;

import java.util.Arrays;

public class ArrayUtils {

    public static <T> T[] add(T[] array, T element) {
        T[] out = Arrays.copyOf(array, array.length + 1);
        out[array.length] = element;
        return out;
    }
}
