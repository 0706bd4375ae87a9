/*
 * Stand-in for the cn.melnorio.commons library, which no registry serves: only the members that
 * the starters call.
 */
package cn.melnorio.commons.collection;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Thread-safe map of a key to the values added under it, in the order they were added.
 */
public class ConcurrentMultiMap<K, V> {

    private final Map<K, List<V>> map = new ConcurrentHashMap<>();

    public void add(K key, V value) {
        map.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(value);
    }

    /**
     * Null when nothing was added under the key.
     */
    public List<V> get(K key) {
        return map.get(key);
    }
}
