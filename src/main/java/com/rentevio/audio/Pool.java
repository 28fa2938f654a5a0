/*
 * Keeps recycled objects in a FIFO queue under the pool's lock.
 */
package com.rentevio.audio;

import java.util.ArrayDeque;

/**
 * A thread-safe pool of reusable objects. obtain hands back a recycled object, or create() when
 * none is left; create may return null, in which case the caller makes its own.
 */
public abstract class Pool<T> {

    private final ArrayDeque<T> items = new ArrayDeque<>();

    public abstract T create();

    public synchronized T obtain() {
        // The oldest recycled object is reused first. Only when the queue is empty is create
        // called, outside any recycling.
        T item = items.pollFirst();
        return item != null ? item : create();
    }

    public synchronized void recycle(T item) {
        if (item != null) {
            items.addLast(item);
        }
    }

    public synchronized void clear() {
        items.clear();
    }
}
