package com.taobao.csp.ahas.service.bridge.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Thread-safe {@link CacheMap} holding at most {@code capacity} entries; when full, the least
 * recently used entry is dropped.
 */
public class ConcurrentLinkedHashMapWrapper<K, V> implements CacheMap<K, V> {

    private final Map<K, V> map;

    public ConcurrentLinkedHashMapWrapper(final long capacity) {
        if (capacity <= 0) {
            throw new IllegalArgumentException("capacity must be positive: " + capacity);
        }
        // Access order, so every get moves the entry to the most recently used end.
        this.map = new LinkedHashMap<K, V>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > capacity;
            }
        };
    }

    @Override
    public V get(K key) {
        synchronized (map) {
            return map.get(key);
        }
    }

    @Override
    public void put(K key, V value) {
        synchronized (map) {
            map.put(key, value);
        }
    }

    @Override
    public Set<K> keySet(boolean ascending) {
        List<K> keys;
        synchronized (map) {
            keys = new ArrayList<K>(map.keySet());
        }
        if (!ascending) {
            Collections.reverse(keys);
        }
        return Collections.unmodifiableSet(new LinkedHashSet<K>(keys));
    }
}
