/*
 * Sets the profile number on box take and put commands when the shelf position falls inside a
 * configured rule120 area and height band. run raises "afterRun" once, and
 * afterRunThen_100_toHookEvents hooks one handler to BeforeTakingBoxEvent and one to
 * BeforePuttingBoxEvent. Each handler ignores cancelled events and looks up the first matching
 * item for the robot's scene. It then overwrites cmd.profileNo and writes an influx log line for
 * that robot.
 */
package com.galsatec.agvserver.server.staticrules.rules.rule120

import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.event.BeforePuttingBoxEvent
import com.galsatec.agvserver.server.event.BeforeTakingBoxEvent
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.common.eventing.EventHelper
import java.util.concurrent.atomic.AtomicBoolean

object Rule120ProfileNoWhenCellHighService : java.lang.Runnable {

    private val runflag = AtomicBoolean(false)

    fun raise(e: String, vararg args: Any) = EventHelper.raise(this, e, *args)

    fun log(robotid: Long, method: String, msg: Any?) = InfluxLogger.log(InfluxTable.robot, robotid, this::class.java.simpleName, method, msg)

    override fun run() {
        // compareAndSet lets only the first call through; any later call returns without raising
        // "afterRun" again.
        if (runflag.compareAndSet(false, true).not()) return
        raise("afterRun")
    }

    fun afterRunThen_100_toHookEvents() {
        EventBusService.hook(BeforeTakingBoxEvent::class, 0.5, ::onTakingBox)
        EventBusService.hook(BeforePuttingBoxEvent::class, 0.5, ::onPuttingBox)
    }

    fun onTakingBox(e: BeforeTakingBoxEvent) {
        if (e.cancelled) return
        val rule = match(
            sceneid = e.robot.info.sceneId,
            x = e.cmd.shelvePositionX,
            y = e.cmd.shelvePositionY,
            z = e.cmd.shelvePositionZ
        ) ?: return
        // Replaces whatever profile the command carried; when nothing matches, the command is left
        // unchanged and nothing is logged.
        e.cmd.profileNo = rule.profile
        logTakingBox(e, "name=${rule.name} profile=${rule.profile}")
    }

    fun onPuttingBox(e: BeforePuttingBoxEvent) {
        if (e.cancelled) return
        val rule = match(
            sceneid = e.robot.info.sceneId,
            x = e.cmd.shelvePositionX,
            y = e.cmd.shelvePositionY,
            z = e.cmd.shelvePositionZ
        ) ?: return
        e.cmd.profileNo = rule.profile
        logPuttingBox(e, "name=${rule.name} profile=${rule.profile}")
    }

    /**
     * Items from every rule of the scene are flattened in list order and the first hit wins, so
     * overlapping items are resolved by order. The height test is inclusive: z = 1.2 matches an
     * item with h0 = 1.2.
     */
    private fun match(sceneid: Long, x: Double, y: Double, z: Double): Rule120ProfileNoWhenCellHigh.RuleItem? {
        return Rule120ProfileNoWhenCellHigh.cachedlist.bysceneid(sceneid)
            .flatMap { it.items }
            .firstOrNull { it.area.covers(x, y) && z >= it.h0 && z <= it.h1 }
    }

    private fun logTakingBox(e: BeforeTakingBoxEvent, msg: Any?) = log(e.robot.robotId, "onTakingBox ${e.boxcode}", msg)

    private fun logPuttingBox(e: BeforePuttingBoxEvent, msg: Any?) = log(e.robot.robotId, "onPuttingBox ${e.boxcode}", msg)
}
