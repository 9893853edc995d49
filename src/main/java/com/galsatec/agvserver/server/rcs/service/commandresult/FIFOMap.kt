/*
 * Keeps at most capacity entries in insertion order; any put that pushes size past capacity drops
 * the oldest entry.
 */
package com.galsatec.agvserver.server.rcs.service.commandresult

/** LinkedHashMap 维持插入顺序，超出容量时「先进先出」地移除最旧的条目 */
class FIFOMap<K, V>(val capacity: Int) : LinkedHashMap<K, V>(capacity, DEFAULT_LOAD_FACTOR, false) {
    companion object {
        const val DEFAULT_LOAD_FACTOR = 0.75f
    }

    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<K, V>?): Boolean {
        return size > capacity
    }
}
