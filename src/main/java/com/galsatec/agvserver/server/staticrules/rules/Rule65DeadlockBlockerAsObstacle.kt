/*
 * Treats two robots that block each other as obstacles to one another. Running register hooks the
 * handler to BeforeCollectingObstaclesEvent. On each event, the handler takes the first enabled
 * rule for the robot's scene. It then reads the robot's blockers over a randomised window and
 * keeps the friends whose own blockers, over the same window, include the robot. Each robot kept
 * is added to the event's obstacles.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.rcs.collision.BlockerSet
import com.galsatec.agvserver.server.rcs.realsta.Obstacle
import com.galsatec.agvserver.server.rcs.service.RobotLsmService
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.staticrules.BeforeCollectingObstaclesEvent
import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.random.Random

/**
 * 不经意双向阻挡将阻挡者列入碰撞集合
 */
class Rule65DeadlockBlockerAsObstacle : IHavingRuleinfo {
    override var ruleinfo: MapRules? = null

    var enabled: Boolean = true
    var seconds: Long = 5

    companion object {
        val cachedlist = CachedRuleList("rule65", Rule65DeadlockBlockerAsObstacle::class.java)
        val register: Runnable = object : Runnable {
            private val runflag = AtomicBoolean(false)
            override fun run() {
                // Only the first run hooks the handler; later runs return early, so the handler is
                // not registered twice.
                if (!runflag.compareAndSet(false, true)) {
                    return
                }
                EventBusService.hook(BeforeCollectingObstaclesEvent::class, 65.0, ::handleBeforeCollectingObstaclesEvent)
            }
        }

        fun handleBeforeCollectingObstaclesEvent(e: BeforeCollectingObstaclesEvent) {
            if (e.cancelled) return
            if (e.goalblocking) return
            val robot = e.robot
            val rule = cachedlist.bysceneid(e.robot.info.sceneId).find { it.enabled } ?: return
            // The window is seconds plus a random extra below seconds, so 5 gives 5 to 9 seconds.
            // The seconds value must be positive, because nextLong rejects a bound of zero or
            // less.
            val seconds = Duration.ofSeconds(rule.seconds + Random.nextLong(rule.seconds))
            val friendsMap = RobotLsmService.friendsof(robot.info.sceneId, robot.robotId).associateBy {
                it.robotId
            }
            val bl = getBlockerList(seconds, robot)
            if (bl.isEmpty()) return
            val agvs = bl.mapNotNull { friendsMap[it] }
            // Keeps only the friends whose own blocker list names this robot, so that only mutual
            // blocking leads to obstacles.
            val fl = agvs.filter { s -> getBlockerList(seconds, s).contains(robot.robotId) }
            if (fl.isEmpty()) return
            e.obstacles.addAll(fl.map { r ->
                Obstacle(r.robotId.toInt(), 0.0, r.collisionshape(), "rule65")
            })
        }

        private fun getBlockerList(duration: Duration, r: SmartAgv2403): List<Long> {
            val blockers = r.getInternalProperty("blockerset")
            // A property that is missing, is not a BlockerSet, or is an empty set yields no
            // blockers.
            return if (blockers !is BlockerSet || blockers.is_empty()) emptyList() else {
                blockers.get(duration)
            }
        }
    }
}
