package com.galsatec.common.threading

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Daemon threads never keep the JVM alive, so endless timer loops need no shutdown.
 */
object AsyncService {
    /** Unbounded cached pool of daemon threads; it also runs long-lived loops. */
    val gCachedThreadPool: ExecutorService = Executors.newCachedThreadPool(DaemonThreadFactory("common-async"))
}
