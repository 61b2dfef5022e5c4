/*
 * Static helper holder with a private constructor, so it is never instantiated.
 */
package com.dorsara.libstream;

class Utils {
    private Utils() {}

    /** a followed by b */
    static byte[] concatenateByteArrays(byte[] a, byte[] b) {
        // The result's length is the sum of both; an empty input simply adds nothing.
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }
}
