/*
 * Cancels a lift-revolve step when a robot stands at a configured rule point and the box's
 * destination alias matches one of that point's cells. Running register hooks the handler once.
 * The handler first requires the event's box to be the first entry of the robot's stack list. It
 * then calls hit, which scans every item of every cached rule for the scene. An item matches only
 * if the alias is not blank, the robot is within 0.3 of the item point, and some comma-separated
 * cell entry appears in the alias, ignoring case.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.core.EventBusService
import com.galsatec.agvserver.server.ioswap.event.IOSwapBeforeLiftRevolveEvent
import com.galsatec.agvserver.server.logging.influx.InfluxLogger
import com.galsatec.agvserver.server.logging.influx.InfluxTable
import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules
import java.util.concurrent.atomic.AtomicBoolean

/// 静态规则实现: 车辆在规则点位且放货目标匹配规则时, 若栈顶即为该箱则取消举升
class Rule72DontLiftForPutting: IHavingRuleinfo {
    override var ruleinfo: MapRules? = null
    var items = listOf<RuleItem>()
    /**
     * Represents one rule point; cells is a comma-separated list of substrings tested against the
     * destination alias.
     */
    data class RuleItem(val x: Double, val y: Double, val cells: String?) {
        fun hit(x1: Double, y1: Double, cell: String?): Boolean {
            // A null or blank alias never matches any item.
            if (cell.isNullOrBlank()) {
                return false
            }
            val gMaxXYMiss = 0.3
            val xymiss = PointHelper.getPoint2PointDistance(x, y, x1, y1)
            // The comparison is >=, so a position exactly 0.3 away counts as a miss.
            if (xymiss >= gMaxXYMiss) {
                return false
            }

            // With cells "A1, B2", the entries trim to "A1" and "B2", and the alias "row-b2"
            // matches through B2 because case is ignored. With null cells, the expression yields
            // null, which is not equal to true, so the item returns false.
            return cells?.split(",")?.any {
                cell.contains(it.trim(), true)
            } == true
        }
    }

    companion object {
        val cachedlist = CachedRuleList("rule72", Rule72DontLiftForPutting::class.java)

        /**
         * Returns true as soon as any item of any rule in the scene matches.
         */
        fun hit(sceneid: Long, x: Double, y: Double, cell: String?): Boolean {
            return cachedlist.bysceneid(sceneid).any { rule ->
                rule.items.any { item ->
                    item.hit(x, y, cell)
                }
            }
        }

        private fun IOSwapBeforeLiftRevolveEvent.logHandleBeforeLift(e: IOSwapBeforeLiftRevolveEvent, msg: Any) = InfluxLogger.log(InfluxTable.robot, e.robot.robotId, "rule72", "handleBeforeLift", msg)

        private val runflag = AtomicBoolean(false)
        val register = Runnable{
            if (!runflag.compareAndSet(false, true)) {
                return@Runnable
            }

            EventBusService.hook(::handleIOSwapBeforeLiftRevolveEvent)
        }

        fun handleIOSwapBeforeLiftRevolveEvent(e: IOSwapBeforeLiftRevolveEvent) {
            if (e.cancelled) return

            val robot = e.robot
            // Without a robot state the handler returns and the lift proceeds.
            val robotstate = robot.robotstate() ?: return
            val scene = robot.scenemodel()
            val box = e.box
            // An empty stack list gives null from firstOrNull here, so the handler returns unless
            // the box is on top.
            if (robotstate.stacklist().firstOrNull() != box.boxcode) {
                return
            }
            if (hit(scene.sceneid, robot.posx(), robot.posy(), e.box.dstalias)) {
                // Marking the event cancelled is how this rule skips the lift.
                e.cancelled = true
                e.logHandleBeforeLift(e, "lift action cancelled, box=${box.boxid()} dst=${box.dstalias}")
            }
        }
    }
}
