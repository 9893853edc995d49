/*
 * Recycles objects through a concurrent queue: borrow reuses a queued item or builds a new one,
 * and release queues it back.
 */
package com.galsatec.agvserver.server.rcs.astar

import java.util.concurrent.ConcurrentLinkedQueue

class Pooling<T>(val builder: () -> T) {
  private val queue = ConcurrentLinkedQueue<T>()

  val size: Int
    get() = queue.size

  fun borrow(): T = queue.poll() ?: builder()

  fun release(item: T): Boolean = queue.offer(item)

  /**
   * Every item taken through the supplied borrow function is released in finally, even when action
   * throws.
   */
  inline fun <R> using(action: (borrow: () -> T) -> R): R {
    val items = mutableListOf<T>()
    try {
      return action({ borrow().also { items.add(it) } })
    } finally {
      items.forEach { release(it) }
    }
  }
}
