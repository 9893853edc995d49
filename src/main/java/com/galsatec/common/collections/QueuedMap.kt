package com.galsatec.common.collections

/** A synchronised map of at most [capacity] entries in insertion order; the oldest is evicted when full. */
class QueuedMap<K, V>(private val capacity: Int = 1024) {
    private val map = object : LinkedHashMap<K, V>() {
        // Checked after each insert: with capacity 2, putting a third key drops the first one
        // inserted. Re-putting an existing key keeps its place.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, V>?) = size > capacity
    }

    @Synchronized fun put(k: K, v: V) { map[k] = v }
    /**
     * Goes through the synchronized put.
     */
    operator fun set(k: K, v: V) = put(k, v)
    @Synchronized operator fun get(k: K): V? = map[k]
    @Synchronized fun has(k: K): Boolean = map.containsKey(k)
    @Synchronized fun remove(k: K) { map.remove(k) }
    @Synchronized fun clear() = map.clear()
    /** The values matching [pred], oldest first. */
    @Synchronized fun filter(pred: (V) -> Boolean): List<V> = map.values.filter(pred)
}
