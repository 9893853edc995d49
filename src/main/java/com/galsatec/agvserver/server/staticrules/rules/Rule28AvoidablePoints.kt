/*
 * Describes rectangles on the map, each given by four corner coordinates, and finds which points
 * on a rectangle's border a robot can step aside to. RuleDetail first tests whether a move from
 * (x0,y0) to (x1,y1) runs straight along one of its edges. It then collects the dodge-enabled
 * border points, starting just past the target and continuing around the loop in the direction of
 * travel. Every coordinate comparison uses the one tolerance MaxXY.value. The companion's main
 * builds a row of adjacent rectangles and prints the whole rule as JSON.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.constant.RobotTolerance.MaxXY
import com.galsatec.agvserver.server.rcs.model.PointModel
import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules
import com.galsatec.common.json.GsonLib
import kotlin.math.abs
import kotlin.math.floor

/**
 * 限制避让点要符合实际意义
 *
 * */

@Deprecated("限制避让路径的搜索范围 容易导致死锁")
class Rule28AvoidablePoints : IHavingRuleinfo {
    /**
     * Rule metadata required by IHavingRuleinfo; null until something assigns it.
     */
    override var ruleinfo: MapRules? = null

    /**
     * One entry per rectangle; nothing here searches across entries, so a caller picks the
     * RuleDetail to query.
     */
    var items: ArrayList<RuleDetail> = arrayListOf()

    /**
     * The code treats topl/btml as sharing the left x, topr/btmr the right x, topl/topr the top y
     * and btml/btmr the bottom y, with the top y greater than the bottom y; the edge tests below
     * mix corners freely and rely on this.
     */
    class RuleDetail {
        //1左上 2右上 3右下 4左下
        var name: String? = "巷道100-102"
        // main assigns a fresh Point2D to each corner rather than editing the shared empty one.
        var topl = Point2D.emptyPoint2D
        var topr = Point2D.emptyPoint2D
        var btml = Point2D.emptyPoint2D
        var btmr = Point2D.emptyPoint2D
        fun isPositionMatches(x0: Double, y0: Double,
                              x1: Double, y1: Double): Boolean {
            // A move counts as vertical when its x change is within tolerance. It then matches
            // only if its target x lies on the left or right edge and its y lies inside the padded
            // height; horizontal moves are tested the same way against the top and bottom edges.
            // Example, main's first lane (x 100 to 102.62, y 100 to 118.335): (100,105)→(100,110)
            // matches, while (101,105)→(101,110) does not when the tolerance is under 1.
            val deltax = abs(x0 - x1)
            val deltay = abs(y0 - y1)
            val miss = MaxXY.value
            val xrange = topl.x - miss..topr.x + miss
            val yrange = btml.y - miss..topl.y + miss
            // Checked first, so a move whose x and y changes are both within tolerance is treated
            // as vertical and never reaches the horizontal branch.
            if (deltax <= miss) {
                if(eq(topl.x, x1) || eq(topr.x, x1)){
                    return y1 in yrange
                }
            } else if (deltay <= miss) {
                if ((eq(topl.y, y1) || eq(btml.y, y1))) {
                    return x1 in xrange
                }
            }
            // Diagonal moves, and straight moves whose target is off the matching edges, end here.
            return false
        }

        // Inclusive: two values exactly MaxXY.value apart count as equal.
        fun eq(x: Double, y: Double): Boolean {
            return abs(x - y) <= MaxXY.value
        }

