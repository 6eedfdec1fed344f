package io.miviVia.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * A bounded cache that drops its least recently used entries and loads missing ones with a loader.
 * Keys are spread over concurrencyLevel segments, each guarded by its own lock and holding an equal
 * share of the maximum size, so eviction is least recently used within a segment.
 * <p>The loader runs without any lock held, so it may use this cache itself (even for the same
 * key) and may block. Two threads missing the same key may both load it; the value cached first is
 * kept. A null from the loader is returned but never cached, and a value loaded while an entry of
 * its segment was removed is returned but not cached, so a removal is not undone by a load that
 * started before it.</p>
 */
public final class ConcurrentLRUCache<K, V> {

    private final Function<K, V> loader;
    private final int maximumSize;
    private final Segment<K, V>[] segments;

    /**
     * @param initialCapacity  the capacity reserved at first, at most maximumSize
     * @param loadFactor       the load factor of the segments' tables
     * @param maximumSize      the number of entries kept at most
     * @param concurrencyLevel the number of segments
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public ConcurrentLRUCache(final Function<K, V> loader, final int initialCapacity, final float loadFactor, final int maximumSize,
                              final int concurrencyLevel) {
        this.loader = loader;
        this.maximumSize = Math.max(maximumSize, 1);
        final int numberOfSegments = Math.max(1, Math.min(concurrencyLevel, this.maximumSize));
        final int segmentInitialCapacity = Math.max(Math.min(initialCapacity, this.maximumSize), 0) / numberOfSegments;
        segments = new Segment[numberOfSegments];
        // The shares add up to maximumSize: the first maximumSize % numberOfSegments segments hold
        // one entry more.
        for (int i = 0; i < numberOfSegments; i++) {
            final int segmentMaximumSize = this.maximumSize / numberOfSegments + ((i < this.maximumSize % numberOfSegments) ? 1 : 0);
            segments[i] = new Segment<>(segmentInitialCapacity, loadFactor, segmentMaximumSize);
        }
    }

    private Segment<K, V> segmentFor(final Object key) {
        final int hash = key.hashCode();
        return segments[Math.floorMod(hash ^ (hash >>> 16), segments.length)];
    }

    /**
     * @return the cached value, or else the loaded one, or null when the loader gives none
     */
    public V get(final K key) {
        final Segment<K, V> segment = segmentFor(key);
        final long removals;
        try {
            segment.lock.lock();
            final V value = segment.map.get(key);
            if (value != null) {
                return value;
            }
            removals = segment.removals;
        } finally {
            segment.lock.unlock();
        }
        final V loaded = loader.apply(key);
        if (loaded == null) {
            return null;
        }
        try {
            segment.lock.lock();
            final V current = segment.map.get(key);
            if (current != null) {
                return current;
            }
            if (segment.removals == removals) {
                segment.map.put(key, loaded);
            }
            return loaded;
        } finally {
            segment.lock.unlock();
        }
    }

    public void put(final K key, final V value) {
        Objects.requireNonNull(value);
        final Segment<K, V> segment = segmentFor(key);
        try {
            segment.lock.lock();
            segment.map.put(key, value);
        } finally {
            segment.lock.unlock();
        }
    }

    /**
     * @return the value that was cached, or null
     */
    public V remove(final K key) {
        final Segment<K, V> segment = segmentFor(key);
        try {
            segment.lock.lock();
            segment.removals++;
            return segment.map.remove(key);
        } finally {
            segment.lock.unlock();
        }
    }

    /**
     * Looks in the cache only; nothing is loaded.
     */
    public boolean containsKey(final K key) {
        final Segment<K, V> segment = segmentFor(key);
        try {
            segment.lock.lock();
            return segment.map.containsKey(key);
        } finally {
            segment.lock.unlock();
        }
    }

    public int size() {
        int result = 0;
        for (Segment<K, V> segment : segments) {
            try {
                segment.lock.lock();
                result += segment.map.size();
            } finally {
                segment.lock.unlock();
            }
        }
        return result;
    }

    public void clear() {
        for (Segment<K, V> segment : segments) {
            try {
                segment.lock.lock();
                segment.removals++;
                segment.map.clear();
            } finally {
                segment.lock.unlock();
            }
        }
    }

    /**
     * Runs the action on a snapshot of the entries, with no lock held, so the action may use this
     * cache. Recency is not changed.
     */
    public void forEach(final BiConsumer<? super K, ? super V> action) {
        for (Segment<K, V> segment : segments) {
            final List<Map.Entry<K, V>> entries;
            try {
                segment.lock.lock();
                entries = new ArrayList<>(segment.map.size());
                segment.map.forEach((key, value) -> entries.add(Map.entry(key, value)));
            } finally {
                segment.lock.unlock();
            }
            entries.forEach(entry -> action.accept(entry.getKey(), entry.getValue()));
        }
    }

    public int getMaximumSizeAllowed() {
        return maximumSize;
    }

    private static final class Segment<K, V> {
        private final ReentrantLock lock = new ReentrantLock();
        private final LinkedHashMap<K, V> map;
        /**
         * Counts removals and clears, so a load can tell whether one happened while it ran.
         */
        private long removals;

        private Segment(final int initialCapacity, final float loadFactor, final int maximumSize) {
            map = new LinkedHashMap<>(initialCapacity, loadFactor, true) {
                @Override
                protected boolean removeEldestEntry(final Map.Entry<K, V> eldest) {
                    return size() > maximumSize;
                }
            };
        }
    }
}
