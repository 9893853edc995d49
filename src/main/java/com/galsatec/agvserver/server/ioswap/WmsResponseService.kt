/*
 * Records WMS replies per robot in an in-memory cache and uses them, together with a Redis
 * counter, to veto task steps. handleWmsResponseEvent appends each reply whose robotid is above
 * zero to a bounded queue keyed by robot id, and notified and failed search that queue by box
 * code, task id and api. onQueryBinding and onBindingTask cancel binding while the Redis value
 * under the scene's rule84 key is above zero or cannot be read. onEndingTask cancels ending until
 * every box has a successful reply for each api named by rule83. Only the reply and query-binding
 * handlers are hooked here; onBindingTask and onEndingTask are not.
 */
package com.galsatec.agvserver.server.ioswap

import com.galsatec.agvserver.server.collections.SizeLimitedLinkedQueue
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.event.BeforeBindingTaskEvent
import com.galsatec.agvserver.server.event.QueryTaskBindingEvent
import com.galsatec.agvserver.server.ioswap.event.IOSwapBeforeEndingTask
import com.galsatec.agvserver.server.ioswap.event.WmsResponseEvent
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.redis.RedisService
import com.galsatec.agvserver.server.staticrules.rules.Rule83ConfirmWmsNotifyBeforeEndingTask
import com.galsatec.agvserver.server.staticrules.rules.Rule84CheckNotifyQueueBeforeBindingTask
import com.galsatec.common.Helpers
import com.galsatec.common.service.ServiceBase
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import java.time.Duration
import java.util.concurrent.TimeUnit

/**
 * 记录 WMS 对各机器人的回复，并在任务关键步骤前（rule83/84）检查 wms 的回复与通知队列。
 */
object WmsResponseService : ServiceBase() {
    /**
     * A robot's queue is dropped after 15 days with no read or write for that robot; each queue is
     * built with a limit of gMaxQueueSize entries.
     */
    val logs = CacheBuilder.newBuilder().expireAfterAccess(15, TimeUnit.DAYS).build<Long, SizeLimitedLinkedQueue<WmsResponseLog>>()
    const val gMaxQueueSize = 128
    /**
     * Used only by failed; notified ignores the age of entries.
     */
    val gLogExpireDuration = Duration.ofMinutes(5)
    
    /**
     * Until this runs, neither reply recording nor the query-binding check takes effect.
     */
    fun afterrunthen_100_toHookEvents() {
        afterrunthen_100_toHookEvents_log("begin")
        EventBusService.hook(WmsResponseEvent::class) { handleWmsResponseEvent(it) }
        EventBusService.hook(QueryTaskBindingEvent::class) { onQueryBinding(it) }
    }
    
    fun onQueryBinding(e: QueryTaskBindingEvent) {
        if (e.cancelled) {
            onQueryBinding_log(e, "return already cancelled")
            return
        }
        val robot = e.robot
        // The first rule for the robot's scene is used; with no rule, or a blank key, the event
        // passes unchanged.
        val rule84 = Rule84CheckNotifyQueueBeforeBindingTask.cachelist.bysceneid(robot.info.sceneId).firstOrNull()
        rule84 ?: run {
            onQueryBinding_log(e, "return none rule84")
            return
        }
        val key = rule84.key
        if (key.isNullOrBlank()) {
            onQueryBinding_log(e, "return rule84.key is blank")
            return
        }
        // redis 中 key 的计数大于0时，取消该事件；读取出错时同样取消。
        runCatching {
            // A missing Redis instance, a missing key or a non-integer value all count as 0 and
            // pass; "3" cancels, "abc" passes. Because runCatching is inline, the return below
            // leaves onQueryBinding itself and skips the "passed" log.
            val size = RedisService.instance()?.get(key)?.toIntOrNull() ?: 0
            onQueryBinding_log(e, "key=${key} size=${size}")
            if (size > 0) {
                e.cancelled = true
                onQueryBinding_log(e, "cancelled: ${key}=${size}")
                return
            }
        }.onFailure {
            e.cancelled = true
            onQueryBinding_log(e, "WARNING error=${it.message}")
            return
        }
        onQueryBinding_log(e, "passed")
    }
    
    fun onBindingTask(e: BeforeBindingTaskEvent) {
        if (e.cancelled) {
            onBindingTask_log(e, "return already cancelled")
            return
        }
        val robot = e.robot
        val rule84 = Rule84CheckNotifyQueueBeforeBindingTask.cachelist.bysceneid(robot.info.sceneId).firstOrNull()
        rule84 ?: run {
            onBindingTask_log(e, "return none rule84")
            return
        }
        val key = rule84.key
        if (key.isNullOrBlank()) {
            onBindingTask_log(e, "return rule84.key is blank")
            return
        }
        // With a non-empty list, only tasks whose modelCode matches an entry, ignoring case, are
        // checked: with ["A"], model "a" is checked and "B" passes. An empty list checks every
        // task.
        if (rule84.denylist.isNotEmpty()) {
            if (rule84.denylist.none { it.equals(e.newtask.modelCode,true) }) {
                onBindingTask_log(e, "return ignore ${e.newtask.modelCode}")
                return
            }
        }
        // redis 中 key 的计数大于0时，取消该事件；读取出错时同样取消。
        runCatching {
            // Same Redis rule as onQueryBinding: a count above zero or a read error cancels
            // binding, and anything unparsable counts as 0.
            val size = RedisService.instance()?.get(key)?.toIntOrNull() ?: 0
            onBindingTask_log(e, "key=${key} size=${size}")
            if (size > 0) {
                e.cancelled = true
                onBindingTask_log(e, "cancelled: ${key}=${size}")
                return
            }
        }.onFailure {
            e.cancelled = true
            onBindingTask_log(e, "WARNING error=${it.message}")
            return
        }
        onBindingTask_log(e, "passed")
    }

