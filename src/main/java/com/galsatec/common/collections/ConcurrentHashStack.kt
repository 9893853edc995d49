/*
 * Wraps a ConcurrentLinkedDeque whose first element is the top: push adds there, and poll and head
 * remove or read it.
 */
package com.galsatec.common.collections

import java.util.concurrent.ConcurrentLinkedDeque

/** Thread-safe LIFO stack. */
class ConcurrentHashStack<T>() : IStack<T> {
    private val items = ConcurrentLinkedDeque<T>()

    override fun push(item: T) = items.push(item)
    override fun poll(): T? = items.pollFirst()
    override fun head(): T? = items.peekFirst()
    override fun isempty(): Boolean = items.isEmpty()
    override fun clear() = items.clear()
    /**
     * Iterates from the top, newest first.
     */
    override fun iterator(): Iterator<T> = items.iterator()
}
