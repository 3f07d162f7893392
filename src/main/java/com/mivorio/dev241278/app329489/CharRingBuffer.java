package com.mivorio.dev241278.app329489;

import java.util.NoSuchElementException;

/**
 * A simple ring buffer with overwrite.
 *
 * Object is <i>not</i> thread-safe.
 */
public final class CharRingBuffer {

    private final char[] buffer;  // The ring buffer.
    private int mask;  // Used to emulate "mod" operator with fast '&'.
    private int head;
    int size; // Current size of ring buffer.

    public CharRingBuffer(int optimalCapacity) {
        /* Find a capacity that fits in a power of 2 */
        int cap = optimalCapacity <4 ? 4:optimalCapacity;
        // Rounds up to a power of two by smearing the top bit down, then adding one. Example: 10
        // -> 9 -> 15 -> 16, while 16 stays 16. The minimum is 4.
        cap--;
        cap |= cap >>> 1;
        cap |= cap >>> 2;
        cap |= cap >>> 4;
        cap |= cap >>> 8;
        cap |= cap >>> 16;
        cap++;

        buffer = new char[cap];

        // Capacity is a power of two, so i & mask equals i mod capacity, even for -1, which maps
        // to mask.
        mask = buffer.length - 1;
    }

    public int remainingCapacity() {
        return this.buffer.length-size;
    }

    public void addFirst(final char o) {
        // On a full buffer this overwrites the last element: head moves back onto it and size
        // stays at capacity.
        this.head = (head - 1) & mask;
        this.buffer[head] = o;
        if (this.size != this.buffer.length) {
            this.size++;
        }
    }

    public boolean endsWith(CharSequence s) {
        if (this.size >= s.length()) {
            // This is the index of the first of the last s.length() chars and may pass the array
            // end. + binds tighter than &, so (buffTail+i) is wrapped.
            int buffTail = (this.head + this.size - s.length());
            for (int i=0; i<s.length(); i++) { // Iterate through the string.
                if (this.buffer[buffTail+i & mask] != s.charAt(i))
                    return false;
            }
            return true;
        }
        else {
            return false;
        }
    }

    public boolean endsWith(char[] chars) {
        if (this.size >= chars.length) {
            int buffTail = (this.head + this.size - chars.length);
            for (int i=0; i<chars.length; i++) { // Iterate through the string.
                if (this.buffer[buffTail+i & mask] != chars[i])
                    return false;
            }
            return true;
        }
        else {
            return false;
        }
    }

    public char removeFirst() {
        // Throws on empty, unlike peekFirst, which returns 0.
        if (this.size == 0) throw new NoSuchElementException();
        char x = this.buffer[this.head];
        this.head = ((this.head + 1)&mask);
        this.size--;
        return x;
    }

    public boolean addLast(char o) {
        int index = this.head+this.size&mask;
        this.buffer[index]=o;
        // When full, the new char overwrites the oldest one and head advances. The method always
        // returns true.
        if (this.size==this.buffer.length)
            this.head=((head+1)&mask);
        else
            this.size++;
        return true;
    }

    // Retrieve, but do not remove the head of this ring buffer, or 0 if it is empty.
    public char peekFirst() {
        // 0 is also a storable char. Check size to tell an empty buffer apart.
        return (size == 0) ? (char)0 : this.buffer[this.head];
    }

    // Retrieve, but do not remove the tail of this ring buffer, or 0 if it is empty.
    public char peekLast() {
        return (size == 0) ? (char)0 : this.buffer[this.head+this.size-1&mask];
    }

    @Override
    public String toString() {
        char[] destBuff = new char[this.size];
        if (this.size > 0) {
            int buffTail = (this.head + this.size) & this.mask;
            // Example: capacity 8, head 6, size 4 gives tail 2, so the data wraps: copy 2 chars
            // from 6, then 2 from 0. A full buffer with head 0 has tail 0 and copies from index 0.
            if (this.head < buffTail) { // Ring buffer body does not wrap past end of array.
                System.arraycopy(this.buffer, this.head, destBuff, 0, this.size);
            }
            else if (this.head == 0) { // Same as previous case, except need to copy whole array.
                System.arraycopy(this.buffer, 0, destBuff, 0, this.size);
            }
            else if (this.head >= buffTail) { // Ring buffer body wraps past end of array. Copy it in two chunks.
                int firstChunkBytes = this.buffer.length - this.head;
                System.arraycopy(this.buffer, this.head, destBuff, 0, firstChunkBytes);
                System.arraycopy(this.buffer, 0, destBuff, firstChunkBytes, buffTail);
            }
        }
        return new String(destBuff);
    }

}
