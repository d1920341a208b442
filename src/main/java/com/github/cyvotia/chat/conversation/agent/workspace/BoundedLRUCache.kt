package com.github.cyvotia.chat.conversation.agent.workspace

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Thread-safe bounded LRU cache for deduplication.
 * 
 * Uses ConcurrentHashMap for fast lookups and a ConcurrentLinkedQueue for tracking
 * access order. When the cache exceeds maxSize, the oldest entries are evicted.
 * 
 * @param T The type of items to cache
 * @param maxSize Maximum number of items to keep in the cache
 */
class BoundedLRUCache<T>(
    private val maxSize: Int = 10_000
) {
    /**
     * Values are last-add times in milliseconds; eviction order comes from the queue, not from
     * these values.
     */
    private val cache = ConcurrentHashMap<T, Long>()
    private val accessOrder = ConcurrentLinkedQueue<T>()
    private val mutex = Mutex()

    /**
     * Add an item to the cache. If already present, updates access time.
     * Thread-safe.
     */
    suspend fun add(item: T) {
        mutex.withLock {
            val currentTime = System.currentTimeMillis()
            
            if (cache.containsKey(item)) {
                // Item already exists, just update timestamp
                cache[item] = currentTime
                // Moving the item to the tail makes it newest, so it is evicted last; this removal
                // scans the whole queue.
                accessOrder.remove(item)
                accessOrder.offer(item)
            } else {
                // New item
                cache[item] = currentTime
                accessOrder.offer(item)
                
                // Evict oldest if we've exceeded max size
                while (cache.size > maxSize) {
                    // The map and queue hold the same items, so the queue head is the least
                    // recently added one. With maxSize 10_000, the 10,001st new item evicts one.
                    val oldest = accessOrder.poll()
                    if (oldest != null) {
                        cache.remove(oldest)
                    }
                }
            }
        }
    }

    /**
     * Check if item exists in cache. Thread-safe.
     */
    fun contains(item: T): Boolean {
        return cache.containsKey(item)
    }

    /**
     * Return the items of the list that are not in the cache.
     * Thread-safe.
     */
    fun filterNotContained(items: List<T>): List<T> {
        return items.filter { !cache.containsKey(it) }
    }

    /**
     * Clear the cache. Thread-safe.
     */
    suspend fun clear() {
        mutex.withLock {
            cache.clear()
            accessOrder.clear()
        }
    }

    /**
     * Get the current size of the cache.
     */
    fun size(): Int = cache.size
}
