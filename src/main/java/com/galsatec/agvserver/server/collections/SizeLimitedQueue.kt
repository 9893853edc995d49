/*
 * Keeps a FIFO of at most capacity elements in a LinkedList, dropping the oldest before each
 * insert so the newest elements survive. Every method locks on the list, and reads return copies
 * or single elements. pushifnotexists calls contains and push while holding the lock, which works
 * because monitors are reentrant, so the check and the insert happen as one step.
 */
package com.galsatec.agvserver.server.collections

import java.util.LinkedList

class SizeLimitedQueue<T : Any>(val capacity: Int) {

    private val queue = LinkedList<T>()

    fun contains(e: T): Boolean {
        synchronized(queue) {
            // Matching uses equals and scans the whole list.
            return queue.contains(e)
        }
    }

    fun size(): Int {
        synchronized(queue) {
            return queue.size
        }
    }

    fun push(e: T) {
        synchronized(queue) {
            // Polling until size drops below capacity leaves room for one element. With a capacity
            // of zero or less, the isNotEmpty guard ends the loop, the element is still added, and
            // the queue then holds one.
            while (queue.size >= capacity && queue.isNotEmpty()) {
                queue.poll()
            }
            queue.offer(e)
        }
    }

    /**
     * Applies push's rule to each element, so a list longer than capacity leaves only its last
     * capacity elements; with capacity 3, [a,b,c,d,e] leaves [c,d,e].
     */
    fun pushall(all: List<T>) {
        synchronized(queue) {
            for (e in all) {
                while (queue.size >= capacity && queue.isNotEmpty()) {
                    queue.poll()
                }
                queue.offer(e)
            }
        }
    }

    fun pushifnotexists(e: T) {
        synchronized(queue) {
            if (!contains(e)) {
                push(e)
            }
        }
    }

    /**
     * Removes and returns the oldest element, or null when empty.
     */
    fun poll(): T? {
        synchronized(queue) {
            return queue.poll()
        }
    }

    fun head(): T? {
        synchronized(queue) {
            return queue.firstOrNull()
        }
    }

    fun tail(): T? {
        synchronized(queue) {
            return queue.lastOrNull()
        }
    }

    fun lastOrNull(filter: (T) -> Boolean): T? {
        synchronized(queue) {
            return queue.lastOrNull(filter)
        }
    }

    /**
     * Returns a copy of the oldest n elements. An n larger than the size returns all of them, and
     * a negative n throws.
     */
    fun head(n: Int) : List<T> {
        synchronized(queue) {
            return queue.take(n)
        }
    }
    /**
     * Returns a copy of the newest n elements, with the same rules for n as head(n).
     */
    fun tail(n: Int) : List<T> {
        synchronized(queue) {
            return queue.takeLast(n)
        }
    }

    fun isempty(): Boolean {
        synchronized(queue) {
            return queue.isEmpty()
        }
    }

    fun isnotempty(): Boolean {
        synchronized(queue) {
            return queue.isNotEmpty()
        }
    }

    fun clear() {
        synchronized(queue) {
            queue.clear()
        }
    }

    fun all(): List<T> {
        synchronized(queue) {
            val list = mutableListOf<T>()
            list.addAll(queue)
            return list
        }
    }

    fun filter(selector: (T) -> Boolean): List<T> {
        synchronized(queue) {
            return queue.filter(selector)
        }
    }

    fun any(selector: (T) -> Boolean): Boolean {
        synchronized(queue) {
            return queue.any(selector)
        }
    }

}
