/*
 * Keeps a lock-guarded history that grows to twice its capacity before being cut back to the
 * newest capacity elements. Trimming therefore runs once per capacity plus one adds rather than on
 * every add, and every read takes the same lock.
 */
package com.galsatec.agvserver.server.collections

class ConcurrentBoundedList<T : Any>(val capacity: Int) {
    private var list = mutableListOf<T>()
    private val lock = Any()

    fun add(element: T) {
        synchronized(lock) {
            list.add(element)
            // Trim back to the newest `capacity` elements once twice the capacity is exceeded
            if (list.size > capacity * 2) {
                val newList = mutableListOf<T>()
                newList.addAll(list.subList(list.size - capacity, list.size))
                list = newList
            }
        }
    }

    fun lastOrNull(predicate: (T) -> Boolean): T? = synchronized(lock) { list.lastOrNull(predicate) }
    fun firstOrNull(predicate: (T) -> Boolean): T? = synchronized(lock) { list.firstOrNull(predicate) }
    fun size(): Int = synchronized(lock) { list.size }
    /**
     * Returns a copy made under the lock, so callers can iterate it while other threads keep
     * adding.
     */
    fun toList(): List<T> = synchronized(lock) { mutableListOf<T>().apply { addAll(list) } }
}