    fun onEndingTask(e: IOSwapBeforeEndingTask) {
        if (e.cancelled) {
            onEndingTask_log(e, "return already cancelled")
            return
        }
        val robot = e.robot
        val rule83 = Rule83ConfirmWmsNotifyBeforeEndingTask.cachelist.bysceneid(robot.info.sceneId).firstOrNull()
        rule83 ?: run {
            onEndingTask_log(e, "return none rule83")
            return
        }
        // Names are matched to WmsAPI entries ignoring case; names with no match are silently
        // dropped, so a list of only unknown names disables the check.
        val apilist = rule83.apilist.mapNotNull { api ->
            WmsAPI.entries.firstOrNull { it.name.equals(api ,true) }
        }
        if (apilist.isEmpty()) {
            onEndingTask_log(e,"return apilist.isEmpty")
            return
        }
        onEndingTask_log(e,"apilist=${apilist}")
        // Cancels at the first box and api pair without a successful reply; an empty boxlist
        // passes.
        for (box in e.boxlist) {
            for (api in apilist) {
                if (!notified(robot.robotId, box, api)) {
                    e.cancelled = true
                    onEndingTask_log(e,"return rule83.waiting: box=${box.boxid()} api=${api.name}")
                    return
                }
            }
        }
        onEndingTask_log(e,"return all notified")
    }
    
    fun handleWmsResponseEvent(e: WmsResponseEvent) {
        handleWmsResponseEvent_log(e)
        // Replies with robotid 0 or below are logged but never stored.
        if (e.robotid > 0) {
            // The loader creates the queue only on a robot's first stored reply.
            val logs = logs.get(e.robotid) { SizeLimitedLinkedQueue(gMaxQueueSize) }
            logs.add(WmsResponseLog(e.robotid, e.boxcode, e.wmstaskid, e.cellalias, e.api, e.ok))
        }
    }

    /** 判定此 box 最近一次未过期的 wms 回复（限于 apilist，为空则不限）是否失败。*/
    fun failed(robotid: Long, box: IOSwapBox, vararg apilist:WmsAPI): Boolean {
        logs.getIfPresent(robotid)?.let { q ->
            val last = q.queue().filter {
                    it.boxcode == box.boxcode
                    && it.wmstaskid == box.rgstaskid
                    && (apilist.isEmpty() || apilist.contains(it.api))
                }.lastOrNull { !it.expired(gLogExpireDuration) }
            if (last?.ok == false) {
                return true
            }
        }
        return false
    }
    
    /** 判定是否收到过此box的指定api的成功回复。*/
    fun notified(robotid: Long, box: IOSwapBox, api: WmsAPI): Boolean {
        logs.getIfPresent(robotid)?.let { q ->
            val last = q.queue().filter {
                it.boxcode == box.boxcode
                && it.wmstaskid == box.rgstaskid
                && it.api == api
                && it.ok
            }.firstOrNull()
            return last?.ok == true
        }
        return false
    }

    data class WmsResponseLog(
        val robotid: Long,
        val boxcode: String?,
        val wmstaskid: Long,
        val cellalias: String?,
        val api: WmsAPI,
        val ok: Boolean,
        val timenanos:Long = Helpers.nanos(),
    ) {
        /**
         * True once the stored time plus the duration lies before the current Helpers.nanos();
         * with five minutes, an entry logged at t expires just after t plus 5 minutes.
         */
        fun expired(duration: Duration) = timenanos + duration.toNanos() < Helpers.nanos()
    }

    /**
     * Service-level messages go to the root table with id 0; the per-event helpers below write to
     * the robot table under the event's robot id.
     */
    private fun log(method: String, msg: Any?) = InfluxLogger.log(InfluxTable.root, 0, javaClass.simpleName, method, msg)
    private fun afterrunthen_100_toHookEvents_log(msg:Any?) = log("toHookEvents", msg)
    private fun onQueryBinding_log(e: QueryTaskBindingEvent, msg:Any?) = InfluxLogger.log(InfluxTable.robot, e.robot.robotId, javaClass.simpleName, "onQueryBinding", msg)
    private fun onBindingTask_log(e: BeforeBindingTaskEvent, msg:Any?) = InfluxLogger.log(InfluxTable.robot, e.robot.robotId, javaClass.simpleName, "onBindingTask", msg)
    private fun onEndingTask_log(e: IOSwapBeforeEndingTask, msg:Any?) = InfluxLogger.log(InfluxTable.robot, e.robot.robotId, javaClass.simpleName, "onEndingTask", msg)
    private fun handleWmsResponseEvent_log(msg: Any?) = log("handleWmsResponseEvent", msg)
}
