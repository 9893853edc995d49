/*
 * Holds one static map rule made of an inclusive position box, a goal point and a heading, with
 * instances read through the companion's cachedlist under the key "rule18". isPositionMatches and
 * isGoalMatches test a point against the box and the goal. isLeavingGoal decides whether a vehicle
 * has moved past the goal: first from its next passing point, then from its own position along
 * dir.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.rcs.service.SmartAgv2403
import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules
import com.galsatec.common.json.GsonLib

class Rule18MoveBeforeLockingForSpecialGoal : IHavingRuleinfo {
    override var ruleinfo: MapRules? = null
    var name: String? = "ibox1"
    var posx0 = 0.0
    var posy0 = 0.0
    var posx1 = 0.0
    var posy1 = 0.0
    var goalx = 0.0
    var goaly = 0.0
    var dir = 0

    /**
     * Both ranges are closed, so box edges count as inside; if posx0 exceeds posx1 the range is
     * empty and every x fails.
     */
    fun isPositionMatches(x: Double, y: Double): Boolean {
        return (x in posx0..posx1) && (y in posy0..posy1)
    }

    fun isGoalMatches(x: Double, y: Double): Boolean {
        // The bound is strict, so a point at distance exactly 0.1 does not match.
        return PointHelper.getManhattanDistance(goalx, goaly, x, y) < 0.1
    }

    fun isLeavingGoal(friend: SmartAgv2403, mindistance: Double): Boolean {
        val np = friend.nextPassingPoint()
        // With no next passing point the vehicle is not counted as leaving.
        if (np.isEmpty())
            return false
        val nextx = np.x
        val nexty = np.y
        val halflen = (friend.info.chasLength / 2);
        // The next point must lie beyond half the chassis length plus mindistance from the goal.
        // For example, a chassis length of 1.0 and mindistance 0.2 need a distance above 0.7.
        if (PointHelper.getManhattanDistance(goalx, goaly, nextx, nexty) <= halflen + mindistance)
            return false

        val posx = friend.posx()
        val posy = friend.posy()
        // The check runs only when dir normalizes to exactly 0, 90, 180 or 270; any other heading
        // gives false.
        val idir = PointHelper.normalize_degree_0to360(dir.toDouble()).toInt()
        return when (idir) {
            // At heading 0 the vehicle's x must be at or beyond goalx plus mindistance.
            0 -> posx >= goalx + mindistance
            90 -> posy >= goaly + mindistance
            180 -> posx <= goalx - mindistance
            270 -> posy <= goaly - mindistance
            else -> false
        }

    }

    companion object {
        val cachedlist = CachedRuleList<Rule18MoveBeforeLockingForSpecialGoal>("rule18", Rule18MoveBeforeLockingForSpecialGoal::class.java)

        fun main(args: Array<String>) {
            val ds = arrayOf(
                arrayOf(108.55, 120.485),
                arrayOf(114.063, 120.485),
            )
            ds.forEachIndexed { i, pt ->
                val goal = Rule18MoveBeforeLockingForSpecialGoal().apply {
                    name = "ibox$i"
                    goalx = pt[0]
                    goaly = pt[1]
                    posx0 = 103.83300000000001
                    posx1 = 114.163
                    posy0 = 120.385
                    posy1 = 120.585
                    dir = 0
                }
                val s = GsonLib.toJson(goal)
                println(s)
            }
        }
    }
}
