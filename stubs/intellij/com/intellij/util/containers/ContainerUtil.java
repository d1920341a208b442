// Stand-in for the IntelliJ Platform: ContainerUtil, written from the plug-in's call sites.
package com.intellij.util.containers;

import java.lang.ref.SoftReference;
import java.util.AbstractMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ContainerUtil {
    private ContainerUtil() {
    }

    public static <T> List<T> createLockFreeCopyOnWriteList() {
        return new CopyOnWriteArrayList<>();
    }

    /** A map whose values are softly referenced: entries vanish when the garbage collector needs the memory. */
    public static <K, V> Map<K, V> createSoftValueMap() {
        return new SoftValueMap<>();
    }

    private static final class SoftValueMap<K, V> extends AbstractMap<K, V> {
        private final ConcurrentHashMap<K, SoftReference<V>> map = new ConcurrentHashMap<>();

        private void purge() {
            map.entrySet().removeIf(e -> e.getValue().get() == null);
        }

        @Override
        public V get(Object key) {
            SoftReference<V> ref = map.get(key);
            return ref == null ? null : ref.get();
        }

        @Override
        public boolean containsKey(Object key) {
            return get(key) != null;
        }

        @Override
        public V put(K key, V value) {
            purge();
            SoftReference<V> old = map.put(key, new SoftReference<>(value));
            return old == null ? null : old.get();
        }

        @Override
        public V remove(Object key) {
            SoftReference<V> old = map.remove(key);
            return old == null ? null : old.get();
        }

        @Override
        public void clear() {
            map.clear();
        }

        @Override
        public Set<Entry<K, V>> entrySet() {
            Set<Entry<K, V>> result = new HashSet<>();
            for (Map.Entry<K, SoftReference<V>> e : map.entrySet()) {
                V v = e.getValue().get();
                if (v != null) result.add(new SimpleImmutableEntry<>(e.getKey(), v));
            }
            return result;
        }
    }
}
