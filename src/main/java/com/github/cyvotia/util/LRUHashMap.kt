package com.github.cyvotia.util

import java.util.LinkedHashMap

/**
 * A simple LRU (Least Recently Used) cache implementation backed by [LinkedHashMap].
 *
 * A callback can be registered via [addEldestEntryRemovalListener] to
 * receive notifications whenever an entry is evicted.
 *
 * @param TKey the key type
 * @param TValue the value type
 * @param maxSize maximum number of entries before the eldest entry is removed
 */
internal class LRUHashMap<TKey, TValue>(private val maxSize: Int) : LinkedHashMap<TKey, TValue>(16, 0.75f, true) {
    init {
        if (maxSize <= 0) {
            throw IllegalArgumentException("maxSize must be greater than 0")
        }
    }

    private val eldestEntryRemovalListeners = mutableListOf<(MutableMap.MutableEntry<TKey, TValue>) -> Unit>()

    /**
     * With access order enabled, reads also refresh recency. The map calls this after each insert,
     * so a put evicts at most one entry. Listeners run while the eldest entry is still in the map.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<TKey, TValue>?): Boolean {
        val shouldRemove = size > this.maxSize
        if (shouldRemove && eldest != null) {
            this.eldestEntryRemovalListeners.forEach {
                it(eldest)
            }
        }
        return shouldRemove
    }

    /**
     * Registers a listener that is called with the evicted entry whenever the eldest entry is removed
     * due to the map exceeding [maxSize].
     *
     * @param listener a callback invoked with the [MutableMap.MutableEntry] being removed
     */
    fun addEldestEntryRemovalListener(listener: (MutableMap.MutableEntry<TKey, TValue>) -> Unit) {
        this.eldestEntryRemovalListeners.add(listener)
    }

    /**
     * Entries are copied least recent first, so the copy keeps the same recency order. Listeners
     * are not copied.
     */
    public override fun clone(): LRUHashMap<TKey, TValue> {
        val copy = LRUHashMap<TKey, TValue>(maxSize)
        this.entries.forEach {
            copy[it.key] = it.value
        }
        return copy
    }
}
