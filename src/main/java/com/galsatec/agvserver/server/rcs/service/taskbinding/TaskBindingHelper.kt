/*
 * Throttles task binding per scene. Once run has hooked both handlers into the event bus, a query
 * event is cancelled unless enough time has passed since the scene's last binding, and an
 * after-binding event stores the current time for that scene. The required gap comes from the
 * first interval rule of the scene that matches the robot's position. All robots in one scene
 * share one timestamp.
 */
package com.galsatec.agvserver.server.rcs.service.taskbinding

import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.event.QueryTaskBindingEvent
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.rcs.event.AfterTaskBindingEvent
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.staticrules.rules.Rule21RandomOrderInterval
import com.galsatec.common.Helpers
import java.util.concurrent.ConcurrentHashMap

/**
 * 任务绑定辅助器：按场景记录最后绑定时间，并按随机间隔决定是否允许新的绑定
 */
object TaskBindingHelper : Runnable {
    /**
     * Maps scene id to last binding time in Helpers.now() units; a scene with no entry counts as
     * time 0.
     */
    private val bindinglogs = ConcurrentHashMap<Long, Long>()
    fun getBindinglogs() = bindinglogs

    private fun info(robotid: Long, method: String, msg: Any? = "begin") {
        InfluxLogger.log(InfluxTable.robot, robotid, this::class.java.simpleName, method, msg)
    }

    override fun run() {
        EventBusService.hook(QueryTaskBindingEvent::class, ::handleBeforeTaskBindingEvent)
        EventBusService.hook(AfterTaskBindingEvent::class, ::handleRobotBindingTaskEvent)
    }

    fun handleBeforeTaskBindingEvent(e: QueryTaskBindingEvent) {
        e.cancelled = !allowNewBinding(e.robot)
        handleBeforeTaskBindingEventLog(e, "cancelled?=${e.cancelled}")
    }

    fun getLastBindingTime(sceneid: Long): Long {
        return bindinglogs[sceneid] ?: 0L
    }

    /**
     * 验证最后任务时间到现在是否超过当前随机间隔
     */
    fun allowNewBinding(robot: SmartAgv2403): Boolean {
        val sceneid = robot.info.sceneId
        val posx = robot.posx()
        val posy = robot.posy()

        // Example: last binding at 10000, interval 3000 and now 12500 gives 2500 < 3000, so false;
        // with no matching rule the interval is 0.
        return Helpers.now() - getLastBindingTime(sceneid) >= getRandomOrderInterval(sceneid, posx, posy)
    }

    fun getRandomOrderInterval(sceneid: Long, posx: Double, posy: Double): Long {
        return Rule21RandomOrderInterval.cachedlist.bysceneid(sceneid).firstOrNull { it.isPositionMatches(posx, posy) }?.randommillis() ?: 0L
    }

    fun handleRobotBindingTaskEvent(e: AfterTaskBindingEvent){
        val sceneid = e.robot.info.sceneId
        // Only a completed binding advances the scene's timer; a refused query does not.
        bindinglogs[sceneid] = Helpers.now()
    }

    private fun handleBeforeTaskBindingEventLog(e: QueryTaskBindingEvent, msg: Any?) {
        info(e.robot.robotId,::handleBeforeTaskBindingEvent.name,msg)
    }
}
