/*
 * Treats idle friend robots as obstacles for a robot's planning. Once register has run, each
 * BeforeCollectingObstaclesEvent calls applyRule46, which loads the scene's cached rules and keeps
 * those whose own area holds the event robot. For each such rule it adds, as safe obstacles, the
 * friends inside the rule's friend area that isRobotFrozen judges idle. Idleness is read from
 * recent state samples in RobotStateWatchService.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.rcs.schedule.RobotStateWatchService
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.staticrules.BeforeCollectingObstaclesEvent
import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules
import com.galsatec.agvserver.server.staticrules.StaticRulesPlanningService
import com.galsatec.common.Helpers
import com.galsatec.common.json.GsonLib
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 朋友车辆怠工，将其如果在指定区域，则做障碍物
 */

class Rule46MapFriendsAsObstacle : IHavingRuleinfo {
    companion object {
        val cachedlist = CachedRuleList<Rule46MapFriendsAsObstacle>(
            "rule46",
            Rule46MapFriendsAsObstacle::class.java
        )

        /**
         * Hooks applyRule46 at most once; compareAndSet makes repeated or concurrent runs do
         * nothing.
         */
        val register = object : Runnable {
            private val runflag = AtomicBoolean(false)
            override fun run() {
                // 防止重复添加监听，仅注册一次侦听器
                if (!runflag.compareAndSet(false, true)) return
                EventBusService.hook(BeforeCollectingObstaclesEvent::class, ::applyRule46)
            }
        }

        fun applyRule46(e: BeforeCollectingObstaclesEvent) {
            val robot = e.robot
            // Without a position no area can be checked, so the event is left untouched.
            val pos = robot.pos()?:return
            val friendlist = RobotLsmService.friendsof(robot.info.sceneId,robot.robotId)
            val rulelist = cachedlist.bysceneid(robot.info.sceneId).flatMap { it.rulelist }
            for (rule in rulelist) {
                when {
                    // An empty own area makes the rule apply wherever the robot is.
                    rule.myarea.isEmpty() -> {}
                    !rule.myarea.covers(pos.x, pos.y) -> continue
                }

                val friends = friendlist.filter {
                    val x = it.posx()
                    val y = it.posy()
                    rule.friendarea.covers(x, y) && isRobotFrozen(it, rule)
                }
                for (friend in friends) {
                    StaticRulesPlanningService.addSafeObstacle(e, friend.collisionshape(), "rule46")
                }
            }//end of for each rule

        }

        fun isRobotFrozen(
            robot: SmartAgv2403,
            rule: RuleItem
        ): Boolean {
            val robotid = robot.robotId
            val q = RobotStateWatchService.queueOf(robotid)
            // Cutoff time for samples; with seconds = 3, only samples from the last 3 seconds
            // count.
            val since = Helpers.nanos() - TimeUnit.SECONDS.toNanos(rule.seconds.toLong())
            // When goaled is set, the friend must stand at its business goal station; if both ids
            // are null they compare equal and the check passes.
            if (rule.goaled) {
                val posid = robot.pos()?.id
                val bizgoalstationid = robot.bizgoal()?.id
                if (posid != bizgoalstationid) return false
            }
            // Reads up to seconds*3 newest samples and keeps those inside the window; e.g. seconds
            // = 3 reads 9 and needs at least 3 recent ones.
            val samples = q.tail(n = rule.seconds * 3)
                .filter { it.timenanos >= since }

            if (samples.size < rule.seconds) return false

            // Every kept sample must show both chassis and lift idle.
            return samples.all { it.chasidle() && it.liftidle() }
        }


        /**
         * Builds one sample rule and prints its JSON, showing the stored rule shape.
         */
        @JvmStatic
        fun main(args: Array<String>) {
            // #TEST-CODE
            val it = Rule46MapFriendsAsObstacle()

            val d = Rect2D().apply {
                x0 = 116.930
                x1 = 130.540
                y0 = 119.370
                y1 = 119.570
            }
            val s = "IBOX03/04出口中"
            val d1 = Rect2D().apply {
                x0 = 116.930
                x1 = 130.540
                y0 = 118.235
                y1 = 118.43499999999999
            }
            it.rulelist = listOf(RuleItem(s, d, d1))
            val s2 = GsonLib.toJson(it)
            println(s2)

        }
    }

    override var ruleinfo: MapRules? = null

    /**
     * Each item is checked on its own, so one robot may be matched by several items.
     */
    var rulelist: List<RuleItem> = emptyList()

    /**
     * seconds is both the idle window and the minimum sample count; goaled adds the at-goal
     * condition.
     */
    data class RuleItem(
        var name: String = "IBOX03/04出口中道",
        var myarea: Rect2D = Rect2D.emptyRect2D,
        var friendarea: Rect2D = Rect2D.emptyRect2D,
        var seconds: Int = 3,
        var goaled: Boolean = true,
    )

}
