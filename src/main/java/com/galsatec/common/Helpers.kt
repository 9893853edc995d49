package com.galsatec.common

import com.galsatec.common.objects.Mutable
import com.galsatec.common.threading.AsyncService
import org.slf4j.LoggerFactory

/** Small helpers shared by all services: clocks, null-safe flags and fire-and-forget jobs. */
object Helpers {
    private val logger = LoggerFactory.getLogger(Helpers::class.java)

    const val KB: Int = 1024
    const val MB: Int = 1024 * 1024

    /** Wall clock in epoch milliseconds. */
    fun now(): Long = System.currentTimeMillis()

    /** Monotonic clock in nanoseconds, for elapsed-time checks. */
    fun nanos(): Long = System.nanoTime()

    /** Unix timestamp in whole seconds. */
    fun timestamp(): Long = System.currentTimeMillis() / 1000

    /** Milliseconds elapsed since [since], a value taken from [now]. */
    fun cost(since: Long): Long = now() - since

    /** True only for `true`; null and any other value give false. */
    fun isTrue(v: Any?): Boolean = v == true
    /**
     * isNotTrue is true for null, so an absent flag counts as not set.
     */
    fun isNotTrue(v: Any?): Boolean = !isTrue(v)
    fun Boolean?.isTrue(): Boolean = this == true
    fun Boolean?.isNotTrue(): Boolean = this != true

    /** Runs [block] on the shared pool and returns at once; a failure is logged. */
    fun launch(block: () -> Unit) {
        // The caller gets no handle or result. An exception from block only reaches the log.
        AsyncService.gCachedThreadPool.execute { runAndCatch(block) }
    }

    /**
     * Runs [block] in the background unless [busy] is already set: a busy tick is skipped, not
     * queued. [busy] is set here and cleared when [block] ends. [flag] is accepted but unused.
     */
    @Suppress("UNUSED_PARAMETER")
    fun launchwhenidle(busy: Mutable<Boolean>, flag: Boolean = false, block: () -> Unit) {
        // Check and set happen under one lock, so two callers can never both start block. Clearing
        // needs no lock because value is volatile.
        synchronized(busy) {
            if (busy.value) return
            busy.value = true
        }
        try {
            AsyncService.gCachedThreadPool.execute {
                try {
                    runAndCatch(block)
                } finally {
                    busy.value = false
                }
            }
        } catch (t: Throwable) {
            // execute can refuse the job. busy is cleared so later calls are not skipped forever,
            // and the error goes to the caller.
            busy.value = false
            throw t
        }
    }

    /** Runs [block] on the caller's thread; any Throwable is logged and swallowed. */
    fun runAndCatch(block: () -> Unit) {
        try {
            block()
        } catch (t: Throwable) {
            // Errors such as OutOfMemoryError are Throwables too, and they are logged and
            // swallowed as well.
            logger.warn("runAndCatch: {}", t.toString(), t)
        }
    }
}
