/*
 * A fixed-capacity sparse list of ArrayEntry values. The backing array is created on the first
 * in-range set. size is one past the highest index ever given a non-null entry, so get and
 * toString only see indices below it.
 */
package com.mivorio.dev241278.app329489;

import java.util.Arrays;

public final class ItemArray implements ItemList {
	private ArrayEntry[] elements;
	private int capacity;
	private int size;
	public ItemArray() {
		this(10);
	}
	/**
	 * Capacity never grows, and set silently ignores indices outside 0 to capacity-1; with the
	 * default of 10, set(10, e) does nothing.
	 */
	public ItemArray(int capacity) {
		this.capacity = capacity;
	}
	@Override
	public ArrayEntry get(int idx) {
		// Gives null for indices out of range, before any set, and for unfilled gaps below size.
		return (idx >= 0 && idx < size ? ((elements != null) ? elements[idx] : null) : null);
	}
	@Override
	public void set(int idx, ArrayEntry e) {
		if (idx >= 0 && idx < capacity) {
			if (elements == null) { // lazy initialize array
				elements = new ArrayEntry[capacity];
			}
			elements[idx] = e;
			// For example, set(5, e) on an empty list makes size 6, and indices 0 to 4 read as
			// null; setting null never lowers size.
			if (e != null && idx >= size) {
				size = idx + 1;
			}
		}
	}
	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (obj == null)
			return false;
		if (!getClass().equals(obj.getClass()))
			return false;
		ItemArray o = (ItemArray)obj;
		return EqualityUtil.areEqual(size, o.size) &&  Arrays.equals(elements, o.elements);
	}
	@Override
	public int hashCode() {
		int val = 851;
		val += size;
		return HashCodeUtil.hash(val, elements);
	}
	@Override
	public String toString() {
		String s = getClass().getName() + "{";
		for (int i=0; i<size; i++) {
			if (i > 0) {
				s += ", ";
			}
			if (elements[i] == null) {
				s += i + ":null";
			} else {
				s += i + ":" + elements[i].toString();
			}
		}
		s += "}";
		return s;
	}
}
