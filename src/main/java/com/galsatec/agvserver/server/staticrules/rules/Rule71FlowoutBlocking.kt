/*
 * Marks a robot's goal as blocked during obstacle collection when another robot in the same scene,
 * also bound for the rule's goal area, is already on one of that rule's roads. Running register
 * hooks the handler onto the event bus once. For each BeforeCollectingObstaclesEvent, the handler
 * takes the first cached rule whose goal covers the event goal. It then picks the
 * lowest-priority-value friend whose destination lies in that goal and whose position or next
 * passing point lies on a road. If such a friend exists, it sets goalblocking, raises a live alert
 * and logs.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.livealert.LiveAlertMsg
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.staticrules.BeforeCollectingObstaclesEvent
import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules
import java.util.concurrent.atomic.AtomicBoolean

/// 静态规则实现: rule71 顺序出库管控, 终点区域的通道内已有同终点的车时阻塞本车目标
class Rule71FlowoutBlocking: IHavingRuleinfo {
    override var ruleinfo: MapRules? = null
    /**
     * Goal area; both the event goal and each friend's destination are tested against it with
     * covers.
     */
    var goal = Rect2D.emptyRect2D
    /**
     * Road rectangles; a robot counts as on a road when its position or its next passing point
     * lies in any of them.
     */
    var roadlist = listOf<Rect2D>()

    companion object {
        // Rule instances of this class held per scene and read through bysceneid.
        val cachedlist = CachedRuleList("rule71", Rule71FlowoutBlocking::class.java)

        fun log(robotid: Long, msg: Any?) = InfluxLogger.log(InfluxTable.robot, robotid, "Rule71FlowoutBlocking", "rule71", msg)
        private fun BeforeCollectingObstaclesEvent.logBeforeCollecting(e: BeforeCollectingObstaclesEvent, msg: Any) = log(e.robot.robotId, msg)

        private val runflag = AtomicBoolean(false)
        val register = Runnable {
            // The compareAndSet turns every run after the first into a no-op, so the handler is
            // hooked only once even if register runs on several threads.
            if (!runflag.compareAndSet(false, true)) {
                return@Runnable
            }

            EventBusService.hook(::handleBeforeCollectingObstaclesEvent)
        }

        fun handleBeforeCollectingObstaclesEvent(e: BeforeCollectingObstaclesEvent) {
            // Events already cancelled or already goal-blocked are left alone, so an earlier block
            // is not alerted again.
            if (e.cancelled || e.goalblocking) return

            val robotexecutor = e.robot
            val sceneid = robotexecutor.info.sceneId
            val goal = e.goal
            val px = robotexecutor.posx()
            val py = robotexecutor.posy()
            // The next passing point is checked as well as the position, so a robot about to enter
            // a road is treated as on it.
            val pass = robotexecutor.nextPassingPoint()

            // 终点所在区域
            val rule = cachedlist.bysceneid(sceneid).find { rule ->
                rule.goal.covers(goal.x, goal.y)
            }
            // No rule covers the goal, so this rule does not apply and the event stays unchanged.
            if (rule == null) {
                e.logBeforeCollecting(e, "return none rule hits goal=${goal}")
                return
            }

            // 通道内终点也在本区域的车, 取优先级最小者
            val friend = RobotLsmService.friendsof(robotexecutor.info.sceneId, robotexecutor.robotId).filter { f ->
                val fx = f.posx()
                val fy = f.posy()
                val fg = f.destPoint()
                val fp = f.nextPassingPoint()
                // Both conditions must hold. minByOrNull then keeps the smallest priority value:
                // with friends at priorities 3 and 5, the friend at 3 is chosen.
                rule.goal.covers(fg.x, fg.y) && rule.roadlist.any { road ->
                    road.covers(fx, fy) || road.covers(fp.x, fp.y)
                }
            }.minByOrNull { it.priority() } ?: run {
                // No friend is bound for this goal area and on a road, so nothing blocks.
                e.logBeforeCollecting(e, "return none friend inside road")
                return
            }

            // 正在通道内, 对方优先级更小时阻塞
            val inside = rule.roadlist.any { road ->
                road.covers(px, py) || road.covers(pass.x, pass.y)
            }
            if (inside) {
                // The comparison is strict, so on equal priorities (for example, both 4) the robot
                // already on the road is not blocked.
                if (friend.priority() < robotexecutor.priority()) {
                    e.goalblocking = true
                    EventBusService.raise(LiveAlertMsg(
                        Rule71FlowoutBlocking::class.java.simpleName,
                        72,
                        "${e.robot.robotId}号车 作业点(${e.goal.pointId})不可达: rule71 顺序出库管控",
                        e.robot.robotId, e.robot.info.sceneId,
                    ))
                    e.logBeforeCollecting(e, "inside blocked by friend=${friend.robotId}")
                } else {
                    e.logBeforeCollecting(e, "return friend=${friend.robotId} priority=${friend.priority()}<${robotexecutor.priority()}")
                }
                return
            }

            // 不在通道内, 通道内有车时直接阻塞
            e.goalblocking = true
            // Outside the roads, priority is not compared: a robot at priority 1 still waits
            // behind a friend at priority 9 on a road.
            EventBusService.raise(LiveAlertMsg(
                Rule71FlowoutBlocking::class.java.simpleName,
                88,
                "${e.robot.robotId}号车 作业点(${e.goal.pointId})不可达: rule71 顺序出库管控",
                e.robot.robotId, e.robot.info.sceneId,
            ))
            e.logBeforeCollecting(e, "outside blocked by friend=${friend.robotId}")
        }
    }
}
