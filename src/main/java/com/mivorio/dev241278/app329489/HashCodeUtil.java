/*
 * Combines a seed and the hash codes of an array's elements into one int, using a fixed multiplier
 * of 37.
 */
package com.mivorio.dev241278.app329489;

public final class HashCodeUtil {

    private static final int PRIME = 37;

    private HashCodeUtil() {
    }

    /**
     * Folds the hash codes of the array's elements into seed, in order; null elements count as 0.
     * A null array only multiplies the seed, so it hashes like an empty one.
     */
    public static int hash(int seed, Object[] array) {
        int result = PRIME * seed;
        if (array != null) {
            for (Object o : array) {
                // Each step multiplies the running value by 37 and adds the element's hash; for
                // seed 1 and {null}: 37 * 1 = 37, then 37 * 37 + 0 = 1369.
                result = PRIME * result + (o == null ? 0 : o.hashCode());
            }
        }
        return result;
    }
}
