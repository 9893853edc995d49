package com.galsatec.common.eventing

import org.slf4j.LoggerFactory
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

/**
 * Process-wide bus for pub/sub messages, keyed by the exact message class.
 *
 * The field `handlers` and each entry's field `function` (the function passed to [hook]) are read
 * by reflection to unhook handlers; lists are replaced, never mutated, under `synchronized(handlers)`.
 */
object GlobalEventBus {
    private val logger = LoggerFactory.getLogger(GlobalEventBus::class.java)

    private class Entry(val function: Function<Unit>)

    private val handlers = ConcurrentHashMap<KClass<*>, List<Entry>>()

    fun <T : Any> hook(e: KClass<T>, fn: (T) -> Unit) {
        synchronized(handlers) {
            // The list is copied on each hook, so a raise in progress keeps iterating its old list
            // and sees a new handler only from the next raise on.
            handlers[e] = (handlers[e] ?: emptyList()) + Entry(fn)
        }
    }

    inline fun <reified T : Any> hook(noinline fn: (T) -> Unit) = hook(T::class, fn)

    /** Calls the handlers of `msg::class` in order on this thread; a failing handler is logged. */
    @Suppress("UNCHECKED_CAST")
    fun raise(msg: Any) {
        // Lookup is by exact class, so a subclass message does not reach handlers hooked on its
        // superclass.
        handlers[msg::class]?.forEach {
            try {
                (it.function as (Any) -> Unit).invoke(msg)
            } catch (t: Throwable) {
                // The failure is logged and the loop goes on, so the remaining handlers still run.
                logger.warn("raise {} failed: {}", msg::class.java.simpleName, t.toString(), t)
            }
        }
    }
}
