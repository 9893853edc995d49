/*
 * Registers two event hooks once. When a robot fails to lock its passing point or fails to plan,
 * it tries the cached optional-moving rules of the robot's scene to pick a nearby alternative
 * point. The first rule whose area covers the robot and whose offset lands on a usable point wins.
 * On lock failure it only proposes that point on the event; on planning failure it also plans a
 * path to the point and sets it as the robot's target.
 */
package com.galsatec.agvserver.server.staticrules.rule58

import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.event.AfterFailedLockingPassingPointEvent
import com.galsatec.agvserver.server.event.AfterPlanningFailedEvent
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.staticrules.rules.Rule58OptionalMoving
import com.galsatec.common.eventing.EventHelper
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToInt

// 选择性移动规则的帮助者
object Rule58OptionalMovingHelper : Runnable {
    /**
     * Set on the first run(), so the hooks are registered only once; any later call returns at the
     * compareAndSet.
     */
    private val runflag = AtomicBoolean(false)

    private fun info(robotid: Long, method: String, msg: Any? = "called") {
        InfluxLogger.log(
            InfluxTable.robot, robotid, this::class.java.simpleName, method, msg)
    }

    fun raise(e: String, vararg args: Any?) {
        EventHelper.raise(this, e, *args)
    }

    override fun run() {
        if (!runflag.compareAndSet(false, true))
            return
        EventBusService.hook(
            AfterFailedLockingPassingPointEvent::class
        ) { handleAfterFailedLockingPassingPointEvent(it) }
        EventBusService.hook(
            AfterPlanningFailedEvent::class,
            58.0
        ) { handleAfterPlanningFailedEvent(it) }
    }

    fun handleAfterFailedLockingPassingPointEvent(e: AfterFailedLockingPassingPointEvent) {
        fun log(msg: Any?) = info(e.robot.robotId, "rule58.failed_passing", msg)
        val robot = e.robot
        val scene = robot.scenemodel()
        val pos = e.position
        val dst = e.passing
        val heading = robot.chasangle()
        // forEach is inline, so the return below exits the whole handler, and only the first
        // matching rule across all groups is applied.
        Rule58OptionalMoving.cachedlist.bysceneid(scene.info.sceneId).forEach {
            for (item in it.rulelist) {
                // 1. 当前位置判断
                if (!item.area.covers(pos.x, pos.y))
                    continue // 不匹配跳过
                // 规则匹配
                if (!item.dest.covers(dst.x, dst.y))
                    continue // 不匹配跳过
                // Example: a robot at (10, 5) with dx 2 and dy 0 looks for a point at (12, 5) that
                // matches its current heading.
                val x = pos.x + item.dx
                val y = pos.y + item.dy
                // 可选的起步点
                val passing = scene.pointOfHeading(x, y, heading) ?: continue
                // Skipped if the offset lands back on the current point or on the passing point
                // that just failed to lock.
                if (passing.pointId == pos.pointId
                    || passing.pointId == e.passing.pointId)
                    continue
                // 替换可用起步点
                e.optionalPassingPoint = passing
                log("moving to ${passing.pointId}")
                return
            }
        }
    }

    fun handleAfterPlanningFailedEvent(e: AfterPlanningFailedEvent) {
        fun log(msg: Any?) = info(e.robot.robotId, "rule58.failed_planning", msg)
        val robot = e.robot
        // Without a known position no rule can be matched, so the event is left unhandled.
        val pos = e.robot.pos() ?: return run {
            log("return pos null")
        }
        val heading = robot.chasangle()
        val scene = e.robot.scenemodel()
        Rule58OptionalMoving.cachedlist.bysceneid(scene.info.sceneId).forEach {
            for (item in it.rulelist) {
                // 1. 当前位置判断
                if (!item.area.covers(pos.x, pos.y))
                    continue // 不匹配跳过
                val x = pos.x + item.dx
                val y = pos.y + item.dy
                // 可选的起步点
                val passing = scene.pointOfHeading(x, y, heading) ?: continue
                if (passing.pointId == pos.pointId)
                    continue
                // 新的路径
                val path = scene.findShortestPath(
                    pos, passing,
                    heading.roundToInt(), 0,
                    setOf(), e.robot.info.canSideMove()) ?: continue
                // A rule whose point has no path is skipped and the next rule is tried; only a
                // found path marks the event handled.
                log("moving to $passing")
                e.handled = true
                // 设置目标
                e.robot.setTargetPath(pos, passing, path, false, false)
                return
            }
        }
    }
}
