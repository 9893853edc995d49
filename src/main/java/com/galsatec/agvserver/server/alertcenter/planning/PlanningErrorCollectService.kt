/*
 * Turns robot planning-related events from the event bus into raised and closed AlertEvents,
 * keeping per-robot error state in an expiring cache. Each handler maps its event onto a close
 * flag and an ErrorEntryState. toInsertOrCloseAlertEvent then either removes the entry and raises
 * a closing alert, or appends it and raises an opening alert, but only when the state reports a
 * change. A ten-second timer runs clean on every cached state.
 */
package com.galsatec.agvserver.server.alertcenter.planning

import com.galsatec.agvserver.server.alertcenter.AlertEvent
import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.ioswap.event.WmsResponseEvent
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.common.Helpers
import com.galsatec.common.objects.Mutable
import com.galsatec.common.service.ServiceBase
import com.galsatec.common.timer.TimerService
import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder
import java.util.concurrent.TimeUnit

// 收集【AGV机器人】【规划流程】产生的异常并生成[AlertEvent]预警事件
object PlanningErrorCollectService : ServiceBase() {
    private fun log(method: String, msg: Any = "called") = InfluxLogger.log(InfluxTable.root, -1, javaClass.simpleName, method, msg)

    // 各个机器人最近一次相关异常状态缓存
    private val cache : Cache<Long, RobotErrorState> = CacheBuilder.newBuilder()
        .expireAfterAccess(24, TimeUnit.HOURS)
        .build()

    private fun getCachedErrorState(robotid: Long) : RobotErrorState {
        // Locking makes get-or-create atomic, so two threads asking for the same robot share one
        // RobotErrorState instead of one overwriting the other's.
        synchronized(cache){
            val res = cache.getIfPresent(robotid)
            return if(res != null) res else {
                val res2 = RobotErrorState(robotid)
                cache.put(robotid, res2)
                res2
            }
        }
    }

    fun afterrunthen_100_hookevents(){
        EventBusService.hook(RGSLinkingStateEvent::class, ::handleRGSLinkingStateEvent)
        EventBusService.hook(WmsResponseEvent::class, ::handleWmsResponseEvent)

        EventBusService.hook(IBOXLinkingStateEvent::class, ::handleIBOXLinkingStateEvent)
        EventBusService.hook(RCSCellNotFoundEvent::class, ::handleRCSCellNotFoundEvent)
        EventBusService.hook(IBOXContainerNotFoundEvent::class, ::handleIBOXContainerNotFoundEvent)
        EventBusService.hook(IBOXDeliveryTimeoutEvent::class, ::handleIBOXDeliveryTimeoutEvent)

        EventBusService.hook(AGVPositionLockingStateEvent::class, ::handleAGVPositionLockingStateEvent)

        EventBusService.hook(PlanningErrorEvent::class, ::handlePlanningErrorEvent)
    }

    fun afterrunthen_200_startexpiretimer(){
        // busy is created once and shared by every tick, being passed to launchwhenidle on each
        // run.
        val busy = Mutable(false)
        TimerService.timer(TimeUnit.SECONDS.toMillis(10)){
            Helpers.launchwhenidle(busy){
                doCleanExpireErrors()
            }
            true
        }
    }

    private fun doCleanExpireErrors(){
        // Walks the live map view, so states added or evicted during the pass may or may not be
        // visited.
        cache.asMap().values.forEach {
            it.clean()
        }
    }

    private fun handleRGSLinkingStateEvent(e: RGSLinkingStateEvent) = toInsertOrCloseAlertEvent(e.robotid, e.online, e.toError())
    /**
     * Only appends; no handler here closes this error again.
     */
    private fun handleRCSCellNotFoundEvent(e: RCSCellNotFoundEvent) = toAppendError(e.robotid, e.toError())

    private fun handleIBOXLinkingStateEvent(e: IBOXLinkingStateEvent) = toInsertOrCloseAlertEvent(e.robotid, e.online, e.toError())
    /**
     * found, ready and locking act as the close flag: true removes the error, false reports it.
     */
    private fun handleIBOXContainerNotFoundEvent(e: IBOXContainerNotFoundEvent) = toInsertOrCloseAlertEvent(e.robotid, e.found, e.toError(), e.taskid)
    private fun handleIBOXDeliveryTimeoutEvent(e: IBOXDeliveryTimeoutEvent) = toInsertOrCloseAlertEvent(e.robotid, e.ready, e.toError(), e.taskid)

    private fun handleAGVPositionLockingStateEvent(e: AGVPositionLockingStateEvent) = toInsertOrCloseAlertEvent(e.robotid, e.locking, e.toError())

    // WMS接口返回成功时关闭预警，否则追加异常
    fun handleWmsResponseEvent(e: WmsResponseEvent) = toInsertOrCloseAlertEvent(e.robotid, e.ok, wmsResponseError(e))

    /**
     * e.taskid is always passed, so a PlanningErrorEvent built without a task id sends 0 rather
     * than looking up the robot's current task.
     */
    fun handlePlanningErrorEvent(e: PlanningErrorEvent) = toInsertOrCloseAlertEvent(e.robotid, e.closeflag, e.err, e.taskid)

    /**
     * The default taskid is the robot's current task from RobotLsmService, or 0 when the robot or
     * its task is unknown.
     */
    fun toInsertOrCloseAlertEvent(robotid: Long, closeflag: Boolean, error: ErrorEntryState , taskid: Long = RobotLsmService[robotid]?.taskid()?:0) =
        getCachedErrorState(robotid).run {
            if(closeflag){
                // A close for an error that is not held stays silent, so repeated online events do
                // not raise repeated closing alerts.
                if(remove(error)){
                    log("toInsertOrClose", "close r=$robotid e=$error removed")
                    EventBusService.raise(AlertEvent(robotid, taskid, error.error.errcode, error.msg, closeflag, sender = error.error.sender))
                }
            }else {
                toAppendError(this, error, taskid)
            }
        }

    private fun toAppendError(robotid: Long, key: ErrorEntryState, taskid: Long = RobotLsmService[robotid]?.taskid()?:0L)
        = toAppendError(getCachedErrorState(robotid), key, taskid)

    private fun toAppendError(state: RobotErrorState, key: ErrorEntryState, taskid: Long){
        // An alert is raised only when append reports true; otherwise the entry is just logged as
        // ignored.
        if(state.append(key)) {
            log("toAppendError", "r=${state.robotid} e=$key append")
            EventBusService.raise(AlertEvent(state.robotid, taskid, key.error.errcode, key.msg, sender = key.error.sender))
        }
        else{
            log("toAppendError", "r=${state.robotid} e=$key ignored")
        }
    }

    /**
     * The message joins api and boxcode, so api "query" with boxcode "B7" gives "query:B7".
     */
    private fun wmsResponseError(e: WmsResponseEvent) =
        ErrorEntryState(PlanningErrors.WmsApiError,"${e.api}:${e.boxcode}")
}
