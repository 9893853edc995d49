/*
 * Holds a rule made of a rectangle and a list of headings, with instances read through cachedlist
 * under the key "rule19". The two isDirMatches overloads turn a segment into a normalized heading
 * and pass it to isAngleMatches. The companion's prelock takes every rule for one scene and
 * answers true if any of them covers the point with a matching heading. main prints two sample
 * rules as JSON.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.rcs.PointHelper
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules
import com.galsatec.common.json.GsonLib

import kotlin.jvm.JvmStatic
import kotlin.math.abs

/**
 * 干道预锁定规则：位置在区域内且行驶方向与 dir 中任一方向相差不超过 10 度时需要预锁定
 */
class Rule19PrelockingCirclePointOnMainroad : IHavingRuleinfo {
    override var ruleinfo: MapRules? = null
    var name: String? = "前干道"
    var area = Rect2D.emptyRect2D
    /**
     * Each entry is normalized before it is compared, so negative degrees may be used.
     */
    var dir = arrayListOf(90, -90)

    fun isAreaMatches(x: Double, y: Double): Boolean {
        return area.covers(x, y)
    }

    fun isDirMatches(x0: Double, y0: Double, x1: Double, y1: Double): Boolean {
        // The heading runs from the first point toward the second, so swapping the points changes
        // the result.
        val a360 = PointHelper.normalize_degree_0to360(PointHelper.getP2PAngle(x0, y0, x1, y1))
        return isAngleMatches(a360)
    }

    fun isDirMatches(from: PointModel, to: PointModel): Boolean {
        return isDirMatches(from.x, from.y, to.x, to.y)
    }

    fun isAngleMatches(a360: Double): Boolean {
        return dir.any {
            val d360 = PointHelper.normalize_degree_0to360(it.toDouble())
            // The bound of 10 is inclusive, and abs makes a signed inter-angle count the same on
            // either side.
            abs(PointHelper.getInterAngle(d360, a360)) <= 10
        }
    }

    companion object {
        val cachedlist = CachedRuleList<Rule19PrelockingCirclePointOnMainroad>("rule19", Rule19PrelockingCirclePointOnMainroad::class.java)
        /**
         * angle is passed to isAngleMatches without normalizing, unlike in isDirMatches. A scene
         * with no rules returns false.
         */
        fun prelock(sceneid: Long, x: Double, y: Double, angle: Double): Boolean {
            val rules = cachedlist.bysceneid(sceneid)
            return rules.any {
                it.area.covers(x, y) && it.isAngleMatches(angle)
            }
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val mainroad = Rule19PrelockingCirclePointOnMainroad().apply {
                name = "前干道"
                area = Rect2D().apply {
                    x0 = 99.530
                    y0 = 118.08500000000001
                    x1 = 116.155
                    y1 = 120.585
                }
                dir = arrayListOf(90, -90)
            }
            val s01 = GsonLib.toJson(mainroad)
            println(s01)

            val mainroad2 = Rule19PrelockingCirclePointOnMainroad().apply {
                name = "后干道"
                area = Rect2D().apply {
                    x0 = 99.9
                    y0 = 99.9
                    x1 = 114.50999999999999
                    y1 = 100.1
                }
                dir = arrayListOf(90, -90)
            }
            val s02 = GsonLib.toJson(mainroad2)
            println(s02)
        }
    }
}
