package com.taobao.csp.ahas.service.bridge.cache;

import java.util.Set;

/**
 * A bounded map used as a cache: entries may be dropped to make room.
 *
 * @param <K> key type
 * @param <V> value type
 */
public interface CacheMap<K, V> {

    V get(K key);

    void put(K key, V value);

    /**
     * @param ascending true to list the keys from the least to the most recently used, false for
     *                  the reverse order
     * @return a snapshot of the keys, which later changes to the map do not affect
     */
    Set<K> keySet(boolean ascending);
}
