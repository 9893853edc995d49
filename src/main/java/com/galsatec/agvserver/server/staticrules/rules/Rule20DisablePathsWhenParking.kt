/*
 * Holds a rule that names task types and a point, with instances read through cachedlist under the
 * key "rule20". isPathMatches checks whether a path ends at that point along a coming angle, or
 * starts there along a leaving angle. The match uses a distance tolerance of 0.1 and the angle
 * tolerance from RobotTolerance.MaxAngle. isTaskMatches limits the rule to the listed task codes.
 * main prints a sample rule as JSON.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.constant.RobotTolerance
import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.model.PathModel
import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules
import com.galsatec.common.json.GsonLib

import kotlin.math.abs

/**
 * 停车任务时，禁止某条路径通行
 */
class Rule20DisablePathsWhenParking : IHavingRuleinfo {
    override var ruleinfo: MapRules? = null
    var name: String? = "禁止绕经IBOX"
    /**
     * Entries are compared ignoring case, so "Parking" matches; a null task code matches no entry.
     */
    var tasktypes = arrayListOf<String>("parking")
    var pathx = 0.0
    var pathy = 0.0
    var comingangles = arrayListOf<Double>()
    var leavingangles = arrayListOf<Double>()

    /**
     * A bare return inside forEach leaves isPathMatches, so when the destination matches, the
     * first coming angle within tolerance returns true. return@forEach only moves on to the next angle.
     * Leaving angles are tried only when no coming check returned. If both lists are empty, the
     * result is false.
     */
    fun isPathMatches(path: PathModel): Boolean {
        comingangles.forEach { ca ->
            if (PointHelper.getManhattanDistance(path.dst.x, path.dst.y, pathx, pathy) > 1e-1)
                return@forEach
            // path.angle is normalized the same way as the configured angle, so both sides of the
            // comparison use the same range.
            val a1 = PointHelper.normalize_degree_0to360(path.angle)
            val a2 = PointHelper.normalize_degree_0to360(ca)
            if (abs(PointHelper.getInterAngle(a1, a2)) <= RobotTolerance.MaxAngle.value) return true
        }
        leavingangles.forEach { la ->
            if (PointHelper.getManhattanDistance(path.src.x, path.src.y, pathx, pathy) > 1e-1)
                return@forEach
            val a1 = PointHelper.normalize_degree_0to360(path.angle)
            val a2 = PointHelper.normalize_degree_0to360(la)
            if (abs(PointHelper.getInterAngle(a1, a2)) <= RobotTolerance.MaxAngle.value) return true
        }
        return false
    }

    fun isTaskMatches(taskmodelcode: String?): Boolean {
        // An empty tasktypes list matches no task.
        return tasktypes.any { it.equals(taskmodelcode, true) }
    }

    companion object {
        val cachedlist = CachedRuleList<Rule20DisablePathsWhenParking>("rule20", Rule20DisablePathsWhenParking::class.java)

        fun main(args: Array<String>) {
            val parking = Rule20DisablePathsWhenParking().apply {
                name = "泊车禁止绕经IBOX"
                tasktypes = arrayListOf("parking")
                pathx = 103.933
                pathy = 119.820
                comingangles = arrayListOf(90.0)
                leavingangles = arrayListOf(90.0)
            }
            val s01 = GsonLib.toJson(parking)
            println(s01)
        }
    }
}
