package io.miviVia.common;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A list kept in the order of its comparator, safe to share between threads.
 */
public final class ConcurrentSortedArrayList<T> {

    private final List<T> list;
    private final Comparator<? super T> comparator;

    public ConcurrentSortedArrayList(final int initialCapacity, final Comparator<? super T> comparator) {
        this.list = new ArrayList<>(initialCapacity);
        this.comparator = comparator;
    }

    @Override
    public synchronized String toString() {
        return list.toString();
    }
}
