/*
 * Caches values by key under a total weight budget, evicting the least recently accessed entries,
 * with optional expiry of entries not touched within ttlMillis. The LinkedHashMap keeps access
 * order, and only put turns on its removeEldestEntry hook, so reordering reads never evict. That
 * hook drops at most one eldest entry per insertion, and only while totalWeight exceeds maxWeight.
 * Every public method synchronizes on the instance.
 */
package com.galsatec.agvserver.server.collections

import java.util.concurrent.TimeUnit

class LRUCache<K : Any, V : Any>(private val maxWeight: Long,
           private val weigher: (k: K, v: V) -> Long,
           private val ttlMillis: Long = 0L) {

    /**
     * accessAt holds the System.nanoTime of the last put or TTL-checked read, and weight is the
     * weigher's result, at least 1.
     */
    private class Entry<V>(val value: V, var weight: Long, var accessAt: Long)

    private var totalWeight: Long = 0L
    private var evictEnabled = false

    private val lruMap: LinkedHashMap<K, Entry<V>> =
        object : LinkedHashMap<K, Entry<V>>(16, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, LRUCache.Entry<V>>): Boolean {
                if (evictEnabled && totalWeight > maxWeight) {
                    // The weight is subtracted here because the map removes the entry itself once
                    // this returns true.
                    totalWeight -= eldest.value.weight
                    return true
                }
                return false
            }
        }

    @Synchronized
    fun getIfPresent(key: K): V? {
        val e = lruMap[key] ?: return null
        if (ttlMillis > 0L) {
            val now = System.nanoTime()
            // For example, ttlMillis 500 expires an entry last touched more than 500,000,000 ns
            // ago.
            if (now - e.accessAt > TimeUnit.MILLISECONDS.toNanos(ttlMillis)) {
                val entry = lruMap.remove(key)
                if (entry != null) {
                    totalWeight -= entry.weight
                }
                return null
            }
            e.accessAt = now
        }
        return e.value
    }

    @Synchronized
    fun put(key: K, value: V) {
        // A weigher result of 0 or -5 counts as 1, so every entry adds to totalWeight.
        val weight = weigher(key, value).coerceAtLeast(1L)
        val now = System.nanoTime()

        // Removing any old mapping first keeps totalWeight in step, since the hook subtracts only
        // the weights of entries it evicts.
        val e = lruMap.remove(key)
        if (e != null) {
            totalWeight -= e.weight
        }
        // put 此条目 - 启用自动逐出
        evictEnabled = true
        try {
            totalWeight += weight
            lruMap[key] = Entry(value, weight, now)
        } finally {
            // put 后立即禁用自动逐出
            evictEnabled = false
        }
    }

    @Synchronized
    fun remove(key: K) {
        val entry = lruMap.remove(key)
        if (entry != null) {
            totalWeight -= entry.weight
        }
    }

    @Synchronized
    fun clear() {
        lruMap.clear()
        totalWeight = 0L
    }

    @Synchronized fun size(): Int = lruMap.size
    @Synchronized fun estimatedWeight(): Long = totalWeight
}
