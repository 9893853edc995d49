/*
 * Keeps a bounded, in-memory stack history for each robot. run raises "afterRun" only on its first
 * call. Each inner-stack-change event handled by onInnerStackChangedEvent is turned into an
 * AgvStackLog snapshot and appended to that robot's queue. Each queue is capped at 128 entries,
 * and a robot's queue leaves the cache after seven days without access. getStackLogs reads one
 * robot's queue, filtered to a single task.
 */
package com.galsatec.agvserver.server.stacklog

import com.galsatec.agvserver.server.collections.SizeLimitedQueue
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.event.AfterInnerStackChangedEvent
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.common.eventing.EventHelper
import com.google.common.cache.CacheBuilder
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

object AgvStackLogService : Runnable {

    fun log(method: String, msg: Any?) = InfluxLogger.log(InfluxTable.root, 0L, javaClass.simpleName, method, msg)
    fun raise(e: String, vararg args: Any) = EventHelper.raise(this, e = e, *args)

    private val runflag = AtomicBoolean(false)
    private const val QCAPACITY = 128
    /**
     * expireAfterAccess resets the seven-day timer on both reads and appends.
     */
    val gStackLogs = CacheBuilder.newBuilder()
        .expireAfterAccess(7, TimeUnit.DAYS)
        .build<RobotID, SizeLimitedQueue<AgvStackLog>>()


    override fun run() {
        // compareAndSet lets only the first caller through, so repeated runs do not raise the
        // event again.
        if (runflag.compareAndSet(false, true).not()) return
        raise("afterRun")
    }

    fun afterRunThen_100_toHookEvents()
    {
        EventBusService.hook(AfterInnerStackChangedEvent::class, ::onInnerStackChangedEvent)
    }


    fun onInnerStackChangedEvent(e: AfterInnerStackChangedEvent) {
        val log = AgvStackLog().set(e.newstate)
        AgvStackLogService.append(log)
    }

    fun getStackLogs(robotId: RobotID, taskId: TaskId): List<AgvStackLog> {
        // getIfPresent creates nothing, so an unknown or expired robot yields an empty list.
        return gStackLogs.getIfPresent(robotId)?.filter { it -> it.taskId == taskId } ?: emptyList()
    }

    /**
     * Guava's get with a loader creates the queue at most once per key, so concurrent appends for
     * a new robot share one queue.
     */
    fun append(log: AgvStackLog) {
        // 若key不存在则创建, 存在则返回
        gStackLogs.get(log.robotId) {
            SizeLimitedQueue(QCAPACITY)
        }.push(log)
    }
}
