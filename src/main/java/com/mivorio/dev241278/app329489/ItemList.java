package com.mivorio.dev241278.app329489;

/**
 * An interface for a sparse list of items.
 */
public interface ItemList {
    public ArrayEntry get(int idx);
    /**
     * Indexes may be set in any order. Unset slots read as null.
     */
    public void set(int idx, ArrayEntry e);
}
