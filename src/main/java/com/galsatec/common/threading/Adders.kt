package com.galsatec.common.threading

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/** Thread-safe counter; [inc] returns the new value. */
class ConcurrentLongAdder(initial: Long) {
    private val value = AtomicLong(initial)
    /**
     * A negative delta counts down; past Long.MAX_VALUE the value wraps, as AtomicLong does.
     */
    fun inc(delta: Long = 1L): Long = value.addAndGet(delta)
    fun get(): Long = value.get()
}

/** Thread-safe counter; [inc] returns the new value. */
class ConcurrentIntAdder(initial: Int) {
    private val value = AtomicInteger(initial)
    fun inc(): Int = value.incrementAndGet()
    fun get(): Int = value.get()
}
