/*
 * Overrides the return mode of take and put commands when the robot stands inside a rule111 area
 * of its scene. Only the first call to run raises the afterRun event through the event helper. The
 * hook method registers both box handlers on the event bus, and the two handlers share the same
 * lookup.
 */
package com.galsatec.agvserver.server.staticrules.rules.rule111

import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.event.BeforePuttingBoxEvent
import com.galsatec.agvserver.server.event.BeforeTakingBoxEvent
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.common.eventing.EventHelper
import java.util.concurrent.atomic.AtomicBoolean

object Rule111ReturnToMarkerService : Runnable {

    private val runflag = AtomicBoolean(false)

    override fun run() {
        // compareAndSet lets only one caller pass, even across threads, and the flag is never
        // reset.
        if (!runflag.compareAndSet(false, true)) return

        raise("afterRun")
    }

    fun raise(e: String, vararg args: Any) {
        EventHelper.raise(this, e, *args)
    }

    fun log(robotId: Long, method: String, msg: Any?) {
        InfluxLogger.log(InfluxTable.robot, robotId, this.javaClass.simpleName, method, msg)
    }

    /** 初次运行后，用event bus 注册事件响应 */
    fun afterRunThen_100_toHookEvents() {
        EventBusService.hook(BeforeTakingBoxEvent::class, ::onTakingBox)
        EventBusService.hook(BeforePuttingBoxEvent::class, ::onPuttingBox)
    }

    /** 拿货前：根据规则覆盖回顶模式 */
    fun onTakingBox(e: BeforeTakingBoxEvent) {
        if (e.cancelled) return
        val robot = e.robot
        val pos = robot.pos() ?: return

        val rules = Rule111ReturnToMarker.cachedlist.bysceneid(robot.info.sceneId)
        // The first rule whose area covers the position wins, so list order decides between
        // overlapping areas; if no rule matches, the mode stays unchanged.
        val rule = rules.firstOrNull { it.area.covers(pos.x, pos.y) } ?: return
        // A configured mode of 5 is clamped to 1, and a mode of -2 is clamped to 0.
        e.cmd.returnMode = rule.mode.coerceIn(0..1)
    }

    /** 放货前：根据规则覆盖回顶模式 */
    fun onPuttingBox(e: BeforePuttingBoxEvent) {
        if (e.cancelled) return
        val robot = e.robot
        val pos = robot.pos() ?: return

        val rules = Rule111ReturnToMarker.cachedlist.bysceneid(robot.info.sceneId)
        val rule = rules.firstOrNull { it.area.covers(pos.x, pos.y) } ?: return
        e.cmd.returnMode = rule.mode.coerceIn(0..1)
    }

}
