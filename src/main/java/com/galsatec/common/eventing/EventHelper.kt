package com.galsatec.common.eventing

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.concurrent.ConcurrentHashMap

/**
 * Raises a named event on an object by calling its handler methods.
 *
 * A handler of event `e` is a public instance method whose name starts with `e + "then"`
 * (case ignored), e.g. `afterDispatchThen_100_tryMove` for "afterdispatch". Handlers run
 * synchronously on the caller's thread, ordered by the number right after "then" (one optional
 * `_` skipped): 10, 20, 30 and 300 before 500. Ties, and unnumbered handlers after the numbered
 * ones, go by name ignoring case. Only handlers whose parameters take the given args are called.
 * A handler's exception reaches the caller and stops the remaining handlers; no handler means
 * nothing happens.
 */
object EventHelper {

    private data class Key(val type: Class<*>, val event: String)

    private val cache = ConcurrentHashMap<Key, List<Method>>()

    fun raise(target: Any, e: String, vararg args: Any?) {
        /**
         * Looked up once per target class and lower-cased event name, so "AfterDispatch" and
         * "afterdispatch" share one cached list.
         */
        val handlers = cache.computeIfAbsent(Key(target.javaClass, e.lowercase())) { handlersOf(it.type, it.event) }
        for (m in handlers) {
            // A handler whose parameters do not fit the args is skipped without notice.
            if (!accepts(m, args)) continue
            try {
                m.invoke(target, *args)
            } catch (ex: InvocationTargetException) {
                // Unwraps the reflection wrapper so the caller sees the handler's own exception.
                throw ex.targetException
            }
        }
    }

    /**
     * Only the digits right after "then" count: "then_100_x" gives 100, and "thenx" gives no
     * number.
     */
    private val numberAfterThen = Regex("^_?(\\d+)")

    private fun handlersOf(type: Class<*>, event: String): List<Method> {
        val prefix = event + "then"
        // methods lists public methods only, inherited ones included.
        return type.methods
            .filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic && !it.isBridge }
            .filter { it.name.startsWith(prefix, ignoreCase = true) }
            .onEach { m -> runCatching { m.isAccessible = true } }
            .map { it to numberAfterThen.find(it.name.substring(prefix.length))?.groupValues?.get(1)?.toBigInteger() }
            .sortedWith(compareBy({ it.second == null }, { it.second }, { it.first.name.lowercase() }))
            .map { it.first }
    }

    private fun accepts(m: Method, args: Array<out Any?>): Boolean {
        if (m.parameterCount != args.size) return false
        return m.parameterTypes.withIndex().all { (i, p) ->
            val a = args[i]
            // null fits any reference parameter but no primitive one. Primitives are matched
            // through their box class.
            if (a == null) !p.isPrimitive else boxed(p).isInstance(a)
        }
    }

    private fun boxed(p: Class<*>): Class<*> = if (p.isPrimitive) p.kotlin.javaObjectType else p
}
