/*
 * Holds a lock-guarded list that trims itself to the newest capacity items before an add once it
 * has reached one and a half times capacity, so trimming happens in batches. Every read runs under
 * the same lock.
 */
package com.galsatec.agvserver.server.collections

class SizeLimitedList<T : Any>(val capacity: Int) {

    private val items = mutableListOf<T>()

    fun add(e: T) {
        synchronized(items) {
            // Once 1.5x the capacity is reached, keep only the newest `capacity` items
            if (items.size >= capacity * 3 / 2) {
                // toList copies the view before clear, since a subList view is invalid once its
                // backing list changes. With capacity 10, a 15th existing item triggers a trim to
                // 10, and the add then makes 11.
                val sublist = items.subList(items.size - capacity, items.size).toList()
                items.clear()
                items.addAll(sublist)
            }
            items.add(e)
        }
    }

    fun lastOrNull(selector: (T) -> Boolean): T? {
        synchronized(items) {
            return items.lastOrNull(selector)
        }
    }

    /**
     * Copies under the lock and returns the copy, so callers never share the live list.
     */
    fun all(): List<T> {
        val result = mutableListOf<T>()
        synchronized(items) {
            result.addAll(items)
        }
        return result
    }

    fun any(predicate: (T) -> Boolean): Boolean {
        synchronized(items) {
            return items.any(predicate)
        }
    }

    fun none(predicate: (T) -> Boolean): Boolean {
        synchronized(items) {
            return items.none(predicate)
        }
    }

}
