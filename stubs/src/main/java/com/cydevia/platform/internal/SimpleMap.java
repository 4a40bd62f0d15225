package com.cydevia.platform.internal;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the platform's simple map interface used by the users pool.
 */
public interface SimpleMap<K, V> extends Serializable {

    void put(K key, V value);

    V get(K key);

    void clear();

    boolean containsKey(K key);

    int size();

    Set<Map.Entry<K, V>> entrySet();

    Set<K> keySet();

    Collection<V> values();

    V remove(K key);

    Map<K, V> getMap();
}
