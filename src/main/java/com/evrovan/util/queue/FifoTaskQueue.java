/*
 * Gives TaskQueue a plain FIFO order by delegating every operation to one ArrayDeque. Not
 * synchronized.
 */
package com.evrovan.util.queue;

import java.util.AbstractQueue;
import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * First in, first out TaskQueue.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class FifoTaskQueue<E> extends AbstractQueue implements TaskQueue {

    // ArrayDeque refuses nulls, so offer(null) throws NullPointerException.
    private final ArrayDeque<E> items = new ArrayDeque<>();

    @Override
    public boolean offer(Object e) {
        // The cast is unchecked, so a wrongly typed element fails only when it is read.
        return items.offer((E) e);
    }

    @Override
    public E poll() {
        // Returns null when empty.
        return items.poll();
    }

    @Override
    public E peek() {
        return items.peek();
    }

    @Override
    public Iterator<E> iterator() {
        return items.iterator();
    }

    @Override
    public int size() {
        return items.size();
    }
}