        /**
         * 当前的坐标和目标的坐标
         * */
        fun getAvoidablePoints(points: Iterable<PointModel>, x0: Double, y0: Double, x1: Double, y1: Double): List<PointModel> {
            // Each edge's points are gathered and sorted separately, then concatenated and
            // deduplicated by pointId, so a corner shared by two edges keeps its first position.
            // Only points whose dodgeflag is true are returned. Diagonal moves, targets on no edge
            // and moves shorter than the tolerance along their axis all yield an empty list.
            val deltax = abs(x0 - x1)
            val deltay = abs(y0 - y1)
            val miss = MaxXY.value
            if (deltax <= miss) {
                if(eq(topl.x, x1)){
                    if(y1 > y0 + miss) {
                        // Moving up the left edge: points above the target, then the top edge left
                        // to right, the right edge downward and the bottom edge right to left,
                        // which is clockwise with y increasing upward. Example:
                        // (100,105)→(100,110) in the first lane starts with left-edge points from
                        // 110 plus the tolerance up to the top.
                        val leftup = points.filter { eq(it.x, topl.x) && y1 + miss <= it.y && it.y <= topl.y + miss }.sortedBy { it.y }
                        val topright = points.filter { eq(it.y, topl.y) && topl.x - miss <= it.x && it.x <= topr.x + miss }.sortedBy { it.x }
                        val rightdown = points.filter { eq(it.x, topr.x) && btmr.y - miss <= it.y && it.y <= topr.y + miss }.sortedByDescending { it.y }
                        val bottomleft = points.filter { eq(it.y, btml.y) && btml.x - miss <= it.x && it.x <= btmr.x + miss }.sortedByDescending { it.x }
                        // distinctBy runs before the dodgeflag filter, so a corner's place is
                        // fixed by its first edge; a null dodgeflag counts as not dodgeable.
                        return (leftup + topright + rightdown + bottomleft).distinctBy { it.pointId }.filter { it.dodgeflag == true }
                    } else if(y1 < y0 - miss) {
                        // Moving down the left edge reverses this: points below the target, then
                        // the bottom edge left to right, the right edge upward and the top edge
                        // right to left.
                        val leftdown = points.filter { eq(it.x, topl.x) && btml.y - miss <= it.y && it.y <= y1 - miss }.sortedByDescending { it.y }
                        val bottomright = points.filter { eq(it.y, btml.y) && btml.x - miss <= it.x && it.x <= btmr.x + miss }.sortedBy { it.x }
                        val rightup = points.filter { eq(it.x, btmr.x) && btmr.y - miss <= it.y && it.y <= topr.y + miss }.sortedBy { it.y }
                        val topleft = points.filter { eq(it.y, topr.y) && topl.x - miss <= it.x && it.x <= topr.x + miss }.sortedByDescending { it.x }
                        return (leftdown + bottomright + rightup + topleft).distinctBy { it.pointId }.filter { it.dodgeflag == true }
                    }
                } else if(eq(topr.x, x1)) {
                    // On the right edge, an upward move continues counterclockwise over the top
                    // and a downward move continues clockwise along the bottom, each starting
                    // beyond the target.
                    if(y1 > y0 + miss) {
                        val rightup = points.filter { eq(it.x, btmr.x) && y1 + miss <= it.y && it.y <= topr.y + miss }.sortedBy { it.y }
                        val topleft = points.filter { eq(it.y, topr.y) && topl.x - miss <= it.x && it.x <= topr.x + miss }.sortedByDescending { it.x }
                        val leftdown = points.filter { eq(it.x, topl.x) && btml.y - miss <= it.y && it.y <= topl.y + miss }.sortedByDescending { it.y }
                        val bottomright = points.filter { eq(it.y, btml.y) && btml.x - miss <= it.x && it.x <= btmr.x + miss }.sortedBy { it.x }
                        return (rightup + topleft + leftdown + bottomright).distinctBy { it.pointId }.filter { it.dodgeflag == true }
                    } else if(y1 < y0 - miss) {
                        val rightdown = points.filter { eq(it.x, topr.x) && btml.y + miss <= it.y && it.y <= y1 - miss }.sortedByDescending { it.y }
                        val bottomleft = points.filter { eq(it.y, btml.y) && btml.x - miss <= it.x && it.x <= btmr.x + miss }.sortedByDescending { it.x }
                        val leftup = points.filter { eq(it.x, btml.x) && btml.y - miss <= it.y && it.y <= topl.y + miss }.sortedBy { it.y }
                        val topright = points.filter { eq(it.y, topl.y) && topl.x - miss <= it.x && it.x <= topr.x + miss }.sortedBy { it.x }
                        return (rightdown + bottomleft + leftup + topright).distinctBy { it.pointId }.filter { it.dodgeflag == true }
                    }
                }
            } else if (deltay <= miss) {
                // On the top edge, a leftward move continues counterclockwise down the left side
                // and a rightward move continues clockwise down the right side.
                if (eq(topl.y, y1)) {
                    // The comparisons are strict, so a move shorter than the tolerance matches
                    // neither case and falls through to the empty result.
                    if(x1 < x0 - miss) {
                        val topleft = points.filter { eq(it.y, topr.y) && topl.x - miss <= it.x && it.x <= x1 - miss }.sortedByDescending { it.x }
                        val leftdown = points.filter { eq(it.x, topl.x) && btml.y - miss <= it.y && it.y <= topl.y + miss }.sortedByDescending { it.y }
                        val bottomright = points.filter { eq(it.y, btml.y) && btml.x - miss <= it.x && it.x <= btmr.x + miss }.sortedBy { it.x }
                        val rightup = points.filter { eq(it.x, btmr.x) && btmr.y - miss <= it.y && it.y <= topr.y + miss }.sortedBy { it.y }
                        return (topleft + leftdown + bottomright + rightup).distinctBy { it.pointId }.filter { it.dodgeflag == true }
                    } else if(x1 > x0 + miss) {
                        val topright = points.filter { eq(it.y, topl.y) && x1 + miss <= it.x && it.x <= topr.x + miss }.sortedBy { it.x }
                        val rightdown = points.filter { eq(it.x, topr.x) && btmr.y - miss <= it.y && it.y <= topr.y + miss }.sortedByDescending { it.y }
                        val bottomleft = points.filter { eq(it.y, btml.y) && btml.x - miss <= it.x && it.x <= btmr.x + miss }.sortedByDescending { it.x }
                        val leftup = points.filter { eq(it.x, topl.x) && btml.y - miss <= it.y && it.y <= topl.y + miss }.sortedBy { it.y }
                        return (topright + rightdown + bottomleft + leftup).distinctBy { it.pointId }.filter { it.dodgeflag == true }
                    }
                } else if (eq(btml.y, y1)) {
                    // On the bottom edge, a leftward move continues clockwise up the left side and
                    // a rightward move continues counterclockwise up the right side.
                    if(x1 < x0 - miss) {
                        val bottomleft = points.filter { eq(it.y, btml.y) && btml.x - miss <= it.x && it.x <= x1 - miss }.sortedByDescending { it.x }
                        val leftup = points.filter { eq(it.x, btml.x) && btml.y - miss <= it.y && it.y <= topl.y + miss }.sortedBy { it.y }
                        val topright = points.filter { eq(it.y, topl.y) && topl.x - miss <= it.x && it.x <= topr.x + miss }.sortedBy { it.x }
                        val rightdown = points.filter { eq(it.x, topr.x) && btmr.y - miss <= it.y && it.y <= topr.y + miss }.sortedByDescending { it.y }
                        return (bottomleft + leftup + topright + rightdown).distinctBy { it.pointId }.filter { it.dodgeflag == true }
                    } else if(x1 > x0 + miss){
                        val bottomright = points.filter { eq(it.y, btml.y) && x1 + miss <= it.x && it.x <= btmr.x + miss }.sortedBy { it.x }
                        val rightup = points.filter { eq(it.x, btmr.x) && btmr.y - miss <= it.y && it.y <= topr.y + miss }.sortedBy { it.y }
                        val topleft = points.filter { eq(it.y, topr.y) && topl.x - miss <= it.x && it.x <= topr.x + miss }.sortedByDescending { it.x }
                        val leftdown = points.filter { eq(it.x, topl.x) && btml.y - miss <= it.y && it.y <= topl.y + miss }.sortedByDescending { it.y }
                        return (bottomright + rightup + topleft + leftdown).distinctBy { it.pointId }.filter { it.dodgeflag == true }
                    }
                }
            }
            // Reached for diagonal moves, targets on no edge, and moves within tolerance of
            // standing still.
            return emptyList()
        }
    }


