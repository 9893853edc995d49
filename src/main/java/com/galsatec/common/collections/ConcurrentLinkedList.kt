/*
 * Keeps entries in a ConcurrentLinkedDeque with the newest first; tail reads the other end without
 * removing it.
 */
package com.galsatec.common.collections

import java.util.concurrent.ConcurrentLinkedDeque

/** Thread-safe LIFO list; [head] is the newest entry, [tail] the oldest. */
class ConcurrentLinkedList<T>() : IStack<T> {
    private val items = ConcurrentLinkedDeque<T>()

    override fun push(item: T) = items.addFirst(item)
    override fun poll(): T? = items.pollFirst()
    override fun head(): T? = items.peekFirst()
    fun tail(): T? = items.peekLast()
    /**
     * Walks the whole deque, so it takes linear time and may miss concurrent changes.
     */
    fun size(): Int = items.size
    override fun isempty(): Boolean = items.isEmpty()
    override fun clear() = items.clear()
    override fun iterator(): Iterator<T> = items.iterator()
}
