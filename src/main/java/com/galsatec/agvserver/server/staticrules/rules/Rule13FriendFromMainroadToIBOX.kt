/*
 * Describes a map rule as three rectangles (road, goal and skip), each set by corner fields, and
 * tests whether a point lies inside one, edges included. Rules are held in a shared CachedRuleList
 * keyed "rule13", and main prints a sample rule as JSON. A rectangle whose x0 is above x1, or
 * whose y0 is above y1, matches no point.
 */
package com.galsatec.agvserver.server.staticrules.rules

import com.galsatec.agvserver.server.staticrules.CachedRuleList
import com.galsatec.agvserver.server.staticrules.IHavingRuleinfo
import com.galsatec.agvserver.server.staticrules.MapRules
import com.galsatec.common.json.GsonLib

@Deprecated("不推荐使用")
class Rule13FriendFromMainroadToIBOX : IHavingRuleinfo {

    override var ruleinfo: MapRules? = null
    /**
     * All corners default to 0.0, so an unset rectangle matches only the origin.
     */
    var roadx0: Double = 0.0
    var roady0: Double = 0.0
    var roadx1: Double = 0.0
    var roady1: Double = 0.0

    var goalx0: Double = 0.0
    var goaly0: Double = 0.0
    var goalx1: Double = 0.0
    var goaly1: Double = 0.0

    var skipx0: Double = 0.0
    var skipy0: Double = 0.0
    var skipx1: Double = 0.0
    var skipy1: Double = 0.0


    /**
     * With the sample goal y range of 120.385 to 120.585, a point at y 120.585 still matches.
     */
    fun isGoalMatches(x:Double,y:Double): Boolean{
        return goalx0 <= x  && x<=goalx1 &&
                goaly0 <= y  && y<=goaly1 ;
    }

    fun isPositionMatches(x:Double,y:Double) : Boolean{
        return roadx0 <= x  && x<=roadx1 &&
                roady0 <= y  && y<=roady1 ;
    }

    fun isSkipMatches(x:Double,y:Double) : Boolean{
        return skipx0 <= x  && x<=skipx1 &&
                skipy0 <= y  && y<=skipy1 ;
    }

    companion object {

        val cachedlist = CachedRuleList(
            "rule13",
            Rule13FriendFromMainroadToIBOX::class.java
        )

        // Prints a sample rule as JSON
        @JvmStatic
        fun main(args: Array<String>) {
            // The sample skip box spans the road's full width but only the goal's y band at the
            // road's top edge.
            val r1 = Rule13FriendFromMainroadToIBOX().apply {
                roadx0 = 99.530
                roady0 = 118.085
                roadx1 = 116.155
                roady1 = 120.585
                goalx0 = 101.234
                goalx1 = 114.163
                goaly0 = 120.385
                goaly1 = 120.585
                skipx0 = 99.530
                skipx1 = 116.155
                skipy0 = 120.385
                skipy1 = 120.585
            }

            listOf(r1).forEach {
                val s = GsonLib.toJson(it)
                println(s)
            }
        }
    }
}
