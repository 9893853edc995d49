/*
 * Thread-shared pool: borrow reuses a released object or builds one with generator, and release
 * runs releasor before queuing.
 */
package com.galsatec.agvserver.server.rcs.realsta

import java.util.concurrent.ConcurrentLinkedQueue

class ObjectPool<T : Any>(val generator: () -> T, val releasor: ((T) -> Unit)? = null ) {
    private val queue = ConcurrentLinkedQueue<T>()


    fun borrow(): T = queue.poll() ?: generator()

    fun release(obj: T) {
        releasor?.invoke(obj)
        queue.offer(obj)
    }
}
