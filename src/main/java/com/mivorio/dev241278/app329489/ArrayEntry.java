/*
 * Wraps one value so that entries compare by that value through ObjectUtils.equal and hash by the
 * value's own hashCode. A null value hashes to 0, so entries can serve as hash keys as long as the
 * two agree.
 */
package com.mivorio.dev241278.app329489;

/**
 * An element of an {@link ItemList}: an immutable holder of one value, equal to another entry
 * holding an equal value.
 */
public final class ArrayEntry {

    public final Object value;

    public ArrayEntry(Object value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object obj) {
        return obj == this || (obj instanceof ArrayEntry && ObjectUtils.equal(value, ((ArrayEntry) obj).value));
    }

    @Override
    public int hashCode() {
        return value == null ? 0 : value.hashCode();
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
