/*
 * Compares two references for equality when either may be null.
 */
package com.mivorio.dev241278.app329489;

public final class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * Null-safe equality: two nulls are equal, a null never equals a non-null.
     */
    public static boolean equal(Object a, Object b) {
        // a == b covers identical references and two nulls before equals is called.
        return a == b || (a != null && a.equals(b));
    }
}
