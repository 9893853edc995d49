/*
 * Keeps one IORequestLog per operation flag and box code for a task, keyed by the string "$flag
 * $boxcode" in a ConcurrentHashMap. set starts a fresh log, succeed and end stamp an existing log,
 * and succeeded and timeout query it. A null box code becomes the text "null" inside the key.
 */
package com.galsatec.agvserver.server.ioswap

import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

data class IORequestMap(var taskid: Long) {
    private val items: MutableMap<String, IORequestLog> = ConcurrentHashMap()

    fun get(flag: IOSwapOPFlag, boxcode: String?): IORequestLog? {
        return items["$flag $boxcode"]
    }

    fun set(flag: IOSwapOPFlag, boxcode: String?) {
        // Replaces any earlier log for the key, which restarts its createtime.
        items["$flag $boxcode"] = IORequestLog(boxcode)
    }

    fun succeed(flag: IOSwapOPFlag, boxcode: String) {
        val key = "$flag $boxcode"
        val log = items[key]
        // A success reported before set creates a log that is already marked as succeeded.
        if (log == null) {
            val newlog = IORequestLog(boxcode)
            newlog.succeed()
            items[key] = newlog
        } else {
            //log为引用
            log.succeed()
        }
    }

    fun end(flag: IOSwapOPFlag, boxcode: String) {
        val key = "$flag $boxcode"
        val log = items[key]
        // Calling end on a key with no log does nothing.
        log?.end()
    }

    fun succeeded(flag: IOSwapOPFlag, boxcode: String?, timeoutAfterSuccess: Duration = Duration.ZERO): Boolean {
        val log = items["$flag $boxcode"] ?: return false
        if (!log.succeeded()) return false
        // The default ZERO duration means a recorded success never expires.
        if (log.isSucceededTimeout(timeoutAfterSuccess)) return false
        return true
    }

    fun succeeded(boxid: String?, vararg flags: IOSwapOPFlag): Boolean {
        // Returns true if any given flag has succeeded for the box, and false when no flags are
        // passed.
        return flags.any { flag ->
            succeeded(flag, boxid)
        }
    }

    fun timeout(flag: IOSwapOPFlag, boxcode: String, timeoutseconds: Long = 15): Boolean {
        val timeoutnanos = TimeUnit.SECONDS.toNanos(timeoutseconds)
        // When no log exists, createtime is taken as 0, so the result depends only on the current
        // nanos value compared with the limit.
        return IORequestLog.time_of_nanos() - (items["$flag $boxcode"]?.createtime ?: 0) >= timeoutnanos
    }

    fun clear() {
        items.clear()
    }
}
