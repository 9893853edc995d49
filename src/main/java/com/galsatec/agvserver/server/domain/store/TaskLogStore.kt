/*
 * Keeps the task logs of one robot and task in memory, keyed by taskNo, with query helpers over
 * them. save is ignored when taskId is zero or negative, and the shared empty instance ignores
 * every save. The hasCmdDone and hasCmdLike helpers match logs whose parentId equals the given
 * task and whose cmd starts with a class simple name. When key is non-empty, the cmd must also
 * contain that key. hasCmdDone also requires the done status code, while hasCmdLike accepts any
 * status.
 */
package com.galsatec.agvserver.server.domain.store

import com.galsatec.agvserver.server.domain.TaskLog
import com.galsatec.agvserver.server.model.TaskStatus
import com.galsatec.common.Helpers
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

open class TaskLogStore(val robotId: Long, val taskId: Long) {

    /**
     * A concurrent map lets saves and queries run on different threads. Queries iterate a weakly
     * consistent view of the values.
     */
    private val logs: ConcurrentHashMap<Long, TaskLog> = ConcurrentHashMap()

    fun any(predicate: (TaskLog) -> Boolean) = logs.values.any(predicate)

    fun first(predicate: (TaskLog) -> Boolean) = logs.values.firstOrNull(predicate)

    fun none(predicate: (TaskLog) -> Boolean) = logs.values.none(predicate)

    fun filter(predicate: (TaskLog) -> Boolean) = logs.values.filter(predicate).toList()

    open fun save(log: TaskLog) {
        if (taskId <= 0) return
        // A later log with the same taskNo replaces the earlier one.
        logs[log.taskNo] = log
    }

    fun byTaskNo(taskNo: Long): TaskLog? = logs[taskNo]

    fun all(): List<TaskLog> = logs.values.toList()

    fun hasCmdDone(taskId: Long, cls: KClass<*>, key: String? = null): Boolean {
        return hasCmdDone(taskId, cls.java, key)
    }

    fun hasCmdDone(taskId: Long, cls: Class<*>, key: String? = null): Boolean {
        return hasCmdDone(taskId, cls.simpleName, key)
    }

    fun hasCmdDone(taskId: Long, clsName: String, key: String? = null): Boolean {
        // Example: a log with parentId 7, done status and cmd "MoveCmd:A1" matches hasCmdDone(7,
        // "MoveCmd", "A1") but not key "B2".
        return any {
            if (it.parentId != taskId) return@any false
            if (it.statusCode != TaskStatus.done.code) return@any false
            if (!Helpers.isTrue(it.cmd?.startsWith(clsName))) return@any false
            if (key.isNullOrEmpty()) return@any true
            if (Helpers.isTrue(it.cmd?.contains(key))) return@any true

            return@any false
        }
    }

    fun hasCmdLike(taskId: Long, cls: KClass<*>, key: String? = null): Boolean {
        return any {
            if (it.parentId != taskId) return@any false
            if (!Helpers.isTrue(it.cmd?.startsWith(cls.java.simpleName))) return@any false
            if (key.isNullOrEmpty()) return@any true
            if (Helpers.isTrue(it.cmd?.contains(key))) return@any true

            return@any false
        }
    }

    fun hasCmdLike(taskId: Long, cls: Class<*>, key: String? = null): Boolean {
        return any {
            if (it.parentId != taskId) return@any false
            if (!Helpers.isTrue(it.cmd?.startsWith(cls.simpleName))) return@any false
            if (key.isNullOrEmpty()) return@any true
            if (Helpers.isTrue(it.cmd?.contains(key))) return@any true

            return@any false
        }
    }

    fun hasCmdLike(taskId: Long, clsName: String, key: String? = null): Boolean {
        return any {
            if (it.parentId != taskId) return@any false
            if (!Helpers.isTrue(it.cmd?.startsWith(clsName))) return@any false
            if (key.isNullOrEmpty()) return@any true
            if (Helpers.isTrue(it.cmd?.contains(key))) return@any true

            return@any false
        }
    }

    fun clear() = logs.clear()

    companion object {
        // This is a shared no-op instance. Its taskId of 0 already blocks save, and the override
        // drops logs outright.
        val empty: TaskLogStore = object : TaskLogStore(0, 0) {
            override fun save(log: TaskLog) {}
        }
    }
}
