/*
 * Adjusts a robot's moving speed just before it is applied, but only while the robot's stack is
 * not empty. run registers a hook on BeforeApplyMovingSpeedEvent the first time it is called, and
 * later calls do nothing. For each event, the first rule in the robot's scene that matches the
 * robot adds its delta to the event speed. The result is clamped and written back into the event,
 * and each change is logged to Influx.
 */
package com.galsatec.agvserver.server.staticrules.rules.rule114

import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.event.BeforeApplyMovingSpeedEvent
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.common.strings.DoubleExtension
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs

object Rule114SlowDownSpeedWhenCarryingService : Runnable {
    private val running = AtomicBoolean(false)


    private fun log(robotId: Long, method: String, msg: Any?) {
        InfluxLogger.log(InfluxTable.robot, robotId, this::class.java.simpleName, method, msg)
    }
    override fun run() {
        // compareAndSet lets only the first caller register the hook, so later runs cannot add a
        // second handler.
        if (!running.compareAndSet(false, true)) {
            return
        }
        onAfterRun()
    }

    fun onAfterRun() {
        EventBusService.hook(BeforeApplyMovingSpeedEvent::class) { e ->
            onBeforeMoving(e)
        }
    }

    fun onBeforeMoving(e: BeforeApplyMovingSpeedEvent) {
        val robot = e.robot
        val scene = robot.scenemodel()
        if (robot.robotstate().isStackEmpty()) {
            return
        }
        val rule = Rule114SlowDownSpeedWhenCarrying.cachelist.bysceneid(scene.sceneid)
            .firstOrNull { matches(it, robot) } ?: return

        // A zero delta could still move the speed through clamping, but such rules are skipped
        // entirely.
        if (rule.delta == 0.0) {
            return
        }

        // If the bounds are configured backwards they are swapped, so minspeed 1.0 and maxspeed
        // 0.3 give the range 0.3..1.0.
        val min = minOf(rule.minspeed, rule.maxspeed)
        val max = maxOf(rule.minspeed, rule.maxspeed)
        // apply the rule's range first, then the absolute limits
        val finalSpeed = (e.speed + rule.delta)
            .coerceIn(min, max)
            .coerceAtLeast(0.05)
            .coerceAtMost(2.0)
        // For example, speed 0.8 with delta -0.5 gives 0.3, which stays 0.3 inside the 0.1..1.0
        // range; the 0.5 difference exceeds 0.01, so it is applied.
        if (abs(e.speed - finalSpeed) <= 0.01) {
            return
        }
        val originSpeed = e.speed
        e.speed = finalSpeed
        logBeforeMoving(e, with(DoubleExtension) { "speed adjusted from ${originSpeed.format(3)} to ${finalSpeed.format(3)}" })
    }

    fun matches(rule: Rule114SlowDownSpeedWhenCarrying, robot: SmartAgv2403): Boolean {
        // An empty models or tasks list matches any robot, and a robot whose task is empty always
        // passes the task check.
        if (rule.models.isNotEmpty() && !rule.models.contains(robot.info.modelId)) {
            return false
        }
        val task = robot.task()
        if (rule.tasks.isNotEmpty() && task.isnotempty()) {
            if (rule.tasks.none { it.equals(task.modelCode, ignoreCase = true) }) {
                return false
            }
        }
        return true
    }


    private fun logBeforeMoving(e: BeforeApplyMovingSpeedEvent, msg: Any) {
        log(e.robot.robotId, "onBeforeMoving", msg)
    }
}
