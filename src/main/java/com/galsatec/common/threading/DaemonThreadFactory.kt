/*
 * Makes daemon threads named with a prefix and a running number, so a pool built on it does not
 * keep the JVM alive.
 */
package com.galsatec.common.threading

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/** Makes daemon threads named `namePrefix-N`. */
class DaemonThreadFactory(private val namePrefix: String) : ThreadFactory {
    /**
     * This counter is shared by every call, so the first thread gets suffix 1.
     */
    private val count = AtomicInteger()

    override fun newThread(r: Runnable): Thread =
        Thread(r, "$namePrefix-${count.incrementAndGet()}").apply { isDaemon = true }
}
