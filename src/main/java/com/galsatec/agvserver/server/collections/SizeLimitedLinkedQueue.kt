/*
 * Keeps the newest capacity elements in a concurrent queue by polling the oldest after each add.
 * queue() exposes the live queue, so changes made through it bypass the limit.
 */
package com.galsatec.agvserver.server.collections

import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue

class SizeLimitedLinkedQueue<T : Any>(val capacity: Int) {

    private val items = ConcurrentLinkedQueue<T>()

    fun add(e: T) {
        synchronized(items) {
            items.offer(e)
            while (items.size > capacity) {
                items.poll()
            }
        }
    }

    fun queue(): Queue<T> = items
}
