package com.galsatec.common.service

import com.galsatec.common.eventing.EventHelper
import java.util.concurrent.atomic.AtomicBoolean

/** A service started once by [run], which raises "afterRun" to its `afterRunThen_NNN_*` handlers. */
abstract class ServiceBase() : Runnable {
    private val started = AtomicBoolean(false)

    /** Raises "afterRun" synchronously on the first call only; handler exceptions propagate. */
    override fun run() {
        // compareAndSet lets exactly one caller through, even when calls are concurrent; the flag
        // stays set if a handler throws, so there is never a retry.
        if (started.compareAndSet(false, true)) raise("afterRun")
    }

    fun raise(eventName: String, vararg args: Any?) = EventHelper.raise(this, eventName, *args)
}
