/*
 * Bounded pool of byte arrays. Matches are by exact length, and arrays that would push the total
 * over maxBytes are simply not kept.
 */
package com.taltevel.common.imagecache;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Byte arrays kept for reuse; get returns an array of exactly the asked length.
 */
public class ByteArrayPool {
    private final LinkedList<byte[]> arrays = new LinkedList<>();
    private final int maxBytes;
    private int bytes;

    public ByteArrayPool(int maxBytes) {
        this.maxBytes = maxBytes;
    }

    /**
     * Takes the first array whose length matches exactly. Otherwise it allocates a new one, which
     * counts toward bytes only if it is later put back.
     */
    public synchronized byte[] get(int length) {
        for (Iterator<byte[]> it = arrays.iterator(); it.hasNext(); ) {
            byte[] array = it.next();
            if (array.length == length) {
                it.remove();
                bytes -= length;
                return array;
            }
        }
        return new byte[length];
    }

    public synchronized void put(byte[] array) {
        // There is no eviction. Example: with maxBytes 2 MB and 1.5 MB held, a 1 MB array is
        // dropped.
        if (bytes + array.length > maxBytes) return;
        arrays.add(array);
        bytes += array.length;
    }
}