    companion object {
        /**
         * Shared by all instances; built with the "rule28" key and this class's token.
         */
        val cachedlist = CachedRuleList<Rule28AvoidablePoints>("rule28",Rule28AvoidablePoints::class.java)

        @JvmStatic
        fun main(args: Array<String>) {
            val r = Rule28AvoidablePoints()
            // 17 ascending x boundaries; each adjacent pair becomes one rectangle, giving 16
            // entries.
            val ds = doubleArrayOf(100.0,
                    102.62,
                    105.24,
                    107.86,
                    109.17,
                    111.79,
                    114.41,
                    117.03,
                    118.88,
                    120.73,
                    123.35,
                    125.97,
                    128.59,
                    130.44,
                    133.06,
                    135.68, 138.3)
            var xl = ds.toList()
            // Index 0 is skipped because each rectangle needs the previous boundary as its left x.
            xl.indices.forEach {
                if(it != 0){
                    var x0 = xl[it - 1]
                    var x1 = xl[it]
                    val i = RuleDetail().apply {
                        // floor affects only the label, e.g. 102.62 and 105.24 give 巷道102-105,
                        // while the corners keep the exact values.
                        name = "巷道${floor(x0).toInt()}-${floor(x1).toInt()}"
                        // Every rectangle spans y 100.0 to 118.335, so neighbours share a border:
                        // one lane's right edge is the next lane's left edge.
                        topl = Point2D().apply {
                            x = x0
                            y = 118.335
                        }//1左上 2右上 3右下 4左下
                        topr = Point2D().apply {
                            x = x1
                            y = 118.335
                        }//1左上 2右上 3右下 4左下
                        btml = Point2D().apply {
                            x = x0
                            y = 100.0
                        }//1左上 2右上 3右下 4左下
                        btmr = Point2D().apply {
                            x = x1
                            y = 100.0
                        }//1左上 2右上 3右下 4左下
                    }
                    r.items.add(i)
                }
            }
            // Serializes the whole rule, including items, so the output lists every rectangle with
            // its name and four corners.
            val s = GsonLib.toJson(r)
            println(s)
        }
    }
}
