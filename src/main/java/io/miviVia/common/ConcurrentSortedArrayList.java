package io.miviVia.common;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A list kept in the order of its comparator, safe to share between threads.
 */
public final class ConcurrentSortedArrayList<T> {

    private final List<T> list;

    public ConcurrentSortedArrayList(final int initialCapacity, final Comparator<? super T> comparator) {
        this.list = new ArrayList<>(initialCapacity);
    }

    @Override
    public synchronized String toString() {
        return list.toString();
    }
}
