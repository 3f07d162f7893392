/*
 * Compares two int values with plain primitive equality.
 */
package com.mivorio.dev241278.app329489;

public final class EqualityUtil {

    private EqualityUtil() {
    }

    public static boolean areEqual(int a, int b) {
        return a == b;
    }
}
