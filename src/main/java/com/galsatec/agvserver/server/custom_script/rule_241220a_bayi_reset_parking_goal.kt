/*
 * Hooks a goal-rewriting handler into BeforeCollectingObstaclesEvent, but only once, and only when
 * an environment variable named after this object's simple class name holds TRUE, 1, Y or YES in
 * any letter case. The handler acts only on robot 2 while it has a task, and it reads robot 1's
 * position and destination from RobotLsmService. Robot 2's own position, the event goal and robot
 * 1's values are checked against fixed coordinate thresholds. If none of these skip conditions
 * match, the event goal is replaced with the nearest qualifying point from robot 1's scene model.
 * Every decision is logged through InfluxLogger, tagged with version.
 */
package com.galsatec.agvserver.server.custom_script

import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.staticrules.BeforeCollectingObstaclesEvent
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs

object rule_241220a_bayi_reset_parking_goal : Runnable {
    val version = "rule_241220a"
    /**
     * Nothing here resets this flag, so once run() has been entered, later calls return at once,
     * even when the variable was off.
     */
    private val runflag = AtomicBoolean(false)

    fun log(robotId: Long, msg: Any?) = InfluxLogger.log(InfluxTable.robot, robotId, "bayi.${version}", "", msg)

    override fun run() {
        // The atomic compareAndSet lets only one caller past this check.
        if (!runflag.compareAndSet(false, true))
            return
        // 仅当同名环境变量为真值时启用
        var enabled = false
        // An unset variable gives null, and null is not in the array. A value of "yes" becomes
        // "YES" and matches.
        arrayOf("TRUE", "1", "Y", "YES").apply {
            enabled = System.getenv(rule_241220a_bayi_reset_parking_goal::class.java.simpleName)?.uppercase() in this
        }
        if (!enabled)
            return

        EventBusService.hook(BeforeCollectingObstaclesEvent::class, ::onBeforeCollectingObstacles)
    }

    fun onBeforeCollectingObstacles(e: BeforeCollectingObstaclesEvent) {
        if (e.cancelled)
            return
        val r2 = e.robot
        if (r2.robotId != 2L)
            return
        // r2离线或无任务时不处理
        if (r2.isOffline() || r2.taskid() <= 0)
            return
        // A robot with no known position keeps its goal.
        val p2 = r2.pos() ?: return
        // 取r1的信息
        val r1 = RobotLsmService.get(1L) ?: return
        if (r1.isOffline()) return
        if (r1.taskid() <= 0) return
        val g1 = r1.destPoint()
        val g2 = e.goal
        // r1在r2的y正方向且r1目标y>104时不处理
        if (r1.posy() > r2.posy() && g1.y > 104.0) {
            logEvent(e, "return g1.y>=${g1.y}")
            return
        }
        // r1在r2的y负方向、r1目标y<98.5且r2目标y>99时不处理
        if (r1.posy() < r2.posy() && g1.y < 98.5 && g2.y > 99) {
            logEvent(e, "return g1.y<=${g1.y} and g2.y>=${g2.y}")
            return
        }
        // r2与其目标都在x>100.2且y基本相同时不处理
        if (p2.x > 100.2 && g2.x > 100.2 && abs(g2.y - p2.y) < 0.2) {
            logEvent(e, "return p2.x=${p2.x} and g2.x=${g2.x} and g2.y=p2.y")
            return
        }
        // r2重置目标为停车点
        val park = r1.scenemodel().pointMap
            .values
            .filter { it.locationFlag && it.x > 102.21 && it.x < 102.22 && it.y < 103 }
            .minByOrNull { PointHelper.getManhattanDistance(p2, it) }
        if (park != null) {
            e.newgoal = park
            e.goalblocking = false
            logEvent(e, "INFO newgoal=${park}")
        } else {
            logEvent(e, "WARNING park is null")
        }
    }

    /**
     * The robotId here is always 2, because the handler returns earlier for any other robot.
     */
    private fun logEvent(e: BeforeCollectingObstaclesEvent, msg: Any) {
        log(e.robot.robotId, msg)
    }
}
